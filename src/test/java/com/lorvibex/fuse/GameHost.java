package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.lorvibex.engine.ShadowJni;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

// Android's part around Fuse, launched from the manifest: the store bound, the surface created and sized, window focus.
// As a test rule it launches Fuse before each test and ends its game after it.
public class GameHost extends ExternalResource {
	/**
	 * The surface size handed to the engine, seen as "OnEvent(3, 0, 640, 480, 0)".
	 */
	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Answers the billing bind; the component uses the package of Consts.MARKET_PACKAGE.
	 */
	public final MarketBillingService store = new MarketBillingService(app);
	public ActivityController<Fuse> controller;
	public Fuse fuse;
	public MainTask.RenderSurface surface;
	// Fuse as the engine holds it, for the engine's broadcasts: on Android a receiver gets the context
	// that registered it (Robolectric would hand it the ContextImpl under the activity)
	public Context engine;

	@Override
	public void before() {
		launch();
	}

	@Override
	public void after() {
		end();
	}

	// Launches Fuse and waits for the game's start to end with the keyboard state
	public void launch() {
		start();
		// The keyboard state event is the last event of the start, so waiting for it means the
		// start has finished.
		await("OnEvent(1, 4, ");
	}

	public void start() {
		// This must come before the activity is built, or Fuse's bind would find no service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "MarketBillingService"), store);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Fuse.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(Fuse.class, launch).setup();
		fuse = controller.get();
		surface = (MainTask.RenderSurface) fuse.getLayout().getChildAt(0);
		engine = new ContextWrapper(fuse) {
			@Override
			public void sendBroadcast(Intent intent) {
				for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
					// Receivers run at once on the calling thread, with no looper turn between
					// sending and receiving.
					receiver.onReceive(fuse, intent);
				}
			}
		};
		// Created, sized and focused in this order, as a window would do it; the engine sees the
		// size only after creation.
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGB_565, WIDTH, HEIGHT);
		surface.onWindowFocusChanged(true);
	}

	// Waits for the engine to get an event starting so
	public static String await(String event) {
		// At most 500 rounds of at least 10 ms each, so about five seconds before failing.
		for (int i = 0; i < 500; i++) {
			for (String got : ShadowJni.events()) {
				if (got.startsWith(event)) {
					return got;
				}
			}
			idle();
		}
		throw new AssertionError("engine never got " + event + ", got " + ShadowJni.events());
	}

	// Runs what is due on the main thread and lets the game's threads run
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// The pause lets the render and audio threads run; idling the looper alone never
			// advances them.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	// Lets the game run, and the host's clock with it, until the game finishes
	public void runUntilFinished() {
		// At most 500 steps of 100 ms, so up to 50 seconds of main-looper time.
		for (int i = 0; i < 500 && !fuse.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			idle();
		}
	}

	// Ends the render thread, as the surface's detach does, without the process exit, and forgets the game
	public void end() {
		// Waits for the render thread to stop before reset, so no late event leaks into the next
		// test.
		ShadowJni.handed(MainTask.class).mThread.requestExitAndWait();
		ShadowJni.reset();
	}
}
