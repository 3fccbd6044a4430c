/*
 * Drives the ad code through AdsHelpers calls made with the engine's context, as the engine would
 * make them. It reads MyAdView's banner streams and InterstitialManager's list through reflection
 * to check which views are attached to Fuse's layout and which ads are ready. Banner failures are
 * simulated by calling the banner listener's onFailedToReceiveAd with NO_FILL. The fade is run out
 * by moving the main looper's clock.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.ads.AdRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * Launches Fuse before each test and ends its render thread after it.
	 */
	@Rule
	public final GameHost host = new GameHost();

	@Test
	public void theBannerIsShownWhereAskedAndFadesAwayWhenHidden() {
		AdsHelpers.createAdView(host.engine, "id", "Lorvibex", "X-Fighters", "racing,bikes", "", 1, 0, 0, null);
		AdsHelpers.createAdView(host.engine, "id", "Lorvibex", "X-Fighters", null, "", 1, 0, 1, new int[] { 1 });
		GameHost.idle();
		Vector<AdViewIface>[] streams = ReflectionHelpers.getField(adView(), "m_adViews");
		assertEquals(2, streams[0].size());
		AdViewAdMob first = (AdViewAdMob) streams[0].get(0);
		// The comma-separated keyword string reaches the ad request as two separate keywords.
		assertEquals(Set.of("racing", "bikes"), first.m_adRequest.getKeywords());
		first.m_listener.onFailedToReceiveAd(first.m_adview_banner, AdRequest.ErrorCode.NO_FILL);
		// After a NO_FILL failure, refreshAdView is expected to make the failed banner ready
		// again.
		AdsHelpers.refreshAdView(host.engine);
		GameHost.idle();
		assertTrue(first.IsReady());
		View banner = streams[0].get(0).GetView();

		AdsHelpers.showAdView(host.engine, 10, 20, 300, 50);
		GameHost.idle();
		assertSame(host.fuse.getLayout(), banner.getParent());
		ViewsTest.assertPlacedAt(banner, 10, 20, 300, 50);

		// shown again during the fade: back after it, at the new place, from the stream switched to
		AdsHelpers.hideAdView(host.engine);
		AdsHelpers.switchStream(host.engine, 1);
		AdsHelpers.showAdView(host.engine, 0, 400, 320, 50);
		// Still attached right after the new show: the hide's fade has not run yet, and the switch
		// to the other stream waits for it.
		assertSame(host.fuse.getLayout(), banner.getParent());
		fade();
		assertNull(banner.getParent());
		View other = streams[1].get(0).GetView();
		assertSame(host.fuse.getLayout(), other.getParent());
		assertEquals(400, ((AbsoluteLayout.LayoutParams) other.getLayoutParams()).y);

		// With ads disabled, the fade takes the shown banner away and a later show attaches
		// nothing.
		AdsHelpers.postDisableAdsMessage(host.engine);
		GameHost.idle();
		fade();
		AdsHelpers.showAdView(host.engine, 0, 0, 320, 50);
		GameHost.idle();
		assertNull(other.getParent());
	}

	@Test
	public void aFailedBannerGivesWayToTheBestReadyOneUnderLogic1() {
		assertEquals(List.of(1, 0), failOver(1));
	}

	@Test
	public void aFailedBannerGivesWayToTheNextReadyOneUnderLogic2() {
		assertEquals(List.of(1, 2), failOver(2));
	}

	// Fails the shown banner twice: which banners take its place
	List<Integer> failOver(int adLogic) {
		// Three banners in stream 0; the first failure moves to index 1 under both logics, so only
		// the second failure shows how each logic chooses.
		AdsHelpers.createAdView(host.engine, "id", "Lorvibex", "X-Fighters", null, "", 1, adLogic, 3, new int[] { 1, 1, 1 });
		GameHost.idle();
		AdsHelpers.showAdView(host.engine, 0, 0, 320, 50);
		GameHost.idle();
		Vector<AdViewIface> banners = ReflectionHelpers.<Vector<AdViewIface>[]>getField(adView(), "m_adViews")[0];
		List<Integer> shown = new ArrayList<Integer>();
		for (int i = 0; i < 2; i++) {
			// The first round fails banner 0; the second fails whichever banner the first round
			// found attached.
			AdViewAdMob failing = (AdViewAdMob) banners.get(shown.isEmpty() ? 0 : shown.get(0));
			failing.m_listener.onFailedToReceiveAd(failing.m_adview_banner, AdRequest.ErrorCode.NO_FILL);
			GameHost.idle();
			// Every attached index is recorded, so a result of exactly two entries also shows one
			// banner attached per round: under logic 1 the second failure goes back to 0, under
			// logic 2 it moves on to 2.
			for (int n = 0; n < banners.size(); n++) {
				if (banners.get(n).GetView().getParent() != null) {
					shown.add(n);
				}
			}
		}
		return shown;
	}

	@Test
	public void theFirstReadyInterstitialIsShownAndReloadsAfterDismissal() {
		// The type list 1, 3, 1 holds one unrecognised type, so only two interstitials are kept
		// and the rejection is logged.
		AdsHelpers.initInterstitialManager(host.engine, new int[] { 1, 3, 1 }, 3, 0);
		GameHost.idle();
		Vector<Interstitial> interstitials = ReflectionHelpers.getField(InterstitialManager.m_Instance, "m_Interstitials");
		assertEquals(2, interstitials.size());
		assertTrue(GameTest.logged("InterstitialManager", "Attempted to add unrecognized interstitial of type 3"));

		AdsHelpers.showInterstitial(host.engine);
		GameHost.idle();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		// The show takes the first ready interstitial, index 0, which stays not ready until its
		// dialog is dismissed.
		assertFalse(interstitials.get(0).IsReady());
		assertTrue(interstitials.get(1).IsReady());
		shown.dismiss();
		GameHost.idle();
		assertTrue(interstitials.get(0).IsReady());

		AdsHelpers.postDisableAdsMessage(host.engine);
		AdsHelpers.showInterstitial(host.engine);
		GameHost.idle();
		// With ads disabled no new dialog appears, so the latest one is still the dismissed one.
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void otherLogicsShowInterstitialsRoundRobin() {
		AdsHelpers.initInterstitialManager(host.engine, null, 0, 3);
		AdsHelpers.initInterstitialManager(host.engine, new int[] { 1 }, 1, 3);
		GameHost.idle();
		Vector<Interstitial> interstitials = ReflectionHelpers.getField(InterstitialManager.m_Instance, "m_Interstitials");
		AdsHelpers.showInterstitial(host.engine);
		AdsHelpers.showInterstitial(host.engine);
		GameHost.idle();
		// Two shows in a row reach index 1, one interstitial further per show.
		assertFalse(interstitials.get(1).IsReady());
		ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
		GameHost.idle();
		AdsHelpers.showInterstitial(host.engine);
		GameHost.idle();
		// The third show wraps round to index 0, while index 1, dismissed, is ready again.
		assertFalse(interstitials.get(0).IsReady());
		assertTrue(interstitials.get(1).IsReady());
	}

	MyAdView adView() {
		return ReflectionHelpers.getField(host.fuse, "m_adView");
	}

	// Lets the banner's fade run to its end
	static void fade() {
		// One second of looper time is taken to be longer than the fade; idle then runs whatever
		// it made due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GameHost.idle();
	}
}
