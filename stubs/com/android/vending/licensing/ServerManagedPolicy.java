// Stand-in for the licence library's ServerManagedPolicy: keeps the licence server's last answer, through the
// Obfuscator, in SharedPreferences, and allows access only when that answer is LICENSED.
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerManagedPolicy {
	public static final int LICENSED = 0x0100;
	public static final int NOT_LICENSED = 0x0231;

	private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";
	private static final String PREF_LAST_RESPONSE = "lastResponse";

	private final SharedPreferences mPreferences;
	private final Obfuscator mObfuscator;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
		mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		mObfuscator = obfuscator;
	}

	public void processServerResponse(int response) {
		mPreferences.edit().putString(PREF_LAST_RESPONSE, mObfuscator.obfuscate(Integer.toString(response))).commit();
	}

	public boolean allowAccess() {
		String lastResponse = mPreferences.getString(PREF_LAST_RESPONSE, null);
		if (lastResponse == null) {
			return false;
		}
		try {
			return Integer.parseInt(mObfuscator.unobfuscate(lastResponse)) == LICENSED;
		} catch (ValidationException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
