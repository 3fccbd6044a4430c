package com.lorvibex.fuse;

/**
 * AdMob publisher ids, one per ad stream.
 */
public class AdDefs {
	public static final String[] AdMobPublisherId = {
		"YOUR_ADMOB_PUBLISHER_ID",
		"YOUR_ADMOB_PUBLISHER_ID",
		"YOUR_ADMOB_PUBLISHER_ID"
	};
}
