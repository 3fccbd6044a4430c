/*
 * Login() creates an SDK Facebook object and starts its sign-in; the outcome reaches the native
 * core as a Facebook connect event, 1 on completion and 0 on cancel.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;

// Facebook login for the native core. Fuse hands the sign-in result to mFb.
public class FuseFaceBook implements Facebook.DialogListener {
	static final String LOG_TAG = "FuseFaceBook";
	static final boolean mDebug = false;

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Null until the first Login(); each Login() replaces it with a new object.
	 */
	public static Facebook mFb = null;

	private Activity mContext;

	public FuseFaceBook(Activity context) {
		mContext = context;
	}

	public void Login() {
		mFb = new Facebook(APP_ID);
		mFb.authorize(mContext, this);
	}

	public void onComplete(Bundle values) {
		Jni.OnEvent(Jni.Event_Connect, Jni.Connect_Facebook, 1, 0, 0);
	}

	public void onCancel() {
		Jni.OnEvent(Jni.Event_Connect, Jni.Connect_Facebook, 0, 0, 0);
	}
}
