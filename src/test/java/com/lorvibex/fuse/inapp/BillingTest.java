/*
 * Robolectric tests of the in-app purchase path: AdsHelpers calls from the engine reach
 * InAppBilling, and the results come back as OnEventMessage2 events, with host.store deciding
 * whether the market pays and supports billing. GameHost.await waits for an event starting with
 * the given text, since results arrive later. A paid purchase is kept in PurchaseDatabase, so a
 * fresh InAppBilling can restore it.
 */
package com.lorvibex.fuse.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;

import com.lorvibex.engine.ShadowJni;
import com.lorvibex.fuse.AdsHelpers;
import com.lorvibex.fuse.GameHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@Rule
	public final GameHost host = new GameHost();

	@Test
	public void anUnpaidPurchaseComesBackCancelled() {
		// The store is not set to paid, so the result is expected with status 1.
		AdsHelpers.initiatePurchase(host.engine, "sword");
		GameHost.await("OnEventMessage2(2, 3, 1, sword, ");
	}

	@Test
	public void aPaidPurchaseIsKeptAndRestoredAfterARestart() {
		host.store.setPaid(true);
		AdsHelpers.initiatePurchase(host.engine, "sword");
		GameHost.await("OnEventMessage2(2, 3, 2, sword, ");
		// The first paid purchase sets the db_initialized preference.
		assertTrue(host.fuse.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));

		// a restart: a new InAppBilling, which knows the sword only from the database
		InAppBilling before = ReflectionHelpers.getField(host.fuse, "m_InAppBilling");
		host.fuse.unregisterReceiver(before);
		before.onStop();
		InAppBilling restarted = new InAppBilling(host.fuse);
		host.fuse.registerReceiver(restarted, new IntentFilter(AdsHelpers.CUSTOM_INTENT));
		AdsHelpers.initiatePurchase(host.engine, "shield");
		GameHost.await("OnEventMessage2(2, 3, 2, shield, ");
		String restored = "OnEventMessage2(2, 3, 0, sword, non-consumable item restored)";
		// The restore arrives asynchronously, so refreshes are repeated, up to 500 times with an
		// idle each, and the loop stops as soon as the event appears.
		for (int i = 0; i < 500 && !ShadowJni.events().contains(restored); i++) {
			AdsHelpers.refreshPurchases(host.engine);
			GameHost.idle();
		}
		assertTrue(ShadowJni.events().contains(restored));
		// Exactly one restore request is logged, so repeated refreshes do not ask the market
		// again.
		assertEquals(1, ShadowLog.getLogsForTag("MarketBillingService").stream()
				.filter(log -> log.msg.startsWith("RESTORE_TRANSACTIONS")).count());

		Cursor owned = new PurchaseDatabase(host.fuse).queryAllPurchasedItems();
		// Two rows: the restored sword and the new shield.
		assertEquals(2, owned.getCount());
		owned.close();
	}

	@Test
	public void stoppedUnsupportedOrUnreachablePurchasesFail() {
		AdsHelpers.stopPurchase(host.engine, "sword");
		// Stopping records its cancellation at once, so this needs no await.
		assertTrue(ShadowJni.events().contains("OnEventMessage2(2, 3, 1, sword, user cancelled the purchase request)"));

		host.store.setBillingSupported(false);
		AdsHelpers.initiatePurchase(host.engine, "sword");
		GameHost.await("OnEventMessage2(2, 3, 3, sword, ");
		AdsHelpers.initiatePurchase(host.engine, "shield");
		// Once billing is known to be unsupported, the next purchase fails on the spot with no
		// await.
		assertTrue(ShadowJni.events().contains("OnEventMessage2(2, 3, 3, shield, Purchase failed)"));

		shadowOf(host.app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		// With the billing service unbindable, a purchase from a fresh InAppBilling fails before
		// any await.
		new InAppBilling(host.fuse).purchase("helmet");
		assertTrue(ShadowJni.events().contains("OnEventMessage2(2, 3, 3, helmet, Purchase failed)"));
	}
}
