/*
 * Declares the bridge to the native game core. The static block loads the "fuse" library, and the
 * native methods carry lifecycle, input, audio and string-encryption calls. Int constants name the
 * event categories and their subtypes. OnEvent takes a category from the Event_ constants, a
 * subtype from the matching group and three integer parameters, while the OnEventMessage variants
 * add string payloads.
 */
package com.lorvibex.fuse;

import java.nio.ByteBuffer;

public class Jni {
	static final String LOG_TAG = "FuseJni";
	static final boolean mDebug = false;

	// The native game core
	static {
		// Runs when the class is first used, so the native library is loaded before any native
		// method here can be called.
		System.loadLibrary("fuse");
	}

	// Application events
	public static native int OnCreate(String strPath, String strSave);
	  
	public static native int OnDestroy();
	
	public static final int Event_Application = 0;
	public static final int Event_Input = 1;
	public static final int Event_System = 2;
	public static final int Event_Display = 3;
	public static final int Event_Sensor = 4;
	public static final int Event_Joystick = 5;
	public static final int Event_Connect = 6;
	public static final int Event_Media = 7;
	
	/**
	 * Shares the value 6 with Event_Connect, so the native side cannot tell the two apart by
	 * category alone.
	 */
	public static final int Event_Drm = Event_Connect;
	  
	/**
	 * MainTask reads the return of an Update event as a running flag and stops its render loop
	 * when it is 0.
	 */
	public static native int OnEvent(int eventtype, int type, int p1, int p2, int p3);
	public static native void AudioMix(ByteBuffer buffer, int leng);
	public static native int OnEventMessage(int eventtype, int type, int p1, int p2, String text);
	public static native int OnEventMessage2(int eventtype, int type, int p1, String url, String src);
	
	/**
	 * MainTask sends ApplicationType_Focus with p1 0 on a pause and 1 on a resume, and with p2
	 * taken from the render thread's needStart flag.
	 */
	public static final int ApplicationType_Exit = 0;
	public static final int ApplicationType_Update = 1;
	public static final int ApplicationType_Focus = 2;
	
	public static final int InputType_Key = 0;
	public static final int InputType_Touch = 1;
	public static final int InputType_TrackBall = 2;
	public static final int InputType_TouchPad = 3;
	public static final int InputType_DeviceKeyboard = 4;
	
	public static final int DisplayType_ReSize = 0;
	public static final int DisplayType_Format = 1;
	
	public static final int SystemType_Dialog = 2;
	public static final int SystemType_Billing = 3;
	
	public static final int SensorType_Accelerometer = 0;
	
	public static final int Connect_User = 0;
	public static final int Connect_Score = 1;
	public static final int Connect_Drm = 2;
	public static final int Connect_Asset = 3;
	public static final int Connect_Facebook = 4;
	
	public static final int Media_Stopped = 1;
	public static final int Media_Play = 2;
	public static final int Media_Pause = 3;
	public static final int Media_Resume = 4;
	
	static public native byte[] FuseEncrypt(String Input);
	static public native String FuseDecrypt(byte[] Input);
	
	static public final int DrmType_Platform = 0;
	
	public static String getBase64Key() {
		int kds[] = {};
	    String message="Quasarix was here. Greetings to the active C64 scene. You know who you are. No idea what else to write. It's 2011 and I still got no Amigaaaaaaaah. The scroller will soon wrap. Press space to the skip the intro ...";
	    String base64encodedPublicKey = "";
	    
	    for(int i=0;i<message.length();i++)
	    {
	      char dave=(char) (kds[i]^message.charAt(i));
	      base64encodedPublicKey += dave;
	    }
	    
	    return base64encodedPublicKey;
	}
}
