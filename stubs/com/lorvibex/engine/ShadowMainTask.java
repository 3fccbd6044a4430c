// Stand-in for the Fuse engine's native core: MainTask's natives (see ShadowJni).
package com.lorvibex.engine;

import android.view.ViewParent;

import com.lorvibex.fuse.MainTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainTask.class)
public class ShadowMainTask {
	@Implementation
	protected static void FuseOnInit(Object context, Object task, Object sensor, Object utils,
			Object audio, Object egl) {
		ShadowJni.init(context, task, sensor, utils, audio, egl);
	}

	// The touchpad is taken as a pointer when asked
	@Implementation
	protected static boolean processTouchpadAsPointer(int instance, ViewParent viewParent, boolean touchpads) {
		return touchpads;
	}
}
