/*
 * Wraps an AdMob banner AdView for one ad stream and reports load results to an external listener,
 * tagged with that listener's id and the stream. The constructor builds a single AdRequest, with
 * keywords taken from the intent, and every later load reuses it. Show and Hide place or remove
 * the banner through MyAdView and record whether it should be visible. Pause hides the banner but
 * keeps that record, so Resume can bring back only a banner that was shown. Refresh loads a new ad
 * only when forced or after setActive(true).
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class AdViewAdMob implements AdViewIface {

	
	private static final String LOG_TAG = "AdViewAdMob";
	MyAdViewListener m_extListener;
	int m_extListenerID;
	Context m_context;
	int m_stream;
	AdRequest m_adRequest;
	AdView m_adview_banner;
	AdListener m_listener;
	MyAdView m_myAdView;
	private static final boolean mDebug = false;
	private static final int kBannerWidth = 320;
	private static final int kBannerHeight = 50;
	
	boolean m_iTestFlag = true;
	boolean m_bIsReady = false;
	boolean m_bIsVisible = false;
	boolean m_bIsActive = false;
	

	public AdViewAdMob(Context context, MyAdView myAdView, Intent intent, MyAdViewListener listener, int listenerID, int stream) {
		m_adRequest = null;
		m_extListener = null;
		m_extListenerID = 0;
		m_stream = stream;
		m_context = context;
		m_myAdView = myAdView;
		// The stream indexes AdDefs.AdMobPublisherId, so it must be 0 to 2 or the array access
		// throws. The context must be an Activity because of the cast.
		m_adview_banner = new AdView((Activity) context, AdSize.BANNER, AdDefs.AdMobPublisherId[stream]);
		m_listener = new AdViewAdMob.LocalAdListener();
		m_adview_banner.setAdListener(m_listener);

		m_adRequest  = new AdRequest();
		// Example: "games,puzzle" gives {"games", "puzzle"}. StringTokenizer skips empty tokens,
		// so "a,,b" yields two keywords. Tokens are not trimmed, so "a, b" gives "a" and " b".
		// Duplicates collapse in the set.
		String keywords =  intent.getStringExtra("keywords");
		if(keywords != null){
			Set<String> keywordsSet = new HashSet<String>();
			StringTokenizer st = new StringTokenizer(keywords, ",");
			while(st.hasMoreTokens()) {
				keywordsSet.add(st.nextToken());
			}
			m_adRequest.setKeywords(keywordsSet);
		}
		m_extListener = listener;
		m_extListenerID = listenerID;
	}
	

	@Override
	public void SetListener(MyAdViewListener listener, int id) {
		m_extListener = listener;
		m_extListenerID = id;
	}
	
	public View GetView() {
		return m_adview_banner;
	}

	public int GetWidth() {
		// Converts the 320x50 banner size to pixels, e.g. density 1.5 gives 480 wide and 75 high.
		// The int cast truncates any fraction.
		final float scale = m_context.getResources().getDisplayMetrics().density;
		return (int)(kBannerWidth * scale);
	}

	public int GetHeight() {
		final float scale = m_context.getResources().getDisplayMetrics().density;
		return (int)(kBannerHeight * scale);
	}
	
	@Override
	public Boolean Show() {
		m_myAdView.ShowAdView(this);
		m_bIsVisible = true;
		return true;
	}

	@Override
	public Boolean Hide() {
		m_myAdView.HideAdView(this);
		m_bIsVisible = false;
		return true;
	}

	/**
	 * Leaves m_bIsVisible unchanged, so Resume re-shows only banners that were visible before the
	 * pause.
	 */
	@Override
	public void Pause() {
		m_myAdView.HideAdView(this);
	}

	@Override
	public void Resume() {
		if(m_bIsVisible) {
			m_myAdView.ShowAdView(this);
		}
	}
	
	@Override
	public void Refresh(Boolean force) {
		// Without force, nothing loads until setActive(true) has been called.
		if(force || m_bIsActive) {
			m_adview_banner.loadAd(m_adRequest);
		}
	}
	

	public void setActive(Boolean active) {
		m_bIsActive = active;
	}

	public Boolean IsReady() {
		return m_bIsReady;
	}
	
	public int GetStream() {
		return m_stream;
	}
	
	
	
	class LocalAdListener implements AdListener
	{
        @Override 
		public void onReceiveAd(Ad ad) {
        	// Sets the ready flag before notifying, so a listener that checks IsReady from
        	// AdReturned sees true.
        	m_bIsReady = true;
			if(m_extListener != null) {
				m_extListener.AdReturned(m_extListenerID, m_stream);
			}
		}
        @Override 
		public void onPresentScreen(Ad ad) {
		}
        @Override 
		public void onFailedToReceiveAd(Ad ad,  AdRequest.ErrorCode error) {
			m_bIsReady = false;
			if(m_extListener != null) {
				m_extListener.AdFailed(m_extListenerID, m_stream);
			}	
		}
        @Override 
		public void onLeaveApplication(Ad ad) {
			// Leaving the app or closing the ad screen hides the banner but keeps its visibility
			// flag for Resume.
			Pause();
		}
		@Override 
		public void onDismissScreen(Ad ad) {
			Pause();
		}
	};
		

}
