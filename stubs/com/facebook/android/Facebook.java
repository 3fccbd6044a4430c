// Stand-in for the Facebook SDK's sign-in, whose Facebook app and login servers can't be had: authorize
// starts the Facebook app's sign-in for a result; authorizeCallback reports that result to the listener.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	public static final String TOKEN = "access_token";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	private final String mAppId;
	private DialogListener mAuthDialogListener;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, DialogListener listener) {
		mAuthDialogListener = listener;
		Intent intent = new Intent();
		intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", mAppId);
		activity.startActivityForResult(intent, DEFAULT_AUTH_ACTIVITY_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(TOKEN) != null) {
			mAuthDialogListener.onComplete(data.getExtras());
		} else {
			mAuthDialogListener.onCancel();
		}
	}
}
