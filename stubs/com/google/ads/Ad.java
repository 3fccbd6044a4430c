// Stand-in for the AdMob SDK (com.google.ads), which no registry serves: an ad that loads and reports to its listener.
package com.google.ads;

public interface Ad {
	void setAdListener(AdListener adListener);

	void loadAd(AdRequest adRequest);
}
