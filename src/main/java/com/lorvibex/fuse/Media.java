/*
 * Plays a video file over the activity's layout and controls it through broadcasts. play, stop,
 * pause and resume each build an intent tagged with this instance's random id and broadcast it.
 * onReceive, registered in the constructor, acts only on intents carrying that id, and on the
 * first delivery it creates the nested video view. A requested file that does not exist is first
 * filled from a bundled raw resource. Completion, stop, loss of window visibility or focus, a
 * touch and the back key all lead to the view being detached and a stopped event reported,
 * coordinated through the shared mIsVideoViewAttached flag.
 */
package com.lorvibex.fuse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import com.lorvibex.xfighters2012.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;

public class Media extends BroadcastReceiver
{
   static final String LOG_TAG = "FuseMedia";
   static final boolean mDebug = false;
   
   private Context mContext = null;
   private ViewGroup mViewGroup = null;
   
   private boolean mIsInitialized = false;
   private boolean mIsVideoViewAttached = false;
   private FuseVideoView mVideoView;
   
   private final static String INTENT_FILTER = "com.lorvibex.fuse.custom.intent.action.Media";
   
   /**
    * Stamped into every intent as "object"; onReceive ignores intents with another id, so several
    * Media instances sharing the same action do not run each other's commands.
    */
   private final String mObjectId = Long.toHexString(new SecureRandom().nextLong());
   
   /**
    * Copied from the task at construction and handed to the video view, whose onMeasure uses it to
    * decide which side becomes the width.
    */
   private int mRequestedOrientation = 0;
   
   public Media(Context context, MainTask task)
   { 		                         
	  // The context must be a Fuse, or this cast throws ClassCastException.
	  mViewGroup = ((Fuse)context).getLayout();
	  
	  mContext = context;	  
      context.registerReceiver(this, new IntentFilter(INTENT_FILTER));
      
      mRequestedOrientation = task.getRequestedOrientation();
   }
   
   public int play(String filename, int x, int y, int width, int height)
   {      	   
	   Intent intent = createIntent();
	   intent.putExtra("action", "play");
	   intent.putExtra("filename", filename);
	   intent.putExtra("x", x);
	   intent.putExtra("y", y);
	   intent.putExtra("width", width);
	   intent.putExtra("height", height);
	   mContext.sendBroadcast(intent);
	   
	   // Returns 1 at once; playback only happens later, when the broadcast is delivered, so the
	   // value reports nothing about success.
	   return 1;      
   }  
   
   public int stop()
   {      	      	      
	   Intent intent = createIntent();
	   intent.putExtra("action", "stop");
	   mContext.sendBroadcast(intent);
	   
	   return 1;      
   }
   
   public int pause()
   {      	      	      
	   Intent intent = createIntent();
	   intent.putExtra("action", "pause");
	   mContext.sendBroadcast(intent);
	   
	   return 1;      
   }
   
   public int resume()
   {      	      	      
	   Intent intent = createIntent();
	   intent.putExtra("action", "resume");
	   mContext.sendBroadcast(intent);
	   
	   return 1;      
   }
      
	@Override
	public void onReceive(Context context, Intent intent)
	{					
    	// The view is created on the first delivered broadcast, before the id check, so an intent
    	// for another object can trigger it too.
    	if (mIsInitialized == false)
		{
			mIsInitialized = true;
			mVideoView = new FuseVideoView(mContext, mRequestedOrientation);
			
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{
				@Override
				public void onCompletion(MediaPlayer mp) 
				{					
					// Natural completion only detaches and reports; unlike the stop action,
					// stopPlayback is not called.
					detachVideoView();
					fireOnStopped();
				}				
			});
		}				
		
    	String target = intent.getStringExtra("object");
    	
