/*
 * Activity whose job is to show one alert dialog configured through static fields. setParams
 * stores the type, title, message and button labels before the activity starts. onCreate then
 * shows the dialog for the stored type, and onCreateDialog builds either a market dialog with buy
 * and quit buttons or a message dialog with one button. Every button finishes the activity.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class DrmDialogActivity extends Activity
{
	/**
	 * These values are shared static state: they persist across launches until setParams changes
	 * them, so a later launch reuses the last settings.
	 */
	private static int m_iType = 0;
	public static final int DIALOG_MARKET_ID = 0;
	public static final int DIALOG_SKT_ID = 1;
	public static final int DIALOG_MSG_ID = 2;
	private static final String LOG_TAG = "Fuse_DRM";

	private static String m_szTitle = "Application not licensed";
	private static String m_szMessage = "This application is not licensed. Please purchase it from Android Market.";
	private static String m_szButton1 = "BUY GAME";
	private static String m_szButton2 = "QUIT";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // showDialog routes the stored type into onCreateDialog; a type outside 0 to 2 yields no
        // dialog and only a log line.
        showDialog(m_iType);
    }

    public static void setParams(int type, String title, String message, String button1, String button2) {
    	m_iType = type;
    	m_szTitle = title;
    	m_szMessage = message;
    	m_szButton1 = button1;
    	m_szButton2 = button2;
    	
    }

	@Override
    protected Dialog onCreateDialog(int id) 
    {
		Dialog dialog = null;
        switch(id) {
        case DIALOG_MARKET_ID:
            dialog = new AlertDialog.Builder(DrmDialogActivity.this)
            .setTitle(m_szTitle)
            .setMessage(m_szMessage)
            .setPositiveButton(m_szButton1, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
    				// Opens the store listing for this app's own package name, then closes the
    				// activity.
    				Intent marketIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" + getPackageName()));
    				DrmDialogActivity.this.startActivity(marketIntent);
                	finish();
                }
            })
            .setNegativeButton(m_szButton2, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
        			finish();
                }
            })
            .create();
            break;
        case DIALOG_SKT_ID:
        // Types 1 and 2 share this builder, so the title and the second button label are not
        // shown.
        case DIALOG_MSG_ID:
            dialog = new AlertDialog.Builder(DrmDialogActivity.this)
            .setMessage(m_szMessage)
            .setPositiveButton(m_szButton1, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
        			finish();
            	}
            	})
           .create();
            break;
            default:
            	Log.i(LOG_TAG, "Dialog NULL!");
        }
        return dialog;
    }

}
