/*
 * Covers the licence side of the game: Drm's checks and the dialog activity it starts, the encoder
 * that stores licence data, and the alarm that starts the expansion downloader. Dialogs are
 * brought up by building the DrmDialogActivity that Fuse was asked to start. Button clicks are
 * checked by the activity they start and by the dialog activity finishing.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode;
import com.android.vending.licensing.ValidationException;
import com.lorvibex.engine.ShadowJni;
import com.lorvibex.xfighters2012.FuseAlarmReceiver;
import com.lorvibex.xfighters2012.FuseDownloaderService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	@Rule
	public final GameHost host = new GameHost();

	@Test
	public void theLicenceIsRefusedAndErrorsShowTheirMessages() {
		Drm drm = new Drm(host.fuse);
		drm.doLicenseCheck();
		drm.doLicenseCheck();
		GameHost.idle();
		// Two checks give two reports, with results 4 and 1, among the engine's events.
		assertTrue(ShadowJni.events().containsAll(java.util.List.of("OnEvent(6, 44, 4, 0, 0)", "OnEvent(6, 44, 1, 0, 0)")));
		ActivityController<DrmDialogActivity> refused = showDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is labelled QUIT; the positive one opens the game's store page and
		// finishes the dialog activity.
		assertEquals("Application not licensed", shadowOf(dialog).getTitle());
		assertEquals("QUIT", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		Intent market = shadowOf(refused.get()).getNextStartedActivity();
		assertEquals("http://market.android.com/details?id=com.lorvibex.xfighters2012", market.getDataString());
		assertTrue(refused.get().isFinishing());

		// The callback is taken out of Drm so server and connection errors can be fed in directly,
		// each starting its own dialog.
		LicenseCheckerCallback callback = ReflectionHelpers.getField(drm, "mLicenseCheckerCallback");
		callback.applicationError(ApplicationErrorCode.SERVER_ERROR);
		ActivityController<DrmDialogActivity> error = showDialog();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("A google licensing server error occured."));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		assertTrue(error.get().isFinishing());
		callback.applicationError(ApplicationErrorCode.CONNECTION_ERROR);
		showDialog();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("An error contacting the licensing server occured."));
		// Both errors also reach the engine, as events with results 2 and 3.
		assertTrue(ShadowJni.events().containsAll(java.util.List.of("OnEvent(6, 44, 2, 0, 0)", "OnEvent(6, 44, 3, 0, 0)")));
	}

	// The dialog that Drm started
	ActivityController<DrmDialogActivity> showDialog() {
		Intent started = shadowOf(host.fuse).getNextStartedActivity();
		assertEquals(DrmDialogActivity.class.getName(), started.getComponent().getClassName());
		// setup takes the activity through create, start and resume, which brings up its dialog.
		return Robolectric.buildActivity(DrmDialogActivity.class, started).setup();
	}

	@Test
	public void theObfuscatorRoundTripsThroughTheEngineAndRejectsChangedData() throws Exception {
		BlowfishObfuscator obfuscator = new BlowfishObfuscator();
		String kept = obfuscator.obfuscate("561");
		assertEquals("561", obfuscator.unobfuscate(kept));
		// The stored form is two parts joined by a semicolon. A changed first part, an added third
		// part or an undecodable second part each throw ValidationException.
		String encrypted = kept.split(";")[1];
		assertThrows(ValidationException.class, () -> obfuscator.unobfuscate("0;" + encrypted));
		assertThrows(ValidationException.class, () -> obfuscator.unobfuscate(kept + ";" + encrypted));
		assertThrows(ValidationException.class, () -> obfuscator.unobfuscate(kept.split(";")[0] + ";%%%"));
	}

	@Test
	public void theAlarmStartsTheRefusedDownloaderOnlyWhenTheExpansionFileIsMissing() throws Exception {
		// The expansion file does not exist yet, so the alarm starts FuseDownloaderService.
		host.app.sendBroadcast(new Intent(host.app, FuseAlarmReceiver.class));
		GameHost.idle();
		Intent started = shadowOf(host.app).getNextStartedService();
		assertEquals(FuseDownloaderService.class.getName(), started.getComponent().getClassName());
		FuseDownloaderService service = Robolectric.buildService(FuseDownloaderService.class, started)
				.create().startCommand(0, 1).get();
		GameHost.idle();
		// The unlicensed download is refused: the service stops itself and logs the reason.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(GameTest.logged("DownloaderService", "expansion file refused: not licensed"));

		// Creating the file where the expansion file is looked for makes the next alarm start no
		// service.
		File expansion = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.lorvibex.xfighters2012/main.1.com.lorvibex.xfighters2012.obb");
		expansion.getParentFile().mkdirs();
		expansion.createNewFile();
		host.app.sendBroadcast(new Intent(host.app, FuseAlarmReceiver.class));
		GameHost.idle();
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
