/*
 * Checks the game's Android side against the calls ShadowJni records at the engine entry points.
 * These cover start and end of the game, pause and resume, keys, touches, the trackball, the
 * keyboard, audio, telemetry and the sign-in result. Each test starts from the Fuse that GameHost
 * launched and compares the recorded OnEvent strings with values worked out from the Android input
 * it feeds in.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.facebook.android.Facebook;
import com.lorvibex.engine.ShadowJni;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Rule
	public final GameHost host = new GameHost();

	@Test
	public void theGameRunsFromOnCreateUntilTheEngineStopsIt() {
		List<String> events = ShadowJni.events();
		// Index 0 is not checked. Then come the surface size from surfaceChanged (640 by 480),
		// OnCreate with the APK path and the files directory ending in a slash, and the keyboard
		// state GameHost waits for.
		assertEquals(List.of("OnEvent(3, 0, 640, 480, 0)", "OnCreate(" + host.fuse.getPackageCodePath() + ", "
				+ host.fuse.getFilesDir().getAbsolutePath() + "/)", "OnEvent(1, 4, 0, 0, 0)"), events.subList(1, 4));
		// Three engine updates show the game loop is running before the game is left to finish.
		while (ShadowJni.updates() < 3) {
			GameHost.idle();
		}
		assertFalse(host.fuse.isFinishing());

		// the engine's licence check is refused, Update answers 0, the game's end releases EGL and finishes Fuse
		host.runUntilFinished();
		assertTrue(host.fuse.isFinishing());
		assertTrue(events.size() < ShadowJni.events().size());
		// The display field is reset to EGL_NO_DISPLAY when the game's end releases EGL.
		assertEquals(EGL14.EGL_NO_DISPLAY, ShadowJni.handed(FuseEgl.class).mDisplay);
	}

	@Test
	public void anEngineFailingOnCreateFinishesFuse() {
		// Ends the launched game so start can run again with OnCreate set to return 0.
		host.end();
		ShadowJni.setCreateResult(0);
		host.start();
		host.runUntilFinished();
		assertTrue(host.fuse.isFinishing());
		// OnCreate is called once; a failed create is not retried.
		assertEquals(1, ShadowJni.events().stream().filter(e -> e.startsWith("OnCreate(")).count());
	}

	@Test
	public void pauseAndResumeAreFocusEventsAndTheSensorRunsOnlyWhileResumed() {
		SensorManager sensors = (SensorManager) host.fuse.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		host.controller.pause();
		// A pause reaches the engine as focus values 0 and 1, a resume as 1 and 0.
		GameHost.await("OnEvent(0, 2, 0, 1, 0)");
		host.controller.resume();
		GameHost.await("OnEvent(0, 2, 1, 0, 0)");

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.5f, -1f, 9.75f }).build());
		// Each axis is sent as 16.16 fixed point: 0.5 * 65536 = 32768, -1 gives -65536 and 9.75
		// gives 638976.
		assertTrue(ShadowJni.events().contains("OnEvent(4, 0, 32768, -65536, 638976)"));
		host.controller.pause();
		// A pause unregisters the accelerometer listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void keysReachTheEngineAndVolumeKeysGoOnToTheSystem() {
		// For an ordinary key the engine gets the scan code, here 123, with 1 for down and 0 for
		// up.
		assertTrue(host.surface.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, key(KeyEvent.KEYCODE_UNKNOWN, 123)));
		assertTrue(host.surface.onKeyUp(KeyEvent.KEYCODE_UNKNOWN, key(KeyEvent.KEYCODE_UNKNOWN, 123)));
		host.surface.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK, 305));
		// The back key's down reports its scan code 305, but its up reports key code 4. Volume up
		// reports key code 24 and onKeyDown returns false, so the system still handles the key.
		host.surface.onKeyUp(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK, 158));
		assertFalse(host.surface.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.KEYCODE_VOLUME_UP, 115)));
		assertTrue(ShadowJni.events().containsAll(List.of("OnEvent(1, 0, 123, 0, 1)", "OnEvent(1, 0, 123, 0, 0)",
				"OnEvent(1, 0, 305, 0, 1)", "OnEvent(1, 0, 4, 0, 0)", "OnEvent(1, 0, 24, 0, 1)")));
	}

	@Test
	public void touchesCarryPointerIdsAndTheSurfaceScale() {
		MainTask task = ShadowJni.handed(MainTask.class);
		// Doubling the surface size doubles the touch coordinates the engine gets: pointer 0 at
		// (10, 20) arrives as (20, 40).
		host.surface.surfaceChanged(host.surface.getHolder(), PixelFormat.RGB_565, task.mRealWidth * 2, task.mRealHeight * 2);
		assertTrue(ShadowJni.events().contains("OnEvent(3, 0, " + task.mRealWidth * 2 + ", " + task.mRealHeight * 2 + ", 0)"));

		host.surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 0));
		host.surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 0));
		// pointer 0 lifted earlier: pointers 1 and 2 stand at indexes 0 and 1
		host.surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 1));
		// The last value packs pointer id plus one into the high 16 bits and the action into the
		// low ones. 65538 = 1 << 16 | 2 is id 0 moving, 131078 = 2 << 16 | 6 is id 1 lifted, and
		// 196614 = 3 << 16 | 6 is id 2 lifted from index 1.
		assertTrue(ShadowJni.events().containsAll(List.of("OnEvent(1, 1, 20, 40, 65538)", "OnEvent(1, 1, 60, 80, 131074)",
				"OnEvent(1, 1, 60, 80, 131078)", "OnEvent(1, 1, 60, 80, 196614)")));

		host.surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_TERTIARY, 0, 0));
		host.surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, InputDevice.SOURCE_TOUCHPAD, 0));
		host.surface.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -1.25f, 0));
		// A tertiary button press reaches the engine as key code 4 going down. The trackball move
		// comes in 16.16 fixed point, 0.5 as 32768 and -1.25 as -81920.
		assertTrue(ShadowJni.events().containsAll(List.of("OnEvent(1, 0, 4, 0, 1)", "OnEvent(1, 3, -60416, 54613, 0)",
				"OnEvent(1, 2, 32768, -81920, 0)")));
	}

	@Test
	public void openingAndClosingTheKeyboardReachesTheEngine() {
		Configuration config = new Configuration(host.fuse.getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		host.controller.configurationChange(config);
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		host.controller.configurationChange(config);
		// a turn leaves the keyboard alone
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		host.controller.configurationChange(config);
		List<String> events = ShadowJni.events();
		// Only two keyboard events arrive, open as 1 and closed as 0, and the orientation change
		// adds none.
		assertEquals(List.of("OnEvent(1, 4, 1, 0, 0)", "OnEvent(1, 4, 0, 0, 0)"), events.subList(events.size() - 2, events.size()));
		assertFalse(host.fuse.isFinishing());
	}

	@Test
	public void theAudioTrackPlaysTheEnginesMix() {
		List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		// Waits until the AudioTrack receives its first write from the game.
		while (played.isEmpty()) {
			GameHost.idle();
		}
		assertTrue(played.get(0).length > 0);
	}

	@Test
	public void telemetryFollowsTheActivityAndItsLogSetting() {
		assertTrue(logged("FlurryAgent", "session started: YOUR_FLURRY_API_KEY"));
		host.fuse.TelemetrySubmit("level_won");
		host.controller.pause().stop();
		// Stopping the activity ends the session, and the submitted event never appears in the
		// log.
		assertTrue(logged("FlurryAgent", "session ended: YOUR_FLURRY_API_KEY"));
		assertFalse(logged("FlurryAgent", "event: level_won"));
	}

	@Test
	public void aFacebookLoginHearsTheSignInResult() {
		new FuseFaceBook(host.fuse).Login();
		Intent signIn = shadowOf(host.fuse).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.katana", signIn.getComponent().getPackageName());
		host.fuse.onActivityResult(Facebook.DEFAULT_AUTH_ACTIVITY_CODE, Activity.RESULT_OK, new Intent().putExtra(Facebook.TOKEN, "t"));
		host.fuse.onActivityResult(Facebook.DEFAULT_AUTH_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
		List<String> events = ShadowJni.events();
		// A RESULT_OK sign-in with a token reaches the engine as 1, a cancelled one as 0.
		assertEquals(List.of("OnEvent(6, 4, 1, 0, 0)", "OnEvent(6, 4, 0, 0, 0)"), events.subList(events.size() - 2, events.size()));
	}

	static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
	}

	static KeyEvent key(int keyCode, int scanCode) {
		return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, scanCode);
	}

	// Pointers firstId at (10, 20) and firstId + 1 at (30, 40)
	static MotionEvent touch(int action, int buttonState, int source, int firstId) {
		PointerProperties[] properties = { new PointerProperties(), new PointerProperties() };
		PointerCoords[] coords = { new PointerCoords(), new PointerCoords() };
		for (int i = 0; i < 2; i++) {
			properties[i].id = firstId + i;
			coords[i].x = 10 + 20 * i;
			coords[i].y = 20 + 20 * i;
		}
		// Both pointers go into one event. The button state and source are parameters, so the same
		// helper builds mouse and touchpad events.
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, buttonState, 1, 1, 0, 0, source, 0);
	}
}
