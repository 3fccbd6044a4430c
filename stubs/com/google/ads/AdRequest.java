// Stand-in for the AdMob SDK (com.google.ads): a request for an ad, with its keywords.
package com.google.ads;

import java.util.Set;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}

	private Set<String> mKeywords;

	public void setKeywords(Set<String> keywords) {
		mKeywords = keywords;
	}

	public Set<String> getKeywords() {
		return mKeywords;
	}
}
