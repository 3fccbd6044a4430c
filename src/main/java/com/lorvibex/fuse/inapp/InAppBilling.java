/*
 * Bridges in-app billing to the native game, driven by broadcast intents whose "type" extra
 * selects an action. An "initiatePurchase" broadcast marks the game as listening, then registers
 * the observer, asks whether billing is supported and loads owned product ids from the purchase
 * database on a new thread, then requests the purchase. Observer callbacks update the supported
 * flag and the owned set, and forward outcomes through Jni.OnEventMessage2. A restore of past
 * transactions is requested on each supported check until one succeeds and sets a preference flag.
 */
package com.lorvibex.fuse.inapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import com.lorvibex.fuse.Jni;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Forwards in-app billing events to the native game as
 * Jni.OnEventMessage2(2, 3, result, itemId, message), where result is
 * 0 = restored, 1 = user cancelled, 2 = purchased, 3 = purchase failed.
 */
public class InAppBilling extends BroadcastReceiver{
	private BillingService mBillingService;
	private InAppPurchaseObserver mInAppPurchaseObserver;
	private Handler mHandler;
	private PurchaseDatabase mPurchaseDatabase;
	private Activity mContext;
	/**
	 * Holds ids loaded from the purchase database plus any reported as PURCHASED; refreshPurchases
	 * reports each one as restored.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	private static final String DB_INITIALIZED = "db_initialized";
	private static final String TAG = "InAppBilling";
	/**
	 * Starts true so a purchase can be tried before onBillingSupported answers; the observer sets
	 * it false when billing is reported unsupported.
	 */
	private boolean mIsSupported = true;
	/**
	 * onStart does nothing while this is false; only the broadcast types set or clear it.
	 */
	private boolean mGameListening = false; 
	private InAppBilling mInAppBilling = null;
	private String mPayloadContents = null;
    
	public InAppBilling(Activity context)
	{	
        mContext = context;
        // new Handler() binds to the calling thread's Looper, and the observer is built with it.
        mHandler = new Handler();
        mInAppPurchaseObserver = new InAppPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(mContext);
        
        mPurchaseDatabase = new PurchaseDatabase(mContext);
        
        mInAppBilling = this;
	}
	
	void purchase(String itemID) 
	{
		// Short-circuits, so requestPurchase is not called when billing is unsupported; an
		// unsupported service or a false return reports result 3 at once, with an empty developer
		// payload.
		if(!mIsSupported || !mBillingService.requestPurchase(itemID, ""))
		{
			// native posting the error.
			Jni.OnEventMessage2(2, 3, 3, itemID, "Purchase failed");
		}
    }
	
	public void onStart() {
		if(mGameListening)
		{
			ResponseHandler.register(mInAppPurchaseObserver);
			mBillingService.checkBillingSupported();
	        // Loading runs on a new thread and this returns at once.
	        initializeOwnedItems();
		}
    }
	
	public void onStop() {
		ResponseHandler.unregister(mInAppPurchaseObserver);
    }
	
	public void onDestroy() { 
	        mPurchaseDatabase.close(); 
	        mBillingService.unbind(); 
	} 
	
	private void restoreDatabase() {
        SharedPreferences prefs = mContext.getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        // A missing key reads as false, so restoreTransactions is requested on every supported
        // check until a RESULT_OK restore stores true.
        if (!initialized) {
            mBillingService.restoreTransactions();
        }
    }
	
	private void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }
    
    private void doInitializeOwnedItems() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        if (cursor == null) {
            return;
        }

        // Cleared only after a non-null cursor, so a null query result leaves the previous set as
        // it was.
        mOwnedItems.clear();
        try {
            // Throws if the "_id" column is absent; the finally block still closes the cursor.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                mOwnedItems.add(productId);
            }
        } finally {
            cursor.close();
        }
    }
    
    public void refreshPurchases()
    {
    	// Sends result 0 once per owned id; an empty set sends nothing.
    	Iterator<String> itor = mOwnedItems.iterator();
    	while(itor.hasNext())
    	{
    		String item = itor.next();
    		Jni.OnEventMessage2(2, 3, 0, item, "non-consumable item restored");
    	}
    }
	
	private class InAppPurchaseObserver extends PurchaseObserver
	{
		public InAppPurchaseObserver(Handler handler) {
            super(mContext, handler);
        }

		 @Override
	    public void onBillingSupported(boolean supported) {
	        if (supported) {
	            mIsSupported = true;
	            restoreDatabase();
	        } else {
	        	mIsSupported = false;
	        }
	    }
		 
		@Override
	    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
	            int quantity, long purchaseTime, String developerPayload) {
	        // Only PURCHASED adds the id and reports result 2; other states send nothing and
	        // remove nothing.
	        if (purchaseState == Consts.PurchaseState.PURCHASED) {
	            mOwnedItems.add(itemId);
	            
	            Jni.OnEventMessage2(2, 3, 2, itemId, "add message that make sence");
	        }
	    }
		 
		@Override
	    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
	            Consts.ResponseCode responseCode) {
	        // RESULT_OK sends nothing here; success reaches the game later through
	        // onPurchaseStateChange.
	        if (responseCode != Consts.ResponseCode.RESULT_OK) {
	        	if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
	        	{
	        		Jni.OnEventMessage2(2, 3, 1, request.mProductId, "user cancelled the purchase request");	
	        	}else
	        	{
	        		Jni.OnEventMessage2(2, 3, 3, request.mProductId, "purchase failed");
	        	}
	        }
	    }
		
		@Override
	    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
	            Consts.ResponseCode responseCode) {
	        // A failed restore leaves the flag unset, so the next supported check requests a
	        // restore again.
	        if (responseCode == Consts.ResponseCode.RESULT_OK) {
	            // Update the shared preferences so that we don't perform
	            // a RestoreTransactions again.
	            SharedPreferences prefs = mContext.getPreferences(Context.MODE_PRIVATE);
	            SharedPreferences.Editor edit = prefs.edit();
	            edit.putBoolean(DB_INITIALIZED, true);
	            edit.commit();
	        }
	    }
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{		
		String action = intent.getAction();
		// Other actions are ignored.
		if(action.equals("com.lorvibex.fuse.custom.intent.action.TEST"))
		{
			String type = intent.getStringExtra("type");
			
			if(type.equals("initiatePurchase"))
			{
				// Must be set before onStart, or onStart skips registering the observer and
				// checking support.
				mGameListening = true;
				onStart(); 
				String itemId = intent.getStringExtra("itemId");
				purchase(itemId);
				
			}else if(type.equals("refreshPurchases"))
			{
				refreshPurchases();
			}else if(type.equals("stopPurchases"))
			{
				// Unregisters the observer and reports result 1 for the given item, the same event
				// as a user cancel.
				mGameListening = false;
				onStop();
				String itemId = intent.getStringExtra("itemId");
				Jni.OnEventMessage2(2, 3, 1, itemId, "user cancelled the purchase request");	
			}
		}
		
	}
	
	private native void OnFailedToInitiatePurchase(String itemId);
}
