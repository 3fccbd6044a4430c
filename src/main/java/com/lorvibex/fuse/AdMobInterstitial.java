package com.lorvibex.fuse;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class AdMobInterstitial implements Interstitial {
	private static final String LOG_TAG = "AdMobInterstitial";
	private static final boolean m_bDebug = false;
	
	private InterstitialAd m_Interstitial;
	private Activity m_Context;
	private AdRequest m_AdRequest;
	private boolean m_bReady = false;
		
		
	/**
	 * Constructor, sets the @m_Context and creates the AdMob AdRequest object.
	 * 
	 * @param context - activity context
	 */
	AdMobInterstitial(Activity context) {
		m_Context = context;
		m_Interstitial = new InterstitialAd(m_Context, AdDefs.AdMobPublisherId[2]);
		m_Interstitial.setAdListener(new LocalAdListener());
		m_AdRequest = new AdRequest();
		// Loading starts at construction, so IsReady can turn true without any call to Refresh.
		Refresh();
	}
	
	/**
	 * Returns true if the interstitial object is ready to be displayed.
	 * Otherwise false.
	 * 
	 * @return - boolean
	 */
	@Override
	public boolean IsReady() {
		return m_bReady;
	}
	
	/**
	 * Shows the interstitial if it is ready. @IsReady can be used to check if it is ready.
	 */
	@Override
	public void Show() {
		if(m_bReady) {
			// The flag is cleared before showing, so a second Show does nothing until onReceiveAd
			// reports a new ad.
			m_bReady = false;
			m_Interstitial.show();
		}
	}
	

	/**
	 * Starts a new ad request.
	 */
	@Override
	public void Refresh() {
		m_Interstitial.loadAd(m_AdRequest);
	}
	
	
	/**
	 * Extends Handler so that onDismissScreen can post a message, and the reload then runs from
	 * the message queue of the thread that built this object.
	 */
	class LocalAdListener extends Handler implements AdListener
	{
		@Override
		public void handleMessage(Message msg) 
		{
			AdMobInterstitial.this.Refresh();
		}
		
		@Override 
		public void onReceiveAd(Ad ad) {
			AdMobInterstitial.this.m_bReady = true;

		}
		@Override 
		public void onPresentScreen(Ad ad) {
		}
		@Override 
		public void onFailedToReceiveAd(Ad ad,  AdRequest.ErrorCode error) {
			// No retry is made here; a new load happens only on Refresh or after a dismiss.
			AdMobInterstitial.this.m_bReady = false;
		}
		@Override 
		public void onLeaveApplication(Ad ad) {
		}
		
		@Override 
		public void onDismissScreen(Ad ad) {
			// Request the next ad through the handler once the current one is closed
			Message msg = new Message();
            sendMessage(msg);
		}
	};
	
}
