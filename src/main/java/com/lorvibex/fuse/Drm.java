package com.lorvibex.fuse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

public class Drm {
	static final boolean mDebug = true;
	protected Context m_context;
	private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    private Dialog unlicensedDialog;
	private static final String LOG_TAG = "Fuse";
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
    /**
     * These result codes are passed as the third OnEvent argument, so native code must use the
     * same values.
     */
    private static final int LICENSED = 0x0;
    private static final int NOT_LICENSED = 0x1;
    private static final int SERVER_ERROR = 0x2;
    private static final int CONNECTION_ERROR = 0x3;
    private static final int APPLICATION_ERROR = 0x4;
    
    private static final int PEVENT_DRMCHECK = 44;
    	
	public Drm(Activity activity) {
		m_context = activity;
		
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		
		mChecker = new LicenseChecker(activity,  new ServerManagedPolicy(activity, new BlowfishObfuscator()), BASE64_PUBLIC_KEY);
	}
	
	public int doLicenseCheck() {
		mChecker.checkAccess(mLicenseCheckerCallback);
		// The real result arrives later through the callback; this return value is NOT_LICENSED
		// whatever the eventual outcome.
		return NOT_LICENSED;
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		
		@Override
	    public void allow() {
			if(mDebug) Log.i(LOG_TAG, "LICENSE CALLBACK: Allow!");
			Jni.OnEvent(6, PEVENT_DRMCHECK, LICENSED, 0, 0);
		}
		
		@Override
	    public void dontAllow() {
			if(mDebug) Log.i(LOG_TAG, "LICENSE CALLBACK: dontAllow!");
			// dontAllow does not call setParams, so the dialog uses whatever type and text were
			// last stored: the market dialog defaults unless an earlier error path changed them.
			Intent intent = new Intent(m_context, DrmDialogActivity.class);
			m_context.startActivity(intent);
			Jni.OnEvent(6, PEVENT_DRMCHECK, NOT_LICENSED, 0, 0);
		}
		
		@Override
	    public void applicationError(ApplicationErrorCode errorCode) {
			if(mDebug) Log.i(LOG_TAG, "LICENSE CALLBACK: Error:" + errorCode);
			if(errorCode == ApplicationErrorCode.SERVER_ERROR) {
				// setParams must run before startActivity because the dialog activity reads its
				// static fields in onCreate. Type 2 selects the message dialog whose single button
				// just closes it.
				DrmDialogActivity.setParams(2, null, "A google licensing server error occured.\nPlease try again shortly.", "QUIT", null);
		        Intent intent = new Intent(m_context, DrmDialogActivity.class);
		        m_context.startActivity(intent);
		        Jni.OnEvent(6, PEVENT_DRMCHECK, SERVER_ERROR, 0, 0);
		    }
		    else if(errorCode == ApplicationErrorCode.CONNECTION_ERROR) {
		    	DrmDialogActivity.setParams(2, null, "An error contacting the licensing server occured.\n Make sure your network connection is working and try again.", "QUIT", null);
		        Intent intent = new Intent(m_context, DrmDialogActivity.class);
		        m_context.startActivity(intent);
		        Jni.OnEvent(6, PEVENT_DRMCHECK, CONNECTION_ERROR, 0, 0);
		    }
			else {
				// Any other error code gets no dialog, only the APPLICATION_ERROR event.
				Jni.OnEvent(6, PEVENT_DRMCHECK, APPLICATION_ERROR, 0, 0);
			}
		}
	};
	
	public void GatherUserInfo() {
	}

}
