/*
 * Keeps one static PurchaseObserver and routes each billing result to it, dropping the result when
 * none is registered. Every read and write of the observer is synchronized on the class, so
 * registering or unregistering can't race a delivery.
 */
package com.lorvibex.fuse.inapp;

import android.content.Context;

import com.lorvibex.fuse.inapp.Consts.PurchaseState;
import com.lorvibex.fuse.inapp.Consts.ResponseCode;

// Hands the store's answers from BillingService to the registered PurchaseObserver
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Clears only when the given observer is the current one, so a late unregister from an old
	 * observer doesn't remove its replacement.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
			ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}

	// Records the item's new state in the database, whether or not anyone listens, then tells the observer
	static void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		// A fresh database for each response, closed right after, so nothing stays open between
		// responses.
		PurchaseDatabase db = new PurchaseDatabase(context);
		// The quantity is 1 when the item is now owned and 0 otherwise, as updatePurchase returns.
		int quantity = db.updatePurchase(productId, purchaseState);
		db.close();

		// Only the observer lookup is locked; the database write above stays outside, so a slow
		// write doesn't block register or other deliveries.
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity,
						purchaseTime, developerPayload);
			}
		}
	}
}
