/*
 * Receives the app's custom broadcast and, depending on its "type" extra, builds a list of
 * interstitial ad objects, shows one of them, or turns showing off for good. Init must run before
 * Show can do anything, because Show returns at once on an empty list. Init appends and never
 * clears, so a second init message adds the same entries again. The constructor stores the newest
 * instance in the static m_Instance, and the m_AdLogic value set by Init picks the selection rule
 * Show uses.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Vector;

public class InterstitialManager extends BroadcastReceiver {

	private static final String LOG_TAG = "InterstitialManager";
	private static final boolean m_bDebug = true;
	private Activity m_Context;
	/**
	 * Selection rule for Show: 0 or 1 means the first ready entry in list order, and any other
	 * value means round robin.
	 */
	private int m_AdLogic = 0;
	/**
	 * Cleared by a DISABLE_ADS message; no path in this class sets it back to true.
	 */
	private boolean m_bInterstitialEnabled = true;
	private Vector<Interstitial> m_Interstitials = new Vector<Interstitial>();
	public static InterstitialManager	m_Instance;
	
	InterstitialManager(Activity activity){
		m_Instance = this;
		m_Context = activity;
		Log.v(LOG_TAG, "InterstitialManager.InterstitialManager()");
	}

	
	void Init( int[] adTypes, int adCount, int adLogic )
	{
		m_AdLogic = adLogic;
		
		// Clamps the count to what the array holds, e.g. adTypes {3, 5} with adCount 5 gives 2; a
		// null array counts as 0.
		if( adTypes == null )
		{
			adCount = 0;
		}
		else if( adCount > adTypes.length )
		{
			adCount = adTypes.length;
		}
		
		String msg = "InterstitialManager.Init(), with ad types: ";
		
		for( int i = 0; i < adCount; ++i )
		{
			if( i > 0 )
			{
				msg += ", ";	
			}
								
			msg += adTypes[i];
		}		
		Log.v( LOG_TAG, msg );
		
		// A missing, empty or non-positive request falls back to the default priority list.
		if( adCount <= 0 || adTypes == null)
		{
			int[] adPriorityList = AdNetworks.DEFAULT_AD_PRIORITY_LIST;
			
			for( int i = 0; i < adPriorityList.length; ++i )
			{
				AddInterstitial( adPriorityList[i] );
			}
		}
		else
		{
			for( int i = 0; i < adCount; ++i )
			{
				AddInterstitial( adTypes[i] );
			}			
		}
					
	}
	
	private void AddInterstitial( int adType )
	{
		Interstitial interstitial = null;
		
		// Only the AdMob type is built here; any other value is logged and dropped, so the list
		// can end up shorter than the request.
		switch( adType )
		{
			case AdNetworks.kAdType_AdMob:
				interstitial = new AdMobInterstitial( m_Context );
				Log.v( LOG_TAG, "Admob interstitial added" ); 
			break;	
		}
		
		if( interstitial != null )
		{
			m_Interstitials.add( interstitial );				
		}
		else
		{
			Log.v( LOG_TAG, "Attempted to add unrecognized interstitial of type " + adType ); 
		}
	}
	
	/**
	 * Next slot for the round-robin rule; it is kept across calls and reduced modulo the list size
	 * before each use.
	 */
	int m_InterstitialIndex = 0;
	
	void Show()
	{
		if(!m_bInterstitialEnabled)
			return;
		
		 int interstitialCount = m_Interstitials.size();
		 
		 if( interstitialCount == 0)
			 return;
		 
		 Interstitial interstitial = null;
		 
		 switch( m_AdLogic )
		 {
		 	// Entries ahead of the first ready one get a Refresh call along the way; entries after
		 	// it are not touched on this call.
		 	case 0:
		 	case 1:
		 	{
				// show the first ready interstitial in list order
		 		for( int i = 0; i < m_Interstitials.size(); ++i )
				{
					interstitial = m_Interstitials.elementAt( i );
					if( interstitial.IsReady() )
					{
						interstitial.Show();
						
						Log.v( LOG_TAG, "Interstitial.Show()");
						
						break;
					}
					else
					{
						// not ready yet, ask it to load
						interstitial.Refresh();
						
						Log.v( LOG_TAG, "Interstitial.Refresh()");
					}
				}				
		 	}
		 	break;
		 	
		 	default:
		 	{
		 		// round robin, continuing after the last shown one
		 		for( int i = 0; i < interstitialCount; ++i )
				{					
		 			// Trace with 3 entries and index 1: entry 1 is not ready, so it is refreshed
		 			// and the index becomes 2; entry 2 is shown and the index becomes 3, so the
		 			// next call starts at 3 % 3 = 0. If no entry is ready, the index advances
		 			// exactly count times and ends on the same slot modulo count.
		 			m_InterstitialIndex %= interstitialCount;

					interstitial = m_Interstitials.elementAt( m_InterstitialIndex );
					if( interstitial.IsReady() )
					{
						interstitial.Show();
						
						Log.v( LOG_TAG, "Interstitial.Show()");
						
						m_InterstitialIndex++;
						break;
					}
					else
					{
						// not ready yet, ask it to load
						interstitial.Refresh();
						
						Log.v( LOG_TAG, "Interstitial.Refresh()");
					}
					
					m_InterstitialIndex++;
				}				
		 	}
		 	break;
		 }	    
		
		Log.v( LOG_TAG, "InterstitialManager.Show()");

	}
	
	// commands	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AdsHelpers.CUSTOM_INTENT.equals(intent.getAction()))
		{
			String type = intent.getStringExtra("type");
				
			if( "initInterstitialManager".equals( type ) )
			{
				// Missing extras give adcount 0 and a null array, which Init turns into the
				// default list.
				int adCount = intent.getIntExtra( "adcount", 0 );			
				int[] adTypes = intent.getIntArrayExtra( "adtypes" );
				int adLogic = intent.getIntExtra("adlogic", 0 );
				
				Init( adTypes, adCount, adLogic );
			}		
			else if( "showInterstitial".equals( type ) )
			{
				Show();
			}
			else if( "DISABLE_ADS".equals( type ) )
			{
				m_bInterstitialEnabled = false;
			}
		}		
		
		if( m_bDebug ){
			Log.v( LOG_TAG, "Received intent of type " + intent.getStringExtra("type" ) ); 
		}
	}
}
