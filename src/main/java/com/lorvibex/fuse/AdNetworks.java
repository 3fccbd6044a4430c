/*
 * Integer codes that name ad networks, plus a default ordered array of some of those codes; the
 * value 3 is not assigned among the codes here.
 */
package com.lorvibex.fuse;

/**
 * Definitions of ads proxy networks.
 */
public class AdNetworks {
	public static final int kAdType_AdMob = 1; 
	public static final int kAdType_AdSense = 2; 
	public static final int kAdType_GreyStripe = 4; 
	public static final int kAdType_Millennial = 5; 
	public static final int kAdType_MobFox = 6; 
	public static final int kAdType_TapTap = 7; 
	public static final int kAdType_AdWhirl = 8;
	public static final int kAdType_Nexage = 9;
	public static final int kAdType_MoPub = 10;
	public static final int kAdType_InMobi = 11;

	/**
	 * Default ad networks to be loaded.
	 */
	public static final int[] DEFAULT_AD_PRIORITY_LIST = {
		AdNetworks.kAdType_InMobi,
		AdNetworks.kAdType_MoPub,
		AdNetworks.kAdType_AdMob,
		AdNetworks.kAdType_Millennial
	};
}
