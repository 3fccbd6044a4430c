/*
 * An Activity that shows MainTask's view full screen in an AbsoluteLayout and attaches the ad
 * banner manager, the interstitial manager and in-app billing. All three are registered as
 * broadcast receivers for the same AdsHelpers.CUSTOM_INTENT action, so one broadcast reaches each
 * of them. Lifecycle events are passed on to MainTask, the ads and billing. A Flurry analytics
 * session runs from onStart to onStop.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.lorvibex.fuse.inapp.InAppBilling;

public class Fuse extends Activity {
	static final String LOG_TAG = "Fuse";
	static final boolean mDebug = false;

	private MainTask mMainTask = null;
	private MyAdView m_adView;
	private InterstitialManager m_InterstitialManager;
	private InAppBilling m_InAppBilling = null;
	private ViewGroup mLayout;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mMainTask = new MainTask(this, getPackageCodePath(),
				getResources().getConfiguration());
		mLayout = new AbsoluteLayout(this);
		mLayout.addView(
				mMainTask.GetView(),
				new AbsoluteLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
		setContentView(mLayout);
		// MyAdView is given the layout that already holds the main view.
		m_adView = new MyAdView(this, (AbsoluteLayout) mLayout);

		this.registerReceiver(m_adView, new IntentFilter(AdsHelpers.CUSTOM_INTENT));

		m_InterstitialManager = new InterstitialManager(this);

		this.registerReceiver(m_InterstitialManager, new IntentFilter(AdsHelpers.CUSTOM_INTENT));

		m_InAppBilling = new InAppBilling(this);
		this.registerReceiver(m_InAppBilling, new IntentFilter(AdsHelpers.CUSTOM_INTENT));

		System.gc();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each session started here ends in onStop. TelemetrySubmit events are logged into this
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEvents(false);
		if (m_InAppBilling != null) {
			m_InAppBilling.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		if (m_InAppBilling != null) {
			m_InAppBilling.onStop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MainTask pauses first, then the banners are hidden through MyAdView.pause.
		if (mMainTask != null)
			mMainTask.onPause(true);
		if (m_adView != null)
			m_adView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMainTask != null)
			mMainTask.onResume();
		if (m_adView != null)
			m_adView.resume();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters each receiver that onCreate registered. The null checks skip any that were
		// never created.
		if (m_InAppBilling != null) {
			this.unregisterReceiver(m_InAppBilling);
			m_InAppBilling.onDestroy();
		}
		if (m_adView != null) {

			this.unregisterReceiver(m_adView);
		}
		if (m_InterstitialManager != null)
			this.unregisterReceiver(m_InterstitialManager);

		if (mMainTask != null)
			mMainTask.onLeave();
		// Cleared after onLeave so later callbacks, such as onConfigurationChanged, skip MainTask.
		mMainTask = null;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mMainTask != null)
			mMainTask.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the login result to the shared Facebook instance, if one exists. Otherwise the
		// result is ignored.
		Facebook fb = FuseFaceBook.mFb;
		if (null != fb) {
			fb.authorizeCallback(requestCode, resultCode, data);
		}
	}

	public ViewGroup getLayout() {
		return mLayout;
	}

	public void TelemetrySubmit(String eventName) {
		FlurryAgent.logEvent(eventName);
	}
}
