/*
 * Keeps dialog settings and the result in static fields shared with InputDialogActivity. The
 * constructor stores the settings and Show starts that activity, which reads them back. The
 * activity writes status and text into ResultParams, and onEvent forwards them to Jni. Because
 * every field is static, constructing a new InputDialog overwrites the previous one's settings.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InputDialog {

	private static final String LOG_TAG = "InputDialog";
	private static final boolean mDebug = true;
	
	protected Context m_context;
	class ResultParams {
		int  iStatus;
		String 		szResult;
		int      	iChar;
	}
	private static ResultParams m_tResult;
	private static int m_iType=0;
	private static String  m_szTitle;
	private static String  m_szMessage;
	private static String  m_szBut1;
	private static String  m_szBut2;
	private static String  m_szText;

	public static ResultParams getResultParams() {
		return m_tResult;
	}

	public static int GetStatus() 
	{
		// Returns 0 before any InputDialog has been constructed.
		return m_tResult==null ? 0:m_tResult.iStatus;
	}

	public static String GetMessage() 
	{
		return m_tResult==null ? null:m_tResult.szResult;
	}
	
	public static String getTitle() {
		return m_szTitle;
	}
	
	public static String getMsg() {
		return m_szMessage;
	}
	
	public static int getType() {
		return m_iType;
	}
	
	public static String getBut1() {
		return m_szBut1;
	}
	
	public static String getBut2() {
		return m_szBut2;
	}
		
	public static String getText() {
		return m_szText;
	}
	
	static public enum ResultCode {
		None,
		Ok,
		Cancel
	}
	
	public static void onEvent() {
	    // Needs m_tResult to exist, so a constructor must run first.
	    Jni.OnEventMessage(Jni.Event_System,Jni.SystemType_Dialog,m_tResult.iStatus,0,  m_tResult.szResult);
	}
	
	public InputDialog(Activity context, int type, String sztitle, String szmsg, String szbut, String szbut2, String sztext)
	{
		m_context = context;
		m_iType = type;
		m_szTitle = sztitle;
		m_szMessage = szmsg;
		m_szBut1 = szbut;
		m_szBut2 = szbut2;
		
		m_szText = sztext;
		if(mDebug)Log.i(LOG_TAG,"InputDialog"+sztext);
		
		// One ResultParams object is reused by every later dialog.
		if(m_tResult==null)
			m_tResult = new ResultParams();
		
		m_tResult.iStatus=0;
	}

	public int Show() 
	{
		// None has ordinal 0, matching the reset done in the constructor.
		m_tResult.iStatus=ResultCode.None.ordinal();
		
		Intent intent = new Intent( m_context, InputDialogActivity.class );
		m_context.startActivity( intent );
		return 1;
	}
}
