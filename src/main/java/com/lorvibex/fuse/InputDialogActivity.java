/*
 * An activity that shows one AlertDialog with a text field, built from InputDialog's static
 * settings. Type bit 1 gives two buttons and bit 2 gives one; with neither bit set, the keys and
 * the editor action close the dialog. Bits 4, 8 and 16 choose the input type. closeSend writes the
 * status and text, forwards them, then clears mEditText so it acts only once. onPause and
 * onDestroy call it with Cancel, so leaving sends Cancel if nothing was sent yet.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvibex.fuse.InputDialog.ResultCode;
import com.lorvibex.fuse.InputDialog.ResultParams;

public class InputDialogActivity extends Activity implements android.view.View.OnKeyListener{
    
	private static final String LOG_TAG = "Fuse_Input";
	private static final boolean mDebug = true;
	
	private EditText mEditText=null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        if(mDebug)Log.i(LOG_TAG,"onCreate");
        // The type is passed as the dialog id, but onCreateDialog ignores the id. It builds from
        // the static settings instead.
        showDialog(InputDialog.getType());
    }
    @Override
    protected void onStop() {
    	super.onStop();
    	if(mDebug)Log.i(LOG_TAG,"onStop");
    }

    @Override
    protected void onDestroy() {    
    	super.onDestroy();
    	
    	// Usually a no-op, because onPause has already cleared mEditText.
    	closeSend(ResultCode.Cancel.ordinal());
    	if(mDebug)Log.i(LOG_TAG,"onDestroy");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        closeSend(ResultCode.Cancel.ordinal());
        if(mDebug)Log.i(LOG_TAG,"onPause");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if(mDebug)Log.i(LOG_TAG,"onResume");
        
    }    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if(mDebug)Log.i(LOG_TAG,"onKeyUp:"+keyCode);
    	
    	if(keyCode==KeyEvent.KEYCODE_BACK) {
			InputDialog.ResultParams parms = InputDialog.getResultParams();
			// The back key only records Cancel here; the result is sent later by closeSend.
			parms.iStatus = ResultCode.Cancel.ordinal();
    	}
    	return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(mDebug)Log.i(LOG_TAG,"onKeyDown:"+keyCode);
    	
    	if(keyCode==KeyEvent.KEYCODE_BACK) {
			InputDialog.ResultParams parms = InputDialog.getResultParams();
			parms.iStatus = ResultCode.Cancel.ordinal();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Returning false leaves the key unconsumed.
     */
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    	if(mDebug)Log.i(LOG_TAG,"onKeyPreIme:"+keyCode);
    	
    	if(keyCode==KeyEvent.KEYCODE_BACK) {
			InputDialog.ResultParams parms = InputDialog.getResultParams();
			parms.iStatus = ResultCode.Cancel.ordinal();
    	}
    	return false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if(mDebug) Log.i(LOG_TAG,"onConfigurationChanged:");
    }
        
    private void sendText() {
    	if(mDebug)Log.i(LOG_TAG,"sendText:");
    }
        
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		boolean bret=false;
		int type = InputDialog.getType();
		if(mDebug) Log.i(LOG_TAG,"onKey:"+keyCode);
		
		// Only dialogs without buttons (type bits 1 and 2 clear)
		if((type&3)==0) {
			// Only ACTION_DOWN closes the dialog. Returning true then consumes the key.
			switch (keyCode) {
			
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					closeSend(ResultCode.Cancel.ordinal());
					bret=true;
				}				
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					closeSend(ResultCode.Ok.ordinal());
					bret=true;
					break;
				}
			}
		}
		return bret;
	}
    
	private void closeSend(int ok) {
		// Guards against sending twice. The status and text are stored before onEvent reads them.
		if(mEditText!=null	) {
			Editable txt  = mEditText.getText();
			String  value = txt.toString();
			ResultParams parms = InputDialog.getResultParams();
			parms.iStatus = ok;
			parms.szResult= value;
			InputDialog.onEvent();
			
			finish();
			// Hides the soft keyboard using the edit text's window token, before that field is
			// cleared.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getApplicationWindowToken(), 0);
			
			mEditText=null;
	    }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
	    mEditText = new EditText(this);    
	    Log.i(LOG_TAG,"onCreateDialog "+InputDialog.getText());
	    		
	    mEditText.setText(InputDialog.getText());
	    
		// type bits 4, 8 and 16 select the input type of the text field
		if((InputDialog.getType()&4)==4) {
			mEditText.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		else if((InputDialog.getType()&8)==8) {
			mEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
		}
		else if((InputDialog.getType()&0x10)==0x10) {
			mEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
	    	    
	    AlertDialog.Builder abuilder = new AlertDialog.Builder(this);

	    if(!"".equals(InputDialog.getTitle())) 
	    	abuilder.setTitle(InputDialog.getTitle());
	    
	    if(!"".equals(InputDialog.getMsg()))
	    	abuilder.setMessage(InputDialog.getMsg());
	    
	    abuilder.setView(mEditText);		
	    // Bit 1 is tested before bit 2, so a type with both bits set gets two buttons.
	    if ((InputDialog.getType()&1) == 1) {
	    	abuilder.setPositiveButton(InputDialog.getBut1(), new Dialog.OnClickListener() {
	    	    		public void onClick(DialogInterface dialog, int which) {	    	    			
	    	    			closeSend(ResultCode.Ok.ordinal());
	    	    		}
	    	});
	    	abuilder.setNegativeButton(InputDialog.getBut2(), new Dialog.OnClickListener() 
	    	{	    	    	
	    		public void onClick(DialogInterface dialog, int which)
	    		{	    			
	    			ResultParams parms = InputDialog.getResultParams();
	    			// Keeps a status already recorded, such as Cancel from the back key. It
	    			// changes only None (0) to Cancel.
	    			if(parms.iStatus==ResultCode.None.ordinal())
	    				parms.iStatus=ResultCode.Cancel.ordinal();
	    			closeSend(parms.iStatus);
	    		}
	    	});
		}
	    else if((InputDialog.getType()&2) == 2) {
	    	abuilder.setPositiveButton(InputDialog.getBut1(), new Dialog.OnClickListener() 
	    	{	    	    	
	    		public void onClick(DialogInterface dialog, int which) 
	    		{	    			
	    			closeSend(ResultCode.Ok.ordinal());
	    		}
	    	});	    	
	    }
	    else {
	    	 // With no buttons, this activity is the key listener, and any editor action sends Ok.
	    	 // The soft keyboard is forced open because there is no button to tap.
	    	 mEditText.setOnKeyListener(this);
	    	 mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    	if(mDebug)Log.i(LOG_TAG,"onEditorAction:"+actionId);
			    	closeSend(ResultCode.Ok.ordinal());
			    	return true;
			    }
	    	});	
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    }
	    return abuilder.create();
	}
}
