// Stand-in for Google Play's in-app billing service (API version 1), bound by the host's part (the tests,
// the start runner). It answers unpaid: a purchase comes back user-cancelled, unless a test's own call to
// setPaid(true) makes it answer paid. Answers to taken requests come later as the store's broadcasts.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class MarketBillingService extends IMarketBillingService.Stub {
	private static final String LOG_TAG = "MarketBillingService";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Set<String> mOwnedItems = new LinkedHashSet<String>();
	private boolean mPaid = false;
	private boolean mBillingSupported = true;
	private long mLastRequestId = 0;

	public MarketBillingService(Context context) {
		mContext = context;
	}

	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	public void setBillingSupported(boolean supported) {
		mBillingSupported = supported;
	}

	/**
	 * A REQUEST_PURCHASE response here carries no PURCHASE_INTENT, unlike Google Play, which
	 * returns one for the app to launch its checkout screen; here the outcome is broadcast on the
	 * main thread.
	 */
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Log.i(LOG_TAG, method + " from " + packageName);

		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", mBillingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
		if (!mBillingSupported || "CHECK_BILLING_SUPPORTED".equals(method)) {
			return response;
		}
		long requestId = ++mLastRequestId;
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(method)) {
			String itemId = request.getString("ITEM_ID");
			if (mPaid) {
				mOwnedItems.add(itemId);
				answer(packageName, requestId, RESULT_OK, orders(Collections.singleton(itemId)));
			} else {
				answer(packageName, requestId, RESULT_USER_CANCELED, null);
			}
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			answer(packageName, requestId, RESULT_OK, orders(mOwnedItems));
		}
		return response;
	}

	// The store's broadcasts to the app: its orders, then the request's response code
	private void answer(final String packageName, final long requestId, final int responseCode,
			final String signedData) {
		mHandler.post(new Runnable() {
			public void run() {
				// Google Play first sends IN_APP_NOTIFY and gives the orders only on a
				// GET_PURCHASE_INFORMATION request, with a nonce and an inapp_signature; this stub
				// broadcasts unsigned orders without either.
				if (signedData != null) {
					mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
							.setPackage(packageName).putExtra("inapp_signed_data", signedData));
				}
				mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
						.setPackage(packageName).putExtra("request_id", requestId)
						.putExtra("response_code", responseCode));
			}
		});
	}

	private String orders(Collection<String> itemIds) {
		try {
			JSONArray orders = new JSONArray();
			for (String itemId : itemIds) {
				orders.put(new JSONObject().put("productId", itemId).put("purchaseState", 0)
						.put("purchaseTime", System.currentTimeMillis()));
			}
			return new JSONObject().put("orders", orders).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
