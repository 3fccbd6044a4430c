// Stand-in for the AdMob SDK's banner and the ad service behind it: a blank View of the banner's size;
// each loadAd delivers a blank ad to the listener on the main thread.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.mWidth * density));
		setMinimumHeight((int) (adSize.mHeight * density));
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		mHandler.post(new Runnable() {
			public void run() {
				mAdListener.onReceiveAd(AdView.this);
			}
		});
	}
}
