// Stand-in for the AdMob SDK's interstitial and the ad service behind it: each loadAd delivers a blank ad;
// show() shows it as a blank full-screen dialog whose dismissal reports onDismissScreen.
package com.google.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InterstitialAd implements Ad {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Activity mActivity;
	private AdListener mAdListener;

	public InterstitialAd(Activity activity, String adUnitId) {
		mActivity = activity;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		mHandler.post(new Runnable() {
			public void run() {
				mAdListener.onReceiveAd(InterstitialAd.this);
			}
		});
	}

	public void show() {
		Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(new View(mActivity));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				mAdListener.onDismissScreen(InterstitialAd.this);
			}
		});
		dialog.show();
		mAdListener.onPresentScreen(this);
	}
}
