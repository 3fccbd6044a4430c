// Stand-in for the Flurry analytics SDK and its service, which has closed: keeps the session that the activity
// opens and closes, and logs the events it would send; events are dropped while event logging is off.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String LOG_TAG = "FlurryAgent";

	private static String sApiKey = null;
	private static boolean sLogEvents = true;

	public static void onStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
		Log.i(LOG_TAG, "session started: " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(LOG_TAG, "session ended: " + sApiKey);
		sApiKey = null;
	}

	public static void setLogEvents(boolean logEvents) {
		sLogEvents = logEvents;
	}

	public static void logEvent(String eventId) {
		if (sLogEvents && sApiKey != null) {
			Log.i(LOG_TAG, "event: " + eventId);
		}
	}
}
