/*
 * Abstract listener for billing results. ResponseHandler calls the on-methods directly on its own
 * thread, except purchase state changes, which postPurchaseStateChange re-posts to the given
 * handler so subclasses receive them on that handler's thread.
 */
package com.lorvibex.fuse.inapp;

import android.app.Activity;
import android.os.Handler;

import com.lorvibex.fuse.inapp.Consts.PurchaseState;
import com.lorvibex.fuse.inapp.Consts.ResponseCode;

// Hears the store's answers, through ResponseHandler, on the thread of its handler
public abstract class PurchaseObserver {
	private final Handler mHandler;

	/**
	 * The activity is not kept; only the handler is stored.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			ResponseCode responseCode);

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		// The parameters are final so this Runnable can capture them; the callback runs later,
		// after this method has returned.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
