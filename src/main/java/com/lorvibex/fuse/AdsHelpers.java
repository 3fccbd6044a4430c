/*
 * Static helpers that turn ad and purchase commands into broadcasts. Each builds an Intent with
 * the single CUSTOM_INTENT action, puts a "type" extra that names the command plus its arguments
 * as extras, and sends it through the given Context. Any receiver registered for that action must
 * decode commands by the type string and these extra keys, so those strings form the protocol
 * between sender and receiver. Calls return at once, and nothing reports back whether the command
 * ran.
 */
package com.lorvibex.fuse;

import android.content.Context;
import android.content.Intent;

public class AdsHelpers {
	/**
	 * Every broadcast uses this one action, so a receiver tells commands apart only by the "type"
	 * extra.
	 */
	public static final String CUSTOM_INTENT = "com.lorvibex.fuse.custom.intent.action.TEST";
	private static final String LOG_TAG = "Fuse_AdsHelpers";
	
	public static void createAdView(Context context, String clientid, String companyName, String appName, String keywords, String channelList, int testFlag, int adLogic, int iPhoneAdCount, int[] iPhoneAdTypes) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "create");
		intent.putExtra("clientid", clientid);
		intent.putExtra("companyname", companyName);
		intent.putExtra("appname", appName);
		intent.putExtra("keywords", keywords);
		intent.putExtra("channelid", channelList);
		intent.putExtra("testflag", testFlag);
		intent.putExtra("adlogic", adLogic);
		intent.putExtra("adcount", iPhoneAdCount);
		// adtypes is sent only when the count is positive and the array is non-null. For example,
		// a count of 0 with a non-null array sends adcount but no adtypes key. The count is not
		// checked against the array length.
		if(iPhoneAdCount > 0 && iPhoneAdTypes != null) {
			intent.putExtra("adtypes", iPhoneAdTypes);
		}
		context.sendBroadcast(intent);
	}
	
	/**
	 * The placement rectangle travels as four separate int extras; units and origin are left to
	 * the receiver.
	 */
	public static void showAdView(Context context, int x, int y, int w, int h) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "show");
		intent.putExtra("xpos", x);
		intent.putExtra("ypos", y);
		intent.putExtra("width", w);
		intent.putExtra("height", h);
		context.sendBroadcast(intent);
	}
	
	public static void hideAdView(Context context) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "hide");
		context.sendBroadcast(intent);
	}
	
	public static void refreshAdView(Context context) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "refresh");
		context.sendBroadcast(intent);
	}
	
	public static void switchStream(Context context, int stream) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "switchStream");
		intent.putExtra("stream", stream);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Parameters come in a different order from createAdView (types before count), but the extras
	 * use the same keys, so receivers see the same layout.
	 */
	public static void initInterstitialManager(Context context,  int[] iPhoneAdTypes, int iPhoneAdCount, int adLogic) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "initInterstitialManager");
		intent.putExtra("adcount", iPhoneAdCount);
		intent.putExtra("adlogic", adLogic);

		if(iPhoneAdCount > 0 && iPhoneAdTypes != null) {
			intent.putExtra("adtypes", iPhoneAdTypes);
		}
		context.sendBroadcast(intent);
	}
	
	public static void showInterstitial(Context context) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "showInterstitial");
		context.sendBroadcast(intent);
	}

	public static void initiatePurchase(Context context, String itemId) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "initiatePurchase");
		intent.putExtra("itemId", itemId);
		context.sendBroadcast(intent);
	}
	
	public static void stopPurchase(Context context, String itemId) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		// The type string is the plural "stopPurchases"; receivers must match this exact spelling.
		intent.putExtra("type", "stopPurchases");
		intent.putExtra("itemId", itemId);
		context.sendBroadcast(intent);
	}
	
	public static void refreshPurchases(Context context) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "refreshPurchases");
		context.sendBroadcast(intent);
	}
	
	public static void postDisableAdsMessage(Context context) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		// The only command whose type string is upper case.
		intent.putExtra("type", "DISABLE_ADS");
		context.sendBroadcast(intent);
	}
	
	
}
