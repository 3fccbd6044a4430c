/*
 * Robolectric tests that drive the Fuse activity's input dialog, web view, video player and device
 * utilities, then check what lands in the activity's layout and which engine events ShadowJni
 * recorded. The GameHost rule supplies the running activity (host.fuse) and application
 * (host.app), and GameHost.idle runs posted work before each assertion. askText connects an
 * InputDialog's started intent to a built InputDialogActivity and keeps its edit field for later
 * key events. lastChild and lastEvent read only the newest view and the newest event, so each
 * assertion depends on the step just before it having added one.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.VideoView;

import com.lorvibex.engine.ShadowJni;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	@Rule
	public final GameHost host = new GameHost();

	@Test
	public void theInputDialogSendsTheTextAndHowItWasClosed() {
		new InputDialog(host.fuse, 1, "Name", "Who are you?", "OK", "Cancel", "Bob").Show();
		// askText has to follow each Show, because the dialog only exists once the activity built
		// from the started intent has been set up.
		askText().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Without idle, the click's event may not be recorded yet, and lastEvent would return the
		// previous one.
		GameHost.idle();
		assertEquals("OnEventMessage(2, 2, 1, 0, Bob)", lastEvent());
		new InputDialog(host.fuse, 1, "Name", "Who are you?", "OK", "Cancel", "Bob").Show();
		askText().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GameHost.idle();
		assertEquals("OnEventMessage(2, 2, 2, 0, Bob)", lastEvent());

		// one button, an e-mail address, left empty
		new InputDialog(host.fuse, 2 | 4, "", "", "Send", null, "").Show();
		AlertDialog dialog = askText();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, mEditText.getInputType());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		assertEquals("OnEventMessage(2, 2, 1, 0, )", lastEvent());

		// no buttons: enter sends, back cancels
		new InputDialog(host.fuse, 8, "Phone", "", null, null, "555").Show();
		askText();
		assertEquals(InputType.TYPE_CLASS_PHONE, mEditText.getInputType());
		// No idle follows the key event, so the test expects enter and back to record their event
		// on this thread.
		mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("OnEventMessage(2, 2, 1, 0, 555)", lastEvent());
		new InputDialog(host.fuse, 16, "Age", "", null, null, "42").Show();
		askText();
		assertEquals(InputType.TYPE_CLASS_NUMBER, mEditText.getInputType());
		mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("OnEventMessage(2, 2, 2, 0, 42)", lastEvent());
	}

	/**
	 * Set by every askText call to the current dialog's edit field; it still points at the
	 * previous dialog until askText runs again.
	 */
	EditText mEditText;

	// Shows the InputDialogActivity that was started
	AlertDialog askText() {
		// getNextStartedActivity consumes the intent, so two Shows followed by a single askText
		// would open the older dialog.
		Intent started = shadowOf(host.fuse).getNextStartedActivity();
		InputDialogActivity activity = Robolectric.buildActivity(InputDialogActivity.class, started).setup().get();
		// Read by its field name through ReflectionHelpers, so renaming mEditText in
		// InputDialogActivity breaks every test that uses askText.
		mEditText = ReflectionHelpers.getField(activity, "mEditText");
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theWebViewOpensInTheLayoutAndCloses() {
		FuseWebView web = new FuseWebView(host.fuse);
		web.open("http://www.lorvibex.com/news", 10, 20, 300, 200);
		GameHost.idle();
		WebView view = (WebView) lastChild();
		assertEquals("http://www.lorvibex.com/news", shadowOf(view).getLastLoadedUrl());
		assertPlacedAt(view, 10, 20, 300, 200);
		// Calling the client directly checks that a followed link loads in this same view rather
		// than leaving the app.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.lorvibex.com/more");
		assertEquals("http://www.lorvibex.com/more", shadowOf(view).getLastLoadedUrl());

		// The broadcast carries a token other than this view's, and the next assertion expects the
		// view to stay in the layout.
		host.fuse.sendBroadcast(new Intent("com.lorvibex.fuse.custom.intent.action.FuseWebView")
				.putExtra("token", "another").putExtra("action", "close"));
		GameHost.idle();
		assertSame(host.fuse.getLayout(), view.getParent());
		web.close();
		GameHost.idle();
		assertNull(view.getParent());

		// a Fuse with no layout yet takes the web view into its content
		Fuse bare = Robolectric.buildActivity(Fuse.class).get();
		new FuseWebView(bare).open("http://www.lorvibex.com/news", 10, 20, 300, 200);
		GameHost.idle();
		assertTrue(((ViewGroup) bare.findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);
	}

	@Test
	public void theVideoPlaysInTheLayoutUntilItEndsOrIsStopped() {
		File intro = new File(host.fuse.getFilesDir(), "intro.mp4");
		// Media gets the MainTask that FuseOnInit handed the core, found by type among the handed
		// objects.
		Media media = new Media(host.fuse, ShadowJni.handed(MainTask.class));
		media.play(intro.getPath(), 0, 0, 0, 0);
		GameHost.idle();
		// Nothing in the test writes intro.mp4, so this expects it to exist once play has run.
		assertTrue(intro.exists());
		VideoView video = (VideoView) lastChild();
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(intro.getPath(), shadow.getVideoPath());
		// A play with every size value 0, as above, gives x 0, y 0, and MATCH_PARENT for both
		// width and height.
		assertPlacedAt(video, 0, 0, AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT);
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		media.pause();
		GameHost.idle();
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		media.resume();
		GameHost.idle();
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// No idle is needed here: completion removes the view and records the end event on this
		// thread.
		shadow.getOnCompletionListener().onCompletion(null);
		assertNull(video.getParent());
		assertEquals("OnEvent(7, 1, 0, 0, 0)", lastEvent());

		// stopped by the engine, a touch or back
		media.play(intro.getPath(), 10, 20, 160, 120);
		GameHost.idle();
		assertPlacedAt(video, 10, 20, 160, 120);
		media.stop();
		GameHost.idle();
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
		media.play(intro.getPath(), 10, 20, 160, 120);
		GameHost.idle();
		video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		GameHost.idle();
		media.play(intro.getPath(), 10, 20, 160, 120);
		GameHost.idle();
		video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		GameHost.idle();
		assertNull(video.getParent());
		// Four end events: one each from completion, stop, the touch and back.
		assertEquals(4, ShadowJni.events().stream().filter("OnEvent(7, 1, 0, 0, 0)"::equals).count());
	}

	@Test
	public void deviceInfoComesFromTheDevice() {
		FuseUtils utils = ShadowJni.handed(FuseUtils.class);
		utils.LaunchUrl("http://www.lorvibex.com");
		Intent view = shadowOf(host.fuse).getNextStartedActivity();
		assertEquals(List.of(Intent.ACTION_VIEW, "http://www.lorvibex.com"), List.of(view.getAction(), view.getDataString()));

		// The permission is granted before the TelephonyManager values are set, so GetIMEI and
		// GetPhoneNr can read them.
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) host.fuse.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setLine1Number("+4712345678");
		shadowOf(telephony).setSimCountryIso("no");
		shadowOf(telephony).setSimOperatorName("Telenor");
		assertEquals(List.of("356938035643809", "+4712345678", "no", "Telenor", "35", Build.MODEL),
				List.of(utils.GetIMEI(), utils.GetPhoneNr(), utils.GetCountryCode(), utils.GetOperatorName(),
						utils.GetPlatformVersion(), utils.GetModelName()));
	}

	View lastChild() {
		// The highest index is the most recently added child, which is where open and play put
		// their views.
		return host.fuse.getLayout().getChildAt(host.fuse.getLayout().getChildCount() - 1);
	}

	/**
	 * The cast fails unless the view sits in an AbsoluteLayout; comparing two lists reports all
	 * four values in one failure message.
	 */
	static void assertPlacedAt(View view, int x, int y, int width, int height) {
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		assertEquals(List.of(x, y, width, height), List.of(params.x, params.y, params.width, params.height));
	}

	static String lastEvent() {
		List<String> events = ShadowJni.events();
		// Throws if no event has been recorded yet.
		return events.get(events.size() - 1);
	}
}