		if (mObjectId.equals(target))
		{
	    	String action = intent.getStringExtra("action");
	    	
	    	if (action.compareTo("play") == 0)
	    	{
	    		// A play while the view is attached is ignored, so the view is never added to the
	    		// layout twice.
	    		if (mIsVideoViewAttached == false)
	    		{    			    		
	    			int x = intent.getIntExtra("x", 0);			
	    			int y = intent.getIntExtra("y", 0);	    	
	    			// Defaults of 1 apply only when the extras are missing; play always sets them,
	    			// and a caller's 0 makes attachVideoView fill the parent.
	    			int width = intent.getIntExtra("width", 1);
	    			int height = intent.getIntExtra("height", 1);	    	
	    			
	    			String filename = intent.getStringExtra("filename");
	    			
	    			File f = new File(filename);
	    			
	    			// Extract the bundled intro video if the file is not there yet
	    			if (!f.exists()) 
					{
						try 
						{
							BufferedOutputStream bufEcrivain = new BufferedOutputStream(new FileOutputStream(f));
							BufferedInputStream VideoReader = new BufferedInputStream(mContext.getResources().openRawResource(R.raw.introvideo));						
		    				
		    				byte[] buff = new byte[32768];
		    				int len;
		    				
		    				while ( (len = VideoReader.read(buff)) > 0 ) 
		    				{
		    					bufEcrivain.write(buff, 0, len);
		    				}
		    				
		    				bufEcrivain.flush();
		    				bufEcrivain.close();
		    				VideoReader.close();
						}
						catch (Exception e) 
						{
							// drop a partial file, so that the next play extracts it again
							f.delete();
						}
					}
	    			
	    			// This runs even when extraction failed and the file was deleted.
	    			mVideoView.setVideoPath(filename);
	    			attachVideoView(x, y, width, height);
	    			mVideoView.start();
	    			
	    			mIsVideoViewAttached = true;
	    			
	    			fireOnStarted();
	    		}
	    	}	    			
	    	else if (action.compareTo("stop") == 0 && mIsVideoViewAttached)
	    	{
	    		mVideoView.stopPlayback(); 
    			detachVideoView();
    			fireOnStopped();	    			
	    	}
	    	else if (action.compareTo("pause") == 0)
	    	{
	    		// Pause and resume act whether or not the view is attached.
	    		mVideoView.pause();
	    	}
	    	else if (action.compareTo("resume") == 0)
	    	{
	    		mVideoView.start();
	    	}
	    	else if (action.compareTo("detachVideoView") == 0)
	    	{
	    		// Sent by the view's own visibility and focus handlers, which have already stopped
	    		// playback and reported, so only the removal is left.
	    		detachVideoView();
	    	}
		}
	}	
	
	private void attachVideoView(int x, int y, int width, int height)
	{
		// Example: play(f, 10, 20, 0, 300) has width 0, so the view fills the parent at 0,0 and
		// the given 10, 20 and 300 are unused.
		if (width != 0 && height != 0)
		{
			mViewGroup.addView(mVideoView, new AbsoluteLayout.LayoutParams(width, height, x, y));
		}
		else
		{
			mViewGroup.addView(mVideoView, new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
		}
		
		// VideoView is a SurfaceView; this places its surface above the window, so it is drawn
		// over the other views in the layout.
		mVideoView.setZOrderOnTop(true);					
	}
	
	private void detachVideoView()
	{
		mIsVideoViewAttached = false;
		mViewGroup.removeView(mVideoView);
	}
	
	private void fireOnStarted()
	{
	}
	
	private void fireOnStopped()
	{
		Jni.OnEvent(Jni.Event_Media, Jni.Media_Stopped, 0, 0, 0);
	}
	
	private Intent createIntent()
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_FILTER);
		// Restricting the package limits delivery to receivers in this app.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("object", mObjectId);
		
		return intent;
	}
   	
	/*
	 * An extension to android's videoview
	 */
	private class FuseVideoView extends VideoView
	{
		private int mRequestedOrientation = 0;
		
		FuseVideoView(Context context, int orientation)
		{
			super(context);
			
			mRequestedOrientation = orientation;
		}			
				
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			// The raw measure-spec ints, mode bits included, are compared: the smaller becomes the
			// width and the larger the height, a portrait shape.
			int width = Math.min(widthMeasureSpec, heightMeasureSpec);			
			int height = Math.max(widthMeasureSpec, heightMeasureSpec);
					
			// Anything other than a portrait orientation gets the larger side as width
			if (mRequestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT &&
				mRequestedOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT &&
				mRequestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)		
			{
				// Example: with specs A < B and a landscape request, width becomes B and height A.
				int tmp = width;
				width = height;
				height = tmp;
			}
									
			super.onMeasure(width, height);
						
			// getDefaultSize with a size of 0 returns the spec's size for AT_MOST and EXACTLY and
			// 0 for UNSPECIFIED, replacing what super.onMeasure set.
			int final_width = getDefaultSize(0, width);
			int final_height = getDefaultSize(0, height);
									
			setMeasuredDimension(final_width, final_height);  
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility)
		{
			super.onWindowVisibilityChanged(visibility);
			
			if (mIsVideoViewAttached == true)
			{
				if (visibility != VISIBLE)
				{
					// The check that the view is still a child of the layout keeps a view that was
					// already removed from stopping and reporting a second time.
					if (mViewGroup.indexOfChild(mVideoView) != -1)
					{
						super.stopPlayback();
						mIsVideoViewAttached = false;
						fireOnStopped();
						
						// Removal is left to onReceive through a broadcast instead of being done
						// inside this callback.
						Intent intent = createIntent();
						intent.putExtra("action", "detachVideoView");
						mContext.sendBroadcast(intent);
					}
				}
			}
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			super.onConfigurationChanged(newConfig);
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus)
		{
			super.onWindowFocusChanged(hasWindowFocus);
			
			if (mIsVideoViewAttached == true)
			{
				// Losing window focus is handled the same way as losing visibility.
				if (hasWindowFocus != true)
				{
					if (mViewGroup.indexOfChild(mVideoView) != -1)
					{
						super.stopPlayback();
						mIsVideoViewAttached = false;
						fireOnStopped();
						
						Intent intent = createIntent();
						intent.putExtra("action", "detachVideoView");
						mContext.sendBroadcast(intent);
					}
				}
			}			
		}
				
		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			super.onTouchEvent(event);        	
        	
			// Every touch event (down, move, up) sends a stop; only the first acts, because stop
			// is ignored once the view is detached.
			stop();
        
        	return true;
        }
		
		@Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
		{     	        	
        	if(keyCode == KeyEvent.KEYCODE_BACK)
			{			
        		stop();
			}
        	
        	// Every key is consumed, but only back requests a stop.
        	return true;
        }	
	}
}
