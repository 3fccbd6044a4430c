/*
 * Initializes the default EGL display, picks one config and creates a context on it; end()
 * unbinds, destroys and terminates these in reverse order and marks both fields empty.
 */
package com.lorvibex.fuse;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.view.SurfaceHolder;

// The EGL state of the render surface, used by the native core
public class FuseEgl {
	static final String LOG_TAG = "FuseEgl";
	static final boolean mDebug = false;

	EGLDisplay mDisplay;
	EGLContext mContext;

	public FuseEgl(SurfaceHolder holder) {
		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// The major version goes to version[0] and the minor to version[1].
		EGL14.eglInitialize(mDisplay, version, 0, version, 1);

		// RGB 5-6-5 colour and a 16-bit depth buffer, which EGL treats as minimum sizes when
		// matching configs.
		int[] attribs = { EGL14.EGL_RED_SIZE, 5, EGL14.EGL_GREEN_SIZE, 6, EGL14.EGL_BLUE_SIZE, 5,
				EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// Asks for at most one config, so configs[0] is the first match in EGL's sort order.
		EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0);
		mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
				new int[] { EGL14.EGL_NONE }, 0);
	}

	// Release the EGL state, the game has ended
	public void end() {
		// After a first end() the display is EGL_NO_DISPLAY, so a second call does nothing.
		if (mDisplay == EGL14.EGL_NO_DISPLAY)
			return;
		// Unbinding first lets eglDestroyContext free the context at once rather than when it
		// stops being current.
		EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroyContext(mDisplay, mContext);
		EGL14.eglTerminate(mDisplay);
		mContext = EGL14.EGL_NO_CONTEXT;
		mDisplay = EGL14.EGL_NO_DISPLAY;
	}
}
