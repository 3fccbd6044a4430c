// Stand-in for the Fuse engine's native core (libfuse), which is not in the project: Robolectric shadows of
// Jni's natives (MainTask's in ShadowMainTask). It keeps what FuseOnInit hands it and records and logs each
// event (not each Update). The game runs from OnCreate until it is told to exit or that it is not licensed:
// Update answers 1 until then, paced like a frame, then 0. At OnCreate it asks for the licence check on the
// main thread, as the real core does. It mixes silence and encrypts with Blowfish.
package com.lorvibex.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvibex.fuse.Drm;
import com.lorvibex.fuse.Jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@Implements(Jni.class)
public class ShadowJni {
	static final String LOG_TAG = "FuseEngine";
	static final long FRAME_MS = 16;
	// The core asks for the licence once the game is under way
	static final long LICENCE_CHECK_DELAY_MS = 1000;
	// 16-bit stereo at 44.1 kHz
	static final int BYTES_PER_SECOND = 44100 * 4;
	static final SecretKeySpec CIPHER_KEY = new SecretKeySpec(
			"X-Fighters 2012 engine".getBytes(StandardCharsets.UTF_8), "Blowfish");

	private static final List<String> sEvents = new ArrayList<String>();
	private static Object[] sHanded = {};
	private static volatile boolean sRunning = false;
	private static volatile int sCreateResult = 1;
	private static volatile int sUpdates = 0;

	static void init(Object... handed) {
		sHanded = handed;
	}

	// What FuseOnInit handed the core, by type
	public static <T> T handed(Class<T> type) {
		for (Object object : sHanded) {
			if (type.isInstance(object)) {
				return type.cast(object);
			}
		}
		return null;
	}

	public static List<String> events() {
		synchronized (sEvents) {
			return new ArrayList<String>(sEvents);
		}
	}

	public static int updates() {
		return sUpdates;
	}

	// A core that fails to start answers 0 to OnCreate
	public static void setCreateResult(int result) {
		sCreateResult = result;
	}

	private static void record(String event) {
		Log.i(LOG_TAG, event);
		synchronized (sEvents) {
			sEvents.add(event);
		}
	}

	// Forgets the last game
	public static void reset() {
		synchronized (sEvents) {
			sEvents.clear();
		}
		sHanded = new Object[0];
		sRunning = false;
		sCreateResult = 1;
		sUpdates = 0;
	}

	@Implementation
	protected static int OnCreate(String strPath, String strSave) {
		record("OnCreate(" + strPath + ", " + strSave + ")");
		sRunning = sCreateResult != 0;
		if (sRunning) {
			final Activity activity = handed(Activity.class);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					new Drm(activity).doLicenseCheck();
				}
			}, LICENCE_CHECK_DELAY_MS);
		}
		return sCreateResult;
	}

	@Implementation
	protected static int OnDestroy() {
		record("OnDestroy()");
		sRunning = false;
		return 1;
	}

	@Implementation
	protected static int OnEvent(int eventtype, int type, int p1, int p2, int p3) {
		if (eventtype == Jni.Event_Application && type == Jni.ApplicationType_Update) {
			sUpdates++;
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return sRunning ? 1 : 0;
		}
		record("OnEvent(" + eventtype + ", " + type + ", " + p1 + ", " + p2 + ", " + p3 + ")");
		if (eventtype == Jni.Event_Application && type == Jni.ApplicationType_Exit) {
			sRunning = false;
		}
		if (eventtype == Jni.Event_Drm && type == 44 && p1 != 0) {
			Log.i(LOG_TAG, "not licensed: the game stops");
			sRunning = false;
		}
		return 1;
	}

	@Implementation
	protected static int OnEventMessage(int eventtype, int type, int p1, int p2, String text) {
		record("OnEventMessage(" + eventtype + ", " + type + ", " + p1 + ", " + p2 + ", " + text + ")");
		return 1;
	}

	@Implementation
	protected static int OnEventMessage2(int eventtype, int type, int p1, String url, String src) {
		record("OnEventMessage2(" + eventtype + ", " + type + ", " + p1 + ", " + url + ", " + src + ")");
		return 1;
	}

	// Silence, taking as long to play as it lasts
	@Implementation
	protected static void AudioMix(ByteBuffer buffer, int leng) {
		buffer.duplicate().put(new byte[leng]);
		try {
			Thread.sleep(leng * 1000L / BYTES_PER_SECOND);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Implementation
	protected static byte[] FuseEncrypt(String input) {
		try {
			return cipher(Cipher.ENCRYPT_MODE).doFinal(input.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// Input that does not decrypt gives an empty text
	@Implementation
	protected static String FuseDecrypt(byte[] input) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(input), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			return "";
		}
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		cipher.init(mode, CIPHER_KEY);
		return cipher;
	}
}
