// Stand-in for the expansion downloader library's DownloaderService and the download server behind it:
// asks the licence server (the licence stand-in) for the expansion file, is refused, and stops.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ServerManagedPolicy;

public abstract class DownloaderService extends Service implements LicenseCheckerCallback {
	private static final String LOG_TAG = "DownloaderService";

	// The licence answer is kept as it is
	private static final Obfuscator PLAIN = new Obfuscator() {
		public String obfuscate(String original) {
			return original;
		}

		public String unobfuscate(String obfuscated) {
			return obfuscated;
		}
	};

	public abstract String getPublicKey();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new LicenseChecker(this, new ServerManagedPolicy(this, PLAIN), getPublicKey()).checkAccess(this);
		return START_NOT_STICKY;
	}

	public void allow() {
		Log.i(LOG_TAG, "licensed, but there is no download server here");
		stopSelf();
	}

	public void dontAllow() {
		Log.i(LOG_TAG, "expansion file refused: not licensed");
		stopSelf();
	}

	public void applicationError(ApplicationErrorCode errorCode) {
		Log.i(LOG_TAG, "expansion file not fetched: " + errorCode);
		stopSelf();
	}
}
