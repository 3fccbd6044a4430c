// Stand-in for the licence library's LicenseChecker and Google Play's licence server, which always refuses:
// the server's NOT_LICENSED comes back on the main thread, goes to the policy, and the policy decides.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class LicenseChecker {
	private static final String LOG_TAG = "LicenseChecker";

	private final ServerManagedPolicy mPolicy;
	private final Handler mHandler;
	private boolean mChecking = false;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
		mPolicy = policy;
		mHandler = new Handler(context.getMainLooper());
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		if (mPolicy.allowAccess()) {
			callback.allow();
			return;
		}
		if (mChecking) {
			callback.applicationError(LicenseCheckerCallback.ApplicationErrorCode.CHECK_IN_PROGRESS);
			return;
		}
		mChecking = true;
		mHandler.post(new Runnable() {
			public void run() {
				Log.i(LOG_TAG, "licence server: NOT_LICENSED");
				synchronized (LicenseChecker.this) {
					mChecking = false;
				}
				mPolicy.processServerResponse(ServerManagedPolicy.NOT_LICENSED);
				if (mPolicy.allowAccess()) {
					callback.allow();
				} else {
					callback.dontAllow();
				}
			}
		});
	}
}
