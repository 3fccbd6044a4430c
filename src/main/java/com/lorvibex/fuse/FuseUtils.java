/*
 * Wraps an Activity to open URLs and read telephony and build details.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

//default is mDebug=false
public class FuseUtils {
	
	static final boolean mDebug=false;
	static final String LOG_TAG = "FuseUtils";
	Activity mContext;
	
	public FuseUtils(Activity context) {
		mContext=context;
	}

	/**
	 * Fires an ACTION_VIEW intent for the parsed URI. startActivity throws
	 * ActivityNotFoundException when no app can handle it.
	 */
	public void LaunchUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		mContext.startActivity(i);
	}
	
	public String GetIMEI() {
		// Each telephony getter returns the literal string "null" when no TelephonyManager is
		// available. Otherwise it returns what the manager returns, which may itself be null.
		String ret = "null";
		TelephonyManager tman = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tman!=null)
			ret=tman.getDeviceId();
		return ret;
	}

	public String GetPhoneNr() {
		String ret = "null";
		TelephonyManager tman = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tman!=null)
			ret=tman.getLine1Number();
		return ret;
	}	
	
	public String GetCountryCode() {
		String ret = "null";
		TelephonyManager tman = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tman!=null)
			ret=tman.getSimCountryIso();
		return ret;
	}
	
	public String GetOperatorName() {
		String ret = "null";
		TelephonyManager tman = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tman!=null)
			ret=tman.getSimOperatorName();
		return ret;
	}	
	
	public String GetPlatformVersion() {
		// The API level, as a string.
		return Build.VERSION.SDK;
	}

	public String GetModelName() {
		return Build.MODEL;
	}	
}
