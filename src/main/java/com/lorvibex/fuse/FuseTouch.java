/*
 * Turns Android touch events into native input events sent through Jni.OnEvent. getInstance picks
 * one nested implementation by API level, and each implementation is a lazily created singleton
 * held in its own Holder class. Each implementation multiplies coordinates by the factors given to
 * setScale. It packs the action code into the low byte of the last argument and a pointer number
 * into bits 16 and up. getKeypadChange reports a visibility change of the keyboard or navigation
 * as 0 for no change, 1 for hidden and 2 for shown.
 */
package com.lorvibex.fuse;

import android.content.res.Configuration;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

abstract class FuseTouch {
    
	static final boolean mDebug=false;
	static final int PJOYSTICK_STICK    = 1;
    static final int PEVENT_JOYSTICK    = 41;
	   
	
	/**
	 * Single-pointer handling: reads only the primary coordinates and takes the pointer bits
	 * straight from the action word.
	 */
	private static class PreEclair extends FuseTouch { 
		
		/**
		 * The instance is built only when getInstance first reads sInstance, so subclasses for
		 * other API levels are never constructed.
		 */
		private static class Holder {
            private static final PreEclair sInstance = new PreEclair();
        }
		
		private PreEclair() {
			super();			
		}

		private float  m_fScreenXScale   = 1.0f;
		private float  m_fScreenYScale   = 1.0f;		
		public void setScale( float xscale, float yscale ) {
			m_fScreenXScale = xscale;
			m_fScreenYScale = yscale;
		}
		public boolean onTouchEvent(MotionEvent event ) {
			int id		= event.getAction();
			int x       = (int)(event.getX()*m_fScreenXScale);
			int y       = (int)(event.getY()*m_fScreenYScale);
	        // Shifting by 0 leaves id unchanged, so action is just the low byte. The packed
	        // argument moves bits 8 to 15 of getAction into bits 16 to 23. For example, 0x0105
	        // gives action 5 and sends 0x010005.
	        int action 	= (id  >> 0) & 0xff;
	        //TODO: Check if call fps changes for pre cupcake
	        Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, x, y, (action & 0xff) | (((0xff00 & id) << 8)));		       
			return true;
		}

