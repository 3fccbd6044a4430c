/*
 * Shows banner ads from one of two parallel streams, each an ordered list of ad views where a
 * lower index means higher priority. Broadcast commands select by "type": create fills the lists,
 * show and hide fade the current view in and out, and refresh, switchStream and DISABLE_ADS adjust
 * state. m_adViewIndex holds the view on screen per stream and m_adViewIndexWanted the one to
 * switch to. Ad callbacks in LocalAdListener record a wanted index and post mUpdateViews, which
 * calls ChangeAdView on the handler's thread. A fade-out ends in LocalAnimationListener, which
 * clears the current view and restarts showing if a show arrived during the fade.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;

import java.util.Vector;

public class MyAdView extends BroadcastReceiver
{
	private static final String LOG_TAG = "MyAdView";
	
	/**
	 * Sentinel for "no view"; a stream holding 255 or more views would make index 255 ambiguous.
	 */
	private static final int INVALID_AD_ID = 255;
	private static final int kTransitionDuration = 400;
	
	static final boolean mDebug = true;
	
	/**
	 * Each ad type added in AddAdView creates one view per stream, so both lists always have the
	 * same length.
	 */
	private static final int STREAM_COUNT = 2;
	
	private boolean m_bAdsEnabled = true;

	/**
	 * m_currentStream is the stream on screen; m_nextStream, set by switchStream, becomes current
	 * only at the next ChangeAdView.
	 */
	private int m_currentStream = 0;
	private int m_nextStream = 0;
	
	private int m_x; // Requested position of the "wanted" AdView
	private int m_y; // Requested position of the "wanted" AdView
	private int m_w; // Requested size of the "wanted" AdView
	private int m_h; // Requested size of the "wanted" AdView
	
	/**
	 * Read from "adlogic" at create: 0 lets a higher-priority ad that returns replace the current
	 * one, 0 and 1 pick the best ready ad after a failure, and 2 moves to the next ready ad in
	 * round-robin order.
	 */
	private int m_adLogic = 0;
	private int m_adViewIndex[]; // Index into m_adViews[] of the current AdView	
	private int m_adViewIndexWanted[]; // Index into m_adViews[] of the wanted AdView
	private Vector<AdViewIface> m_adViews[]; // All AdViews
	
	protected Activity m_context;
	protected AbsoluteLayout m_layout;
	/**
	 * m_isInView means a view is actually placed and faded in; m_isVisible means showing is
	 * wanted, and is cleared at the start of a fade-out while m_isInView stays true until it ends.
	 */
	protected boolean m_isInView;
	public boolean m_isVisible; // Is Visible
	/**
	 * Set when show arrives during a fade-out, so onAnimationEnd shows again instead of leaving
	 * the banner hidden.
	 */
	public boolean m_bRestartAfterHide; 
	/**
	 * Default banner size, returned by getWidth and getHeight and used when a show intent lacks a
	 * size.
	 */
	private static final int kBannerWidth = 640;
	private static final int kBannerHeight = 100;
	private MyAdViewListener m_adListener;
	protected boolean m_iTestFlag;
	
	public MyAdView(Activity context, AbsoluteLayout layout) 
	{
		// Java cannot create a generic array directly, so a raw Vector array is created and
		// filled.
		m_adViews = new Vector[STREAM_COUNT];
		for (int i=0; i<STREAM_COUNT; ++i)
			m_adViews[i] = new Vector<AdViewIface>();
		
		m_adViewIndex = new int[STREAM_COUNT];
		for (int i=0; i<STREAM_COUNT; ++i)
			m_adViewIndex[i] = INVALID_AD_ID;
				
		m_adViewIndexWanted = new int[STREAM_COUNT];
		for (int i=0; i<STREAM_COUNT; ++i)
			m_adViewIndexWanted[i] = INVALID_AD_ID;
				
		m_context = context;
		m_layout = layout;
		
		m_isInView=false;
		m_isVisible=false;

		m_iTestFlag=true;
		m_bRestartAfterHide=false;

		for (int stream=0; stream<STREAM_COUNT; ++stream)
			m_adViewIndex[stream] = INVALID_AD_ID;
		
		m_adListener = new LocalAdListener();
	}

	/**
	 * The context is ignored; a constant is returned.
	 */
	public static int getWidth(Context context) 
	{
		return kBannerWidth;
	}
	
	public static int getHeight(Context context)
	{
		return kBannerHeight;
	}

	public void pause() 
	{
		// Covers every view in both streams, not only the one on screen.
		for (int stream=0; stream<STREAM_COUNT; ++stream)
		{
			for (int i = 0; i < m_adViews[stream].size(); i++) 
			{ 
				AdViewIface adViewIf = m_adViews[stream].elementAt(i);
				if (adViewIf != null)
					adViewIf.Pause();			
			}
		}
	}

	public void resume() 
	{
		for (int stream=0; stream<STREAM_COUNT; ++stream)
		{
			for (int i = 0; i < m_adViews[stream].size(); i++) 
			{ 
				AdViewIface adViewIf = m_adViews[stream].elementAt(i);
				if (adViewIf != null)
					adViewIf.Resume();			
			}
		}
	}
			
	public void show(int x, int y, int w, int h)
	{
		// Once DISABLE_ADS is received, every show is ignored for the life of this object.
		if (m_bAdsEnabled == false)
			return;

    	if (mDebug)
    		Log.v(LOG_TAG, "Adview Banner: SHOW (" + x + "," + y + "," + w + "," + h
    				+ ") m_isInView = "+ m_isInView + ", m_isVisible = " + m_isVisible
    				+ ", m_adViewIndex = " + m_adViewIndex);

    	// Stored first, even when the show is ignored or deferred, because CreateLayoutParams
    	// reads these when a view is later placed.
    	m_x = x;
    	m_y = y;
    	m_w = w;
    	m_h = h;
    	
    	if (m_isVisible)
    	{
    		Log.v(LOG_TAG, "Show Returned! Already Visible!");
    	}
    	else if (m_isInView)
    	{
    		m_bRestartAfterHide = true;
    		Log.v(LOG_TAG, "Show Aborted! Is Fading away");
    	}
    	else
		{
    		m_bRestartAfterHide = false;
    		
    		// Refresh the AdViews still Fading out
    		//////////////////////////////////////////////////
    		ChangeAdView(INVALID_AD_ID);
    		//////////////////////////////////////////////////

    		// Refresh all new AdViews
    		//////////////////////////////////////////////////
    		m_isVisible=true;

    		// Entries before the first ready one get a forced refresh; later ones do not. Example:
    		// [not ready, ready, not ready] refreshes only index 0. All are marked inactive.
    		Boolean bHasCandidate = false;
    		for (int i = 0; i < m_adViews[m_currentStream].size(); i++)
    		{
    			AdViewIface adViewIf = m_adViews[m_currentStream].elementAt(i);
    			if (adViewIf != null)
    			{
    				if (adViewIf.IsReady())
    					bHasCandidate = true;
       				if (!bHasCandidate)
       					adViewIf.Refresh( /* bForce = */ true);
    				
    				adViewIf.setActive(false);
    			}
    		}

    		// Plug in AdView
    		//////////////////////////////////////////////////
			int adInd = getBestAvailableAdIndex(m_currentStream);
    		// With no ready view nothing is shown yet; a later AdReturned finds the index invalid
    		// and posts the update.
    		if (adInd != INVALID_AD_ID)
    			ChangeAdView(adInd);
		}    		
	}

	public void hide()
	{
		if (mDebug)
    		Log.v(LOG_TAG, "Adview Banner: HIDE");
		
		// Without a current view there is nothing to fade, so only the flags are cleared.
		AdViewIface adViewIf = getAdView();
		if (adViewIf == null)
		{
			m_isVisible = false;
			m_isInView = false;
			return;
		}
		m_bRestartAfterHide = false;
		
		if (m_isVisible)
		{
			// Start fade away transition
			Log.v(LOG_TAG, "Starting FadeAway Animation!");
			View adView = adViewIf.GetView();

			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(kTransitionDuration);
			// Keeps the view at alpha 0 after the fade until onAnimationEnd hides it.
			animation.setFillAfter(true);
			animation.setInterpolator(new AccelerateInterpolator());
			// The stream is captured now so a switch during the 400 ms fade does not redirect the
			// cleanup.
			animation.setAnimationListener(new LocalAnimationListener(m_currentStream));
			if (adView != null)
				adView.startAnimation(animation);

			// Remove the old as current adview
			m_isVisible = false;
		}
	}

	AdViewIface getAdView()
	{		
		return getAdView(m_currentStream);
	}
	
	AdViewIface getAdView(int stream)
	{
		// Returns null both for the sentinel and for an index beyond the list.
		if (m_adViewIndex[stream] == INVALID_AD_ID)
			return null;

		if (m_adViewIndex[stream] >= m_adViews[stream].size())
			return null;

		return m_adViews[stream].elementAt(m_adViewIndex[stream]);
	}

	public void ChangeAdView(int newIndex)
	{
		Log.v(LOG_TAG, "ChangeAdView " + m_adViewIndex + " -> " + newIndex);
		
		// The old view is deactivated, but Hide is called only if it was actually in view.
		if (m_adViewIndex[m_currentStream] != INVALID_AD_ID && getAdView()!=null)
		{
			getAdView().setActive(false);
			View adViewOld = getAdView().GetView();
			if (m_isInView && adViewOld != null)
				getAdView().Hide();
		}
		
		// Change to the next one
		m_currentStream = m_nextStream;
		// The stream switch takes effect here, before the new index is stored in the new stream's
		// slot.
		m_adViewIndex[m_currentStream] = newIndex;

		if (m_adViewIndex[m_currentStream] != INVALID_AD_ID && getAdView()!=null)
		{
			getAdView().setActive(true);
			View adViewNew = getAdView().GetView();
			if (adViewNew != null)
			{
				getAdView().Show();
				
				// Start fade in transition
				adViewNew.setVisibility(View.VISIBLE);
				// The fade-in runs only from an empty banner; swapping views while one is in view
				// happens at once.
				if (!m_isInView)
				{
					AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(kTransitionDuration);
					animation.setFillAfter(true);
					animation.setInterpolator(new AccelerateInterpolator());
					adViewNew.startAnimation(animation);
				}
				m_isInView = true;
			}
		}
	}

	/**
	 * Handler() binds to the looper of the thread that builds this object, and mUpdateViews runs
	 * there.
	 */
	final Handler mHandler = new Handler();
	final Runnable mUpdateViews = new Runnable()
	{
		@Override
		public void run()
		{
			Log.v(LOG_TAG, "Runnable Tick!");
			// The wanted index is read for m_nextStream when the runnable runs, not when it was
			// posted.
			ChangeAdView(m_adViewIndexWanted[m_nextStream]);
		}
	};

	
	class LocalAdListener implements MyAdViewListener
	{
		@Override
		public void AdReturned(int id, int stream)
		{			
			if (m_isVisible)
			{
				// Example: with ad logic 0 and current index 2, id 0 returning sets the wanted
				// index to 0; id 3 is ignored. Any id is accepted when the stream has no current
				// view.
				if ((id < m_adViewIndex[stream] && m_adLogic == 0)
						|| m_adViewIndex[stream] == INVALID_AD_ID)
				{
					m_adViewIndexWanted[stream] = id;
    			// Only the stream on screen is updated; for another stream the wanted index is
    			// only stored.
    			if (stream == m_currentStream)
				mHandler.post(mUpdateViews);
				}
			}
		}

		@Override
		public void AdFailed(int id, int stream)
		{
			if (m_isVisible)
			{
				// Only a failure of the view now shown for that stream is handled.
				if (id == m_adViewIndex[stream]) 
				{
					{
						m_adViewIndexWanted[stream] = INVALID_AD_ID;

						if (m_adLogic == 0 || m_adLogic == 1)
						{
							m_adViewIndexWanted[stream] = getBestAvailableAdIndex(stream);
						}
						else if (m_adLogic == 2)
						{
							// Use the next one in order
							int count = m_adViews[stream].size();
							// Example: with count 3 and current 2, the search checks 0, 1 and then
							// 2, the failed view last; if none is ready the wanted index stays
							// invalid.
							int index = m_adViewIndex[stream] + 1;
							
							// Try to find the next available in order
							for (int i = 0; i < count; i++)
							{
								if (index >= count) index -= count;
								AdViewIface adViewIf = m_adViews[stream].elementAt(index);
								if (adViewIf.IsReady())
	    						{
									m_adViewIndexWanted[stream] = index;
	    							break;
	    						}
								index++;
							}
						}

						// Update
						mHandler.post(mUpdateViews);

						// Start Dead refreshers for every one in list
						for (int i = 0; i < m_adViews[stream].size(); i++)
						{
							AdViewIface adViewIf = m_adViews[stream].elementAt(i);
							if (adViewIf != null && !adViewIf.IsReady())
							{
								adViewIf.Refresh( /* bForce = */ true);
							}
						}
					}
				}
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent.getAction().equals(AdsHelpers.CUSTOM_INTENT))
		{
    		// REFRESH the AdView
    		//////////////////////////////////////////////////
			String type = intent.getStringExtra("type");
			Log.v(LOG_TAG, "onReceive type: " + type);

    		// A "type" matching no case is ignored.
    		if (type.equals("hide")) 
    		{
    			hide();
    		}
    		else if (type.equals("DISABLE_ADS")) 
    		{
    			m_bAdsEnabled = false;
    			hide();
    		}
    		else if (type.equals("switchStream"))
    		{
    			int stream = intent.getIntExtra("stream", 0);
    			switchStream(stream);
    		}
    		else if (type.equals("show"))
    		{    		
            	int x = intent.getIntExtra("xpos", 0);
            	int y = intent.getIntExtra("ypos", 0);    	
            	int w = intent.getIntExtra("width", kBannerWidth);
            	int h = intent.getIntExtra("height", kBannerHeight);    
    			show(x, y, w, h);
    		}
    		else if (type.equals("create")) 
    		{
            	// A count of 0 or a missing type array falls back to the default priority list;
            	// each create adds to the existing lists without clearing them.
            	int count = intent.getIntExtra("adcount", 0);
            	int[] types = intent.getIntArrayExtra("adtypes");
            	
            	if (count == 0 || types == null)
            	{
            		for (int i = 0; i < AdNetworks.DEFAULT_AD_PRIORITY_LIST.length; i++)
            		{
            			AddAdView(context, intent, AdNetworks.DEFAULT_AD_PRIORITY_LIST[i]);
            			Log.v(LOG_TAG, "Load Default AdType: " +  AdNetworks.DEFAULT_AD_PRIORITY_LIST[i]);
            		}
            	}
            	else
            	{
            		for (int n = 0; n < count; n++)
                	{
            			Log.v(LOG_TAG, "Load AdType: " + types[n]);
            			AddAdView(context, intent, types[n]);    			
                	}
            	}

        		// REFRESH all AdViews, put them into place
        		//////////////////////////////////////////////////
        		for (int stream=0; stream<STREAM_COUNT; ++stream)
        		{
            		for (int i = 0; i < m_adViews[stream].size(); i++) 
            		{ 
    	        		AdViewIface adViewIf = m_adViews[stream].elementAt(i); 
    	       			if (adViewIf != null)
    	        		{
    	       				if(adViewIf.GetView() != null)
    	       				{
    	                		adViewIf.GetView().setVisibility(View.VISIBLE);
    	        				adViewIf.Refresh( /* bForce = */ true);
    	       				}
    	        		}
            		}
        		}

            	// The ad logic is read after the views are refreshed, so callbacks arriving during
            	// those refreshes still see the previous value.
            	m_adLogic = intent.getIntExtra("adlogic", 0);
            	
            	Log.v(LOG_TAG, "Create: " + count + "," + m_adLogic);
			}
    		else if (type.equals("refresh"))
    		{
				Log.v(LOG_TAG, "Adview Banner: REFRESH!");
				for (int i = 0; i < m_adViews[m_currentStream].size(); i++) 
	    		{
					// Refresh is forced when nothing is shown or, with ad logic 0, for
					// higher-priority entries than the current one; the rest get a normal refresh.
					Boolean bForce = false;
					if (m_adViewIndex[m_currentStream] == INVALID_AD_ID ||
						(i < m_adViewIndex[m_currentStream] && m_adLogic == 0))
						bForce = true;
					
					AdViewIface adViewIf = m_adViews[m_currentStream].elementAt(i);
	    			if (adViewIf != null)
	    				adViewIf.Refresh(bForce);
	    		}
   			}	    			
		}
	}
	
	/**
	 * Returns the lowest ready index, the highest-priority view, since list order is creation
	 * order.
	 */
	int getBestAvailableAdIndex(int stream)
	{
		for (int i=0; i<m_adViews[stream].size(); ++i)
		{
			AdViewIface adViewIf = m_adViews[stream].elementAt(i);			
			if (adViewIf != null && adViewIf.IsReady())
    			return i;
		}
		
		return INVALID_AD_ID;
	}
	
	private void AddAdView(Context context, Intent intent, int adType)
	{
		for (int stream=0; stream<STREAM_COUNT; ++stream)
		{
			AdViewIface adView = null;

			switch (adType)
			{
				default: break;
				// Only AdMob creates a view; any other type adds nothing. Passing the current size
				// makes the view's id equal to its list position.
				case AdNetworks.kAdType_AdMob: adView = new AdViewAdMob(context, this, intent, m_adListener, m_adViews[stream].size(), stream); break;
			}

			if (adView != null) {
				m_adViews[stream].add(adView);
			}
		}
	}
	
	void switchStream(int stream)
	{
		// Out-of-range streams are ignored.
		if (stream >= 0 && stream < STREAM_COUNT)
			m_nextStream = stream;
	}

	private AbsoluteLayout.LayoutParams CreateLayoutParams(AdViewIface adView)
	{
		// The view argument is unused; position and size come from the last show call.
		return new AbsoluteLayout.LayoutParams(
				/* Width  */ m_w,
				/* Height */ m_h,
				/* X      */ m_x,
				/* Y      */ m_y);
	}

	void ShowAdView(AdViewIface adView)
	{
		m_layout.addView(adView.GetView(), CreateLayoutParams(adView));
	}

	void HideAdView(AdViewIface adView)
	{
		m_layout.removeView(adView.GetView());
	}

	void MoveAdViewIn(AdViewIface adView)
	{
		if (adView != null)
			adView.GetView().setLayoutParams(CreateLayoutParams(adView));
		else Log.w(LOG_TAG, "MoveAdViewIn: adView = null");
	}

	void MoveAdViewAway(AdViewIface adView)
	{
		if (adView != null)
		{
			// Keeps the view's own size but places it at the display's width and height, past the
			// visible area.
			AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
					/* Width  */ adView.GetWidth(),
					/* Height */ adView.GetHeight(),
					/* X      */ m_context.getResources().getDisplayMetrics().widthPixels,
					/* Y      */ m_context.getResources().getDisplayMetrics().heightPixels);
			adView.GetView().setLayoutParams(layoutParams);
		}
		else Log.w(LOG_TAG, "MoveAdViewIn: adView = null");
	}
	
	class LocalAnimationListener implements Animation.AnimationListener
	{
		private int m_stream;
		
		LocalAnimationListener(int stream)
		{
			m_stream = stream;
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			Log.v(LOG_TAG, "onAnimationEnd( m_isVisible = "
					+ m_isVisible + ", m_bRestartAfterHide = "+ m_bRestartAfterHide + ")");
	
			// Does nothing if showing is wanted again by the time the fade ends.
			if (m_isVisible == false)
			{
				AdViewIface adViewIf = getAdView(m_stream);
				if (adViewIf != null)
				{
					View adView = adViewIf.GetView();
					if (adView != null)
					{
						Log.v(LOG_TAG, "Refresh AdView)");							
						adViewIf.Refresh( /* bForce = */ true);
						
						// Besides the faded view, every not-ready view of higher priority than it
						// is refreshed.
						for (int i = 0; i < m_adViews[m_stream].size() && i < m_adViewIndex[m_stream]; i++) 
						{
							AdViewIface av = m_adViews[m_stream].elementAt(i);
							if (av != null && av.IsReady() == false)
			    			{
			    				av.Refresh( /* bForce = */ true);
			    			}				
						}
						
						// Hide is called only if a view was in view.
						if (m_isInView)
							adViewIf.Hide();
					}
					
					m_adViewIndex[m_stream] = INVALID_AD_ID; // No Current
					m_isInView = false;
				}
				
				// Other AdView is pending
				if (m_bRestartAfterHide)
				{
					m_adViewIndex[m_stream] = INVALID_AD_ID; // No Current
					m_isInView = false; // Not in view
					m_isVisible = true; // Visible
					// The best ready view of the next stream is scheduled; ChangeAdView will
					// switch to that stream when the runnable runs.
					m_adViewIndexWanted[m_nextStream] = getBestAvailableAdIndex(m_nextStream);
					mHandler.post(mUpdateViews);
				}
			}
		}
	
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	}
}
