/*
 * Shows a WebView over the activity layout, driven by broadcasts the object sends to itself. open
 * registers the receiver and broadcasts the URL and bounds; close broadcasts a close request.
 * onReceive acts only on intents that carry this instance's token and hashCode. It creates the
 * WebView on the first accepted broadcast, then attaches or detaches it. open must run before
 * close, because close's handling unregisters the receiver.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.math.BigInteger;
import java.security.SecureRandom;

public class FuseWebView extends BroadcastReceiver {
	static final String LOG_TAG = "FuseWebView";
	static final boolean mDebug = true;
	private Context mContext;
	private boolean mIsInitialized = false;
	private ViewGroup mViewGroup = null;
	private WebView mWebView;
	/**
	 * 128 random bits in hex. onReceive ignores any broadcast without this exact value.
	 */
	private final String mToken = new BigInteger(128, new SecureRandom()).toString(16);
	
	private static final String INTENT_FILTER = "com.lorvibex.fuse.custom.intent.action.FuseWebView";
	
	
	
	public FuseWebView(Context context) {
		if (mDebug)
			Log.i(LOG_TAG, "FuseWebView()");

		// The context must be a Fuse, or the cast throws. If getLayout returns null, attach and
		// detach fall back to the activity's content view.
		mViewGroup = ((Fuse) context).getLayout();
		mContext = context;
	}

	@Override
	public void finalize() {
		Log.i(LOG_TAG, "finalize()");
	}
	
	public int open(String url, int x, int y, int width, int height) {
		if (mDebug)
			Log.i(LOG_TAG, "open()");
		
        // The receiver is registered on every open. The close broadcast is received while still
        // registered and unregistered inside onReceive.
        mContext.registerReceiver( this, new IntentFilter(INTENT_FILTER));

        Intent intent = createIntent();
        intent.putExtra("action", "open");
        intent.putExtra("url", url);
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        mContext.sendBroadcast(intent);
		
		return 1;
	}
	
	void close () {
		Intent intent = createIntent();
        intent.putExtra( "action", "close" );
        mContext.sendBroadcast( intent );
	}

	private Intent createIntent() {
		final Intent intent = new Intent();
		intent.setAction(INTENT_FILTER);
		// setPackage limits delivery to this application's own package.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("object", Integer.toString(this.hashCode()));
		intent.putExtra("token", mToken);
		return intent;
	}
	
	private class FuseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Log.i(LOG_TAG, "shouldOverrideUrlLoading()");
        	
            view.loadUrl(url);
            return true;
        }
	}
	
	@Override
    public void onReceive( Context context, Intent intent ){
		
        if( !mToken.equals( intent.getStringExtra( "token" ) ) ){
        	return;
        }
		
        if( mIsInitialized == false ){
        	mIsInitialized = true;
        	mWebView = new WebView(mContext);
        	mWebView.setWebViewClient(new FuseWebViewClient());
        	mWebView.getSettings().setJavaScriptEnabled(true);
        	mWebView.getSettings().setSupportZoom(true);
        }
        
        // Several instances share the action string, so each handles only intents whose object
        // extra equals its own hashCode.
        final String target = intent.getStringExtra( "object" );
        final String thisHashCode = Integer.toString( this.hashCode() );
        if( target.compareTo( thisHashCode ) == 0 ){

            String action = intent.getStringExtra( "action" );
            if( action.compareTo( "open" ) == 0 ){

            	final int x = intent.getIntExtra("x", 0);
            	final int y = intent.getIntExtra("y", 0);
            	final int width = intent.getIntExtra("width", 1);
            	final int height = intent.getIntExtra("height", 1);
            	final String url = intent.getStringExtra("url");
            	
            	// Detaching first lets a second open move or resize the view; attachWebView would
            	// skip a view that is already a child.
            	detachWebView();
            	attachWebView(x, y, width, height);
            	mWebView.loadUrl(url);
            }
            else if( action.compareTo( "close" ) == 0 ) {
            	detachWebView();
            	// After this, a later open registers the receiver again.
            	mContext.unregisterReceiver(this);
            }
        
        } 
    }
	
	//
	// Helpers
	//
	
	private void attachWebView(int x, int y, int width, int height) {

		if (mViewGroup != null) {
			if (mViewGroup.indexOfChild(mWebView) == -1) {
				mViewGroup.addView(mWebView, new AbsoluteLayout.LayoutParams(
						width, height, x, y));
			}
		} else {
			Activity act = (Activity) mContext;
			act.addContentView(mWebView, new AbsoluteLayout.LayoutParams(width,
					height, x, y));
		}
	}

	private void detachWebView() {
		if (mViewGroup != null) {
			int index = mViewGroup.indexOfChild(mWebView);
			if (index != -1) {
				mViewGroup.removeViewAt(index);
			}
		} else {
			// In the fallback path, the parent is assumed to be a FrameLayout.
			FrameLayout view = (FrameLayout) mWebView.getParent();
			if (view != null)
				view.removeView(mWebView);
		}
	}
}
