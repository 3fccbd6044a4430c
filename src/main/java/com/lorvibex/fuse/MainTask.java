/*
 * Hosts the native game core on an Android SurfaceView driven by its own render thread. The
 * constructor creates RenderSurface, whose init builds and starts RenderThread; the thread's
 * constructor makes the FuseEgl object, so mEgl is already set when FuseOnInit passes the helpers
 * to native code. Surface callbacks write size and surface state under the mContext monitor and
 * notify the waiting thread. That thread calls Jni.OnCreate once, then sends Update events until
 * the core returns 0 or exit is requested.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainTask
{
	static final String LOG_TAG = "FuseMainTask";
	static final boolean mDebug = false;
	
	// Events
	static final int PEVENT_DEVICE = 45; 
	static final int PEVENT_SCREENSIZE = 1;
	static final int PEVENT_DEVICE_KEYBOARD_VISIBLE = 0;
	
	// OpenGL ES or Threads
	static final Semaphore sEglSemaphore = new Semaphore(1);
	/**
	 * Held around each native Update call and around the resize in surfaceChanged, so a resize
	 * never interleaves with an Update.
	 */
	static final Lock mLock = new ReentrantLock();

	// Device and display settings
	int mOSVersion = 0;
	/**
	 * Set by setDispParams; when the fixed width differs from the surface width, displayLockCanvas
	 * rejects canvases whose clip does not span the full width.
	 */
	int mFixedWidth = 0;
	int mFixedHeight = 0;
	
	// Status variables
	boolean mHasSurface = false;
	/**
	 * mHasFocus and mIsPaused gate each other: onResume resumes the thread only with focus, and
	 * gaining focus resumes it only when not paused, so whichever of the two arrives last wakes
	 * it.
	 */
	boolean mHasFocus = false;
	boolean mIsPaused = false;
	/**
	 * Set by the render thread just before Jni.OnCreate; once it is true, waiting also polls the
	 * core with Update events.
	 */
	boolean mInit = false;
	
	/**
	 * Measured view size rounded down to even in onMeasure; mWidth and mHeight are the surface
	 * size from surfaceChanged, and their ratio is the touch scale.
	 */
	int mRealWidth;
	int mRealHeight;
	int mWidth;
	int mHeight;	
	float mfScreenX;
	float mfScreenY;
	/**
	 * Set in surfaceChanged and read and cleared by the render thread under the mContext monitor.
	 */
	boolean mSizeChanged;

	// Framework
	Activity mContext;
	String mAppPath;
	
	RenderSurface mRenderSurface = null;
	RenderThread mThread = null;
	Configuration mConfig;
	
	// IO
	FuseTouch mTouch = FuseTouch.getInstance();

	// Display
	SurfaceHolder mSurfaceHolder;
	
	// Comunication
	private FuseSensor mSensor = null;
	private FuseUtils mUtils = null;
	private FuseAudio mAudio = null;
	private FuseEgl mEgl = null;
	private Media mMedia = null;
	
	int mInstance = 0;


	// Constructor. Called from main framework, creates the render surface and its thread
	public MainTask(Activity context, String apppath, Configuration config) {
		mContext = context;
		mAppPath = apppath;
		// Copies the configuration, so later updateFrom calls change only this copy, which
		// onConfigurationChanged compares against.
		mConfig = new Configuration(config);
		context.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Build.VERSION.SDK is the API level as a string; it is parsed here for the HONEYCOMB_MR2
		// check in onTouchEvent.
		mOSVersion = Integer.valueOf(Build.VERSION.SDK);
		
		mRenderSurface = new RenderSurface();
		mSensor = new FuseSensor(mContext);
		mUtils = new FuseUtils (mContext);
		mAudio = new FuseAudio (mContext);
		
		FuseOnInit(mContext, this, mSensor, mUtils, mAudio, mEgl);
	}

	public int getRequestedOrientation() {
		return mContext.getRequestedOrientation();
	}

	//-------------------------------------------------------------------------------
	// Methods called from main thread or JNI
	//-------------------------------------------------------------------------------
	public void SetMedia(Media media) {
		mMedia = media;
	}

	private void SendEvent() {

	}

	// Display parameters
	public void setDispParams(int w, int h) {
		mFixedHeight = h;
		mFixedWidth = w;
		
		final Message msg = new Message();
		msg.what = 0;
				
		mHandler.sendMessage(msg);
	}

	public void setFormat(PixelFormat format) {

	}

	// Retrieve current SurfaceView
	public SurfaceView GetView() {
		return mRenderSurface;
	}

	// Try to cleanly pause the thread
	public void onPause(boolean display) {
		// mIsPaused is set before pausing the thread, so a later focus gain in
		// onWindowFocusChanged does not resume it.
		if (mSensor != null) mSensor.onPause();
		
		if (mThread != null) {
			mIsPaused = true;			
			mThread.onPause(display);
		}
	}

	// Resume thread
	public void onResume() {
		if (mSensor != null) mSensor.onResume();
		
		if (mThread != null) {
			mIsPaused = false;

			// Without window focus, the resume waits for onWindowFocusChanged to fire once focus
			// returns.
			if (mHasFocus)
			{
				mThread.onResume(true);
			}
		}
	}
	
	// Leave the thread, dont care about current state
	// Called only from OnDestroy
	public void onLeave()
	{
		Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Exit, 0, 0, 0);
		Jni.OnDestroy();
	}

	
	// Listen for changes, keyboard open, orientation.
	public void onConfigurationChanged(Configuration newConfig) {
		
		// A result of HARDKEYBOARDHIDDEN_NO sends p1 0, any other non-zero change sends p1 1, and
		// 0 sends nothing. mConfig is updated afterwards, so the next call compares against this
		// configuration.
		int change = mTouch.getKeypadChange(newConfig, mConfig);
		if (change == Configuration.HARDKEYBOARDHIDDEN_NO) {
			Jni.OnEvent(Jni.Event_Input, Jni.InputType_DeviceKeyboard, 0, 0, 0);
		}
		else if (change != 0) {
			Jni.OnEvent(Jni.Event_Input, Jni.InputType_DeviceKeyboard, 1, 0, 0);
		}		
		
		mConfig.updateFrom(newConfig);

	}

	// Send key event to native core
	public int sendKeyEvent(int keycode, boolean status) {
		// p3 is 1 for a press and 0 for a release, the same layout the surface key handlers use.
		return Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key, keycode, 0, status ? 1 : 0);
	}
	
	// Canvas based displays
	private Canvas mCanvas = null;
	private Bitmap mBitmap = null;
	
	// Lock the current
	public Canvas displayLockCanvas()
	{
		// lockCanvas can return null. When a fixed width differs from the surface width, a canvas
		// whose clip right edge is not the surface width is posted straight back and null is
		// returned, so the caller has nothing to draw into or unlock.
		mCanvas = mSurfaceHolder.lockCanvas();
		
		if (mCanvas != null) {
	        if (mFixedWidth != mWidth) {
	                Rect dirty = mCanvas.getClipBounds();
	                if (dirty.right != mWidth) {
	                        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
	                        return null;
	                }
	        }
		}
		
		return mCanvas;
	}
	
	public void displayUnlockCanvas()
	{
		// Posts the canvas from the last displayLockCanvas call, so it belongs only after that
		// call returned non-null.
		mSurfaceHolder.unlockCanvasAndPost(mCanvas);
	}

	//-------------------------------------------------------------------------------
	// Messages between threads
	//-------------------------------------------------------------------------------
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch( msg.what )
			{
				
			}
		}
	};

	private static native void FuseOnInit(Object context, Object task, Object sensor, Object utils, 
			Object audio, Object egl);

	private static native boolean processTouchpadAsPointer(int instance,
			ViewParent viewParent, boolean touchpads);

	//-------------------------------------------------------------------------------
	// Main thread
	//-------------------------------------------------------------------------------
	class RenderThread extends Thread {
		static final String LOG_TAG = "FuseThread";
		static final boolean mDebug = false;

		/**
		 * True until the thread has run its start block. onPause sets it to its display argument,
		 * and a processed pause sets it true again, so the next pass through guardedRun repeats
		 * the start block.
		 */
		public boolean needStart = true;
		boolean mPaused = false;
		/**
		 * Set by a full resume and cleared by the start block, which sends Focus with p1 1 only
		 * when it is set.
		 */
		boolean mResume = false;
		boolean mFinishRequested = false;
		
		/**
		 * Display and input pauses are tracked apart; onResume clears one of them and wakes the
		 * thread only when both are clear.
		 */
		boolean mPausedInput = false;
		boolean mPausedDisplay = false;

		public RenderThread(Context context) {
			// Runs on the constructing thread before start, using the holder that
			// RenderSurface.init already stored.
			mEgl = new FuseEgl(mSurfaceHolder);			
		}

		public void onPause(boolean display) {
			// Before the first start block has run, only the flag is recorded and the thread is
			// not marked paused.
			if (display) mPausedDisplay = true; else mPausedInput = true;
			
			if (!needStart)
			{
				synchronized (mContext) {
					needStart = display;
					mPaused = true;
				}
			}
		}

		public void onResume(boolean display) {
			synchronized (mContext) {
				if (display) mPausedDisplay = false; else mPausedInput = false;
								
				if (!mPausedInput && !mPausedDisplay) {
					mContext.notify();
					mPaused = false;
					mResume = true;
				}
			}
		}

		private boolean needToWait() {
			// Waits while paused, without a surface, or with a zero or negative size, but an exit
			// request overrides all of these.
			return (!mFinishRequested)
					&& (mPaused || !mHasSurface || mWidth <= 0 || mHeight <= 0);
		}

		public void run() {
			try {
				sEglSemaphore.acquire();
				guardedRun();
			} catch (InterruptedException e) {
				// fall thru and exit normally

			} finally {
				sEglSemaphore.release();
			}
		}

		public void guardedRun() throws InterruptedException {
			while (!mFinishRequested) {
				/*
				 * Update the asynchronous state (window size)
				 */
				int w;
				int h;
				boolean changed;

				synchronized (mContext) {
					// Wake up to get a signal
					if (mPaused) {
						// A pending pause is reported before waiting, with p2 carrying needStart
						// as onPause set it; needStart is then forced true so the start block runs
						// again after the resume.
						Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Focus, 0, (needStart?1:0),
								0);
						needStart = true;
					}						

					while (needToWait()) {
						// Once the core exists, waiting still drives it: each pass sends an Update
						// and waits up to 500 ms, and a 0 result ends the thread. Before creation,
						// the thread waits until it is notified.
						if (mInit) {
							int running = Jni.OnEvent(Jni.Event_Application,
									Jni.ApplicationType_Update, 0, 0, 0);

							if (running == 0) {
								mFinishRequested = true; // we have finished
							} else {
								mContext.wait(500);
							}
						} else {
							mContext.wait(0);
						}
					}

					if (mFinishRequested)
						break;

					h = mHeight;
					w = mWidth;
					changed = mSizeChanged;
					mSizeChanged = false;
				}

				if (needStart) {
					needStart = false;
					changed = false;

					// The first start block creates the core from the app path and the files
					// directory with a trailing slash. A 0 from OnCreate ends EGL and finishes the
					// activity; otherwise the initial hardware keyboard state is sent, with 1 when
					// the keyboard is not hidden.
					if (!mInit) {
						mInit = true;

						File path = mContext.getFilesDir();
						int init = Jni.OnCreate(mAppPath, path.getAbsolutePath() + "/");

						if (init == 0) {
							Log.e(LOG_TAG, "FuseOnCreate failed, aborting");
							mEgl.end();
							mContext.finish();						
						}
						else {
							Jni.OnEvent(Jni.Event_Input, Jni.InputType_DeviceKeyboard, 
									(mConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)?1:0,
									0,0);
						}
					} else {
						// Later start blocks, reached after a pause, send Focus with p1 1 only
						// when a full resume happened.
						if (mResume) {
							Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Focus, 1, (needStart?1:0), 0);		
						}
					}

					mResume = false;
				}
				/*
				 * Skip the update while the window has no size
				 */

				if (w <= 0 || h <= 0) {
					continue;
				}
				
				// The lock is released on both the stop path and the continue path, and a 0 result
				// from Update leaves the loop.
				mLock.lock();				
				
				{
					int running = Jni.OnEvent(Jni.Event_Application,
							Jni.ApplicationType_Update, 0, 0, 0);
					if (running == 0)
					{
						mLock.unlock();
						break;
					}
				}
				
				mLock.unlock();
			}

			// Reached on a 0 from Update or on an exit request; mFinishRequested is set so a later
			// requestExitAndWait skips its notify and join.
			mEgl.end();
			mContext.finish();
			mFinishRequested = true; // we have finished
		}

		public void requestExitAndWait() {
			// don't call this from RenderThread thread or it is a guaranteed
			// deadlock!
			if (!mFinishRequested) {
				synchronized (mContext) {
					mFinishRequested = true;
					mContext.notify();
				}
				try {
					join();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	//-------------------------------------------------------------------------------
	// Private objects
	//-------------------------------------------------------------------------------

	// The RenderSurface
	public class RenderSurface extends SurfaceView implements
			SurfaceHolder.Callback {
		int m_isZeus = -1;

		public RenderSurface() {
			super(MainTask.this.mContext);

			init();
		}

		private void init() {
			mSurfaceHolder = this.getHolder();
			mSurfaceHolder.addCallback(this);
			mSurfaceHolder.setType (SurfaceHolder.SURFACE_TYPE_GPU);
			
			m_isZeus = Build.MODEL.indexOf("", 0);
		
			this.setFocusableInTouchMode(true);
			
			mThread = new RenderThread(mContext);
			// The thread starts before any surface exists and waits in needToWait until
			// surfaceCreated and surfaceChanged supply one.
			mThread.start();
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			synchronized (mContext) {
				// mLock is taken inside the monitor so the resize cannot interleave with an
				// Update, and notify comes after unlocking to wake a waiting thread. Scale
				// example: a 1280-wide surface over a 640-wide measured view gives mfScreenX 2.0.
				mLock.lock();
				mWidth = width;
				mHeight = height;
				
				mfScreenX = (float)mWidth / mRealWidth;
				mfScreenY = (float)mHeight / mRealHeight;
				mTouch.setScale(mfScreenX, mfScreenY);			
								
				mSizeChanged = true;
				
				Jni.OnEvent(Jni.Event_Display, Jni.DisplayType_ReSize, mWidth, mHeight, 0);

				mLock.unlock();
				
				mContext.notify();
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// There is no notify here; the waiting thread is woken by the surfaceChanged call that
			// follows.
			mHasSurface = true;
			
			Window window = MainTask.this.mContext.getWindow();
			View rootView = window.getDecorView().getRootView();
			
			if (rootView != null)
	        {
	            ViewParent parent = rootView.getParent();
	            if (parent != null)
	            {
	                // let the native side treat the touchpad as a pointer
	                processTouchpadAsPointer(mInstance, parent, true);
	            }
	        }
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		
			// Clears the flag without a notify, so the render thread stops at its next needToWait
			// check.
			mHasSurface = false;
		}
		

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			
			// Blocks this thread until the render thread ends, then exits the process.
			mThread.requestExitAndWait();
			System.exit(0);			
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			
			int _heightMeasureSpec= heightMeasureSpec;
			int _widthMeasureSpec = widthMeasureSpec;
			
			// Orders the two measure specs so the larger goes to width in any non-portrait
			// orientation and to height in the three portrait ones.
			int iLow = Math.min(_widthMeasureSpec, _heightMeasureSpec);
			int iHigh = Math.max(_widthMeasureSpec, _heightMeasureSpec);
			
			if( MainTask.this.mContext.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					&& MainTask.this.mContext.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					&& MainTask.this.mContext.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
			{
				_widthMeasureSpec = iHigh;
				_heightMeasureSpec = iLow; 
			}
			else
			{
				_widthMeasureSpec = iLow;
				_heightMeasureSpec = iHigh; 
			}
								
			super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
			
			// Clearing the low bit rounds each size down to even, e.g. 721 becomes 720.
			mRealWidth = getMeasuredWidth() & 0xfffffffe;
			mRealHeight = getMeasuredHeight() & 0xfffffffe;

			setMeasuredDimension(mRealWidth, mRealHeight);
		}

		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			mHasFocus = hasWindowFocus;
			
			super.onWindowFocusChanged(hasWindowFocus);
			
			if (!hasWindowFocus)
			{				
				mThread.onPause(true); // ensure we are paused
			}
			else
			{
				if (!mIsPaused)
				{
					mThread.onResume(true);
				}
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			int keyValue = keyCode;
			
			// A key with KEYCODE_UNKNOWN is sent as its hardware scan code instead.
			if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
				keyValue = event.getScanCode();
			}
			else {
				if (m_isZeus != -1 && keyCode == KeyEvent.KEYCODE_BACK) {
					keyValue = event.getScanCode();
					
					// keep scan code 305, report any other as back
					keyValue = (keyValue == 305) ? 305 : KeyEvent.KEYCODE_BACK;	
				}
			}

			Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key, keyValue, 0, 1);
			
			// Only volume keys are passed on to the default handling; every other key is reported
			// as consumed.
			boolean forward = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
			return forward?super.onKeyDown(keyCode, event):true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			
			int keyValue = keyCode;

			if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
				keyValue = event.getScanCode();
			}		
			else {
				if (m_isZeus != -1 && keyCode == KeyEvent.KEYCODE_BACK) {
					keyValue = event.getScanCode();
					
					// keep scan code 305, report any other as back
					keyValue = (keyValue == 305) ? 305 : KeyEvent.KEYCODE_BACK;	
				}
			}
			
			Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key, keyValue, 0, 0);
			
			boolean forward = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
			return forward?super.onKeyUp(keyCode, event):true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			// HONEYCOMB_MR2 is API 13, so this branch runs from API 14, where getButtonState
			// exists. The state is a bitmask, so only a press of the tertiary button alone
			// matches. It is sent as a key using the button value as its code, marked pressed on
			// ACTION_DOWN and released on any other action.
			if(mOSVersion > Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				int button = event.getButtonState();
							
				if(MotionEvent.BUTTON_TERTIARY == button)
				{										
					int action = event.getAction() & MotionEvent.ACTION_MASK;
					
					Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key, button, 0, (action == MotionEvent.ACTION_DOWN)?1:0 );
					return true;
				}
			}
			
			// Other touches go to FuseTouch, which received its scale from surfaceChanged.
			mTouch.onTouchEvent(event);
			
			try {
				Thread.sleep(35);
			} catch (InterruptedException e) {
				// Ignore
			}

			return true;
		}
		
		@Override
		public boolean onTrackballEvent(MotionEvent event) {
			// Scales trackball motion to 16.16 fixed point, e.g. 0.5 becomes 32768; returning
			// false leaves the event unconsumed.
			int x = (int)(event.getX() * 65536);
			int y = (int)(event.getY() * 65536);
			
			Jni.OnEvent(Jni.Event_Input, Jni.InputType_TrackBall, x, y, 0);
			
			return false;
		}
	}
}
