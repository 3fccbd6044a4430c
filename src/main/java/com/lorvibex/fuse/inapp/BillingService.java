/*
 * Sends in-app billing requests to the store's bound billing service and turns the store's replies
 * into ResponseHandler calls. Each BillingRequest subclass builds its own request bundle.
 * runRequest sends it at once when the service is bound, or starts a bind and queues it until
 * onServiceConnected drains the queue. A request the store accepts waits in mSentRequests under
 * its request id until onReceive gets a RESPONSE_CODE broadcast with that id.
 * PURCHASE_STATE_CHANGED broadcasts carry order data that purchaseStateChanged reports order by
 * order. setContext has to run first, since it registers the receiver and every bind and bundle
 * uses mContext.
 */
package com.lorvibex.fuse.inapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.lorvibex.fuse.inapp.Consts.PurchaseState;
import com.lorvibex.fuse.inapp.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to Google Play's billing service: requests go through its binder, its answers come back
 * as broadcasts and go on to ResponseHandler.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {
	private static final String TAG = "BillingService";

	/**
	 * Set only by setContext; binding, unbinding and the package name in every request bundle go
	 * through it.
	 */
	private Context mContext;
	/**
	 * Null until onServiceConnected, and null again after a disconnect or a RemoteException, so
	 * the next runRequest binds again instead of calling a dead binder.
	 */
	private IMarketBillingService mService;

	// Requests waiting for the service to connect, and requests waiting for the store's answer
	private LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the store's request id; onReceive removes the entry when its RESPONSE_CODE arrives,
	 * so each answer is delivered once.
	 */
	private HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	abstract class BillingRequest {
		protected long mRequestId;

		/**
		 * True means sent, or queued behind a bind that started; a queued request runs only when
		 * onServiceConnected fires. False means the bind failed and nothing was queued.
		 */
		boolean runRequest() {
			if (mService != null) {
				runIfConnected();
				return true;
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		// A request the store takes is answered later by a RESPONSE_CODE broadcast, one it refuses at once
		void runIfConnected() {
			try {
				Bundle response = mService.sendBillingRequest(makeRequest());
				ResponseCode responseCode = ResponseCode.valueOf(
						response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
				// The -1 default marks a missing id, and only ids of 0 or more are stored:
				// RESULT_OK with no REQUEST_ID goes straight to responseCodeReceived(RESULT_OK)
				// and no broadcast is awaited.
				mRequestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
				if (responseCode == ResponseCode.RESULT_OK && mRequestId >= 0) {
					mSentRequests.put(mRequestId, this);
				} else {
					responseCodeReceived(responseCode);
				}
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed");
				// Dropping the binder makes the next runRequest bind again; this request is
				// answered with RESULT_SERVICE_UNAVAILABLE rather than retried.
				mService = null;
				responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		abstract Bundle makeRequest();

		abstract void responseCodeReceived(ResponseCode responseCode);
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		Bundle makeRequest() {
			return makeRequestBundle("CHECK_BILLING_SUPPORTED");
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			// Every code other than RESULT_OK, RESULT_SERVICE_UNAVAILABLE included, is reported as
			// not supported.
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		Bundle makeRequest() {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			return request;
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		@Override
		Bundle makeRequest() {
			return makeRequestBundle("RESTORE_TRANSACTIONS");
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
		// Both store broadcasts come to this one receiver; onReceive tells them apart by action.
		IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		mContext.registerReceiver(this, filter);
	}

	private boolean bindToMarketBillingService() {
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
		intent.setPackage(Consts.MARKET_PACKAGE);
		return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	public void unbind() {
		mContext.unregisterReceiver(this);
		try {
			// unbindService throws IllegalArgumentException when this connection was never bound,
			// for example when no request ever ran.
			mContext.unbindService(this);
		} catch (IllegalArgumentException e) {
			// not bound
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		// Queued requests run in the order they were queued; each either waits in mSentRequests or
		// is answered at once.
		while ((request = mPendingRequests.poll()) != null) {
			request.runIfConnected();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	// The store's answers
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
			// A missing id reads as -1, which never matches a stored key, so the broadcast is
			// dropped, as is any answer to an unknown id.
			BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			if (request != null) {
				// A missing response code defaults to RESULT_ERROR's ordinal, 6, so it is reported
				// as RESULT_ERROR.
				request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(
						Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
			}
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
			purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
		}
	}

	private void purchaseStateChanged(String signedData) {
		try {
			// With no orders array optJSONArray gives null, which the loop condition treats as
			// zero orders; text that is not a JSON object lands in the catch.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				// A bad order ends the loop there: orders before it are already reported, those
				// after it are not.
				JSONObject order = orders.getJSONObject(i);
				// A purchaseState outside 0 to 2 becomes CANCELED, and a missing developerPayload
				// is passed as null.
				ResponseHandler.purchaseResponse(mContext,
						PurchaseState.valueOf(order.getInt("purchaseState")), order.getString("productId"),
						order.getLong("purchaseTime"), order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase data: " + signedData);
		}
	}
}