		/**
		 * Returns 0 when hardKeyboardHidden is unchanged, 2 when the keyboard is now not hidden,
		 * and 1 otherwise.
		 */
		@Override
		public int getKeypadChange(Configuration newConfig,	Configuration oldConfig) {
			int ret=0;
			if (newConfig.hardKeyboardHidden != oldConfig.hardKeyboardHidden) {
				//TODO: check on this for pre cupcake
				if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
					ret=2;
				else
					ret=1;
			}
			return ret;
		}
	}
	 
	 /**
	  * Multi-touch handling that reports each pointer by its pointer id instead of its index.
	  */
	 private static class EclairAndBeyond extends FuseTouch { 
			
		private static class Holder {
            private static final EclairAndBeyond sInstance = new EclairAndBeyond();
        }
		
		private EclairAndBeyond() {
			super();			
		}

		private float  m_fScreenXScale   = 1.0f;
		private float  m_fScreenYScale   = 1.0f;	
		
		@Override
		public void setScale(float xscale, float yscale) {
			m_fScreenXScale = xscale;
			m_fScreenYScale = yscale;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x,y,id,fid;
			int action = event.getAction();
			int count=1;
			
			// Codes below ACTION_POINTER_DOWN (DOWN, UP, MOVE, CANCEL, OUTSIDE) carry no pointer
			// index bits. Only MOVE loops over every pointer; the others report pointer index 0
			// alone.
			if (action < MotionEvent.ACTION_POINTER_DOWN) {
				if(action==MotionEvent.ACTION_MOVE) {
					count=event.getPointerCount();
				}
				for(int i=0;i<count;i++) {
					action 	= event.getAction();
					id = event.getPointerId(i);
					fid = event.findPointerIndex(id); 
					x		= (int)(event.getX(fid)*m_fScreenXScale);
					y		= (int)(event.getY(fid)*m_fScreenYScale);				
					// One is added to the id so pointer id 0 still gives a non-zero field. For
					// example, a MOVE for id 0 sends 2 | 1<<16 = 0x10002.
					Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, x, y, (action & 0xff) | ((id+1) << 16));
				}
			}
			else
			{
				// action>>8 takes the pointer index from the action word, so 0x0106 gives index 1.
				// If findPointerIndex returns a negative value, the id itself is used as the
				// index.
				id  = event.getPointerId(action>>8);
				fid = event.findPointerIndex(id);
				if(fid<0)
					fid = id;
				x		= (int)(event.getX(fid)*m_fScreenXScale);
				y		= (int)(event.getY(fid)*m_fScreenYScale);
				   
				Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, x, y, (action & 0xff) | ((id+1) << 16));
			}
			return true;
		}

		/**
		 * Navigation visibility is checked only when hardKeyboardHidden is unchanged, so a
		 * keyboard change takes precedence. Return values follow the same 0/1/2 rule.
		 */
		@Override
		public int getKeypadChange(Configuration newConfig,	Configuration oldConfig) {
			int ret=0;
			if (newConfig.hardKeyboardHidden != oldConfig.hardKeyboardHidden) {
				//TODO: check on this for pre cupcake
				if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
					ret=2;
				else
					ret=1;
			}
			else if (newConfig.navigationHidden != oldConfig.navigationHidden) {
				if (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO)
					ret=2;
				else
					ret=1;
			}		
			return ret;
		}
	}
	 
	 /**
	  * Adds touchpad input to the multi-touch handling, mapping the pad to a stick position
	  * instead of screen coordinates.
	  */
	 private static class Gingerbread extends FuseTouch {
			
		private static class Holder {
            private static final Gingerbread sInstance = new Gingerbread();
        }
		
		private Gingerbread() {
			super();			
		}
		static final boolean mDebug=false;
		private float  m_fScreenXScale   = 1.0f;
		private float  m_fScreenYScale   = 1.0f;	
		
		@Override
		public void setScale(float xscale, float yscale) {
			m_fScreenXScale = xscale;
			m_fScreenYScale = yscale;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x;
			int y;
			int id;
			int fid;
			int action = event.getAction();
			final int InputSource = event.getSource();

			// Touchpad coordinates skip the screen scale. They are mapped into -65536..65536 per
			// axis, and sub picks the left half (0) or the right half (1).
			if (InputSource == InputDevice.SOURCE_TOUCHPAD) {

				final int width = 644;
				final int height = 240;

				int sub = 0;
				final int x1 = (int) event.getX();
				final int y1 = (int) event.getY();

				x = x1;
				y = y1;
				// Trace for x1=100, y1=60: basex is 128 and basey is 120. That gives x =
				// -28*65536/128 = -14336 and y = 60*65536/120 = 32768. For x1=400 the right half
				// applies, so basex is 516 and x becomes -59392.
				int basex = width / 5;
				int basey = height / 2;
				if (x1 > width / 2) {
					sub = 1;
					basex = width - 128;
				}
				final int 	RANGE = 128;

				x -= basex;
				y = basey - y;

				x = (x * 65536 / RANGE);
				y = (y * 65536 / basey);

				if (x > 65536)
					x = 65536;
				if (x < -65536)
					x = -65536;
				if (y > 65536)
					y = 65536;
				if (y < -65536)
					y = -65536;

				// Lifting the finger always reports the centre (0,0), whatever the last position
				// was.
				if (action == MotionEvent.ACTION_UP) {
					x = 0;
					y = 0;
				}
				Jni.OnEvent(Jni.Event_Input, Jni.InputType_TouchPad, x, y, sub);
				return true;
			}

			// multi touch events
			final int count = event.getPointerCount();

			// Only a MOVE with several pointers reports each one. A single-pointer MOVE and all
			// other actions take the index from action>>8, which is 0 for plain actions.
			if (action == MotionEvent.ACTION_MOVE && count > 1) {
				for (int i = 0; i < count; i++) {
					id = event.getPointerId(i);
					fid = event.findPointerIndex(id);

					x = (int) (event.getX(fid) * m_fScreenXScale);
					y = (int) (event.getY(fid) * m_fScreenYScale);
					Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, x, y, (action & 0xff) | ((id + 1) << 16));

				}
			} else {

				id = event.getPointerId(action >> 8);
				fid = event.findPointerIndex(id);
				if (fid < 0)
					fid = id;

				x = (int) (event.getX(fid) * m_fScreenXScale);
				y = (int) (event.getY(fid) * m_fScreenYScale);
				Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, x, y, (action & 0xff) | ((id + 1) << 16));
			}
			return true;
		}

		@Override
		public int getKeypadChange(Configuration newConfig,	Configuration oldConfig) {

			int ret=0;
			if (newConfig.hardKeyboardHidden != oldConfig.hardKeyboardHidden) {
				//TODO: check on this for pre cupcake
				if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
					ret=2;
				else
					ret=1;
			}
			else if (newConfig.navigationHidden != oldConfig.navigationHidden) {
				if (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO)
					ret=2;
				else
					ret=1;
			}		
			
			return ret;
		}
	 }

	/**
	 * Chooses by API level (ECLAIR is 5, GINGERBREAD is 9). It first sends a zero-coordinate touch
	 * event whose last argument is 0 before Eclair and 1<<16 otherwise.
	 */
	public static FuseTouch getInstance() {
		 FuseTouch touch=null;
		 
		 int ver = Integer.valueOf(Build.VERSION.SDK);
		 if(ver<Build.VERSION_CODES.ECLAIR) {
			 Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, 0, 0, 0);
			 touch = PreEclair.Holder.sInstance;
		 }
		 else if(ver<Build.VERSION_CODES.GINGERBREAD){
			 Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, 0, 0, (1<<16));
			 touch = EclairAndBeyond.Holder.sInstance;
		 }
		 else
		 {
			 Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, 0, 0, (1<<16));
			 touch = Gingerbread.Holder.sInstance;			 
		 }	     
	 
	     return touch;
	}

	public abstract boolean onTouchEvent(MotionEvent event);
	
	public abstract void setScale(float xscale, float yscale);

	public abstract int getKeypadChange(Configuration newConfig,		Configuration oldConfig);

}
