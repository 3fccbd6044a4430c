/*
 * Wraps a SQLite table whose single text primary-key column holds the product ids the user owns.
 * The constructor opens the database writable at once, creating the table on first use;
 * updatePurchase inserts or removes one id, queryAllPurchasedItems returns a cursor over every
 * row, and close() belongs after the last use of either.
 */
package com.lorvibex.fuse.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvibex.fuse.inapp.Consts.PurchaseState;

// The items the user owns, kept across restarts. The product id is the row's _id.
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	private static final String PURCHASED_PRODUCT_ID_COL = "_id";

	private DatabaseHelper mDatabaseHelper;
	/**
	 * Opened once in the constructor and shared by every call until close().
	 */
	private SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	// Keeps a purchased item, forgets a cancelled or refunded one; returns how many the user owns
	int updatePurchase(String productId, PurchaseState purchaseState) {
		if (purchaseState == PurchaseState.PURCHASED) {
			ContentValues values = new ContentValues();
			values.put(PURCHASED_PRODUCT_ID_COL, productId);
			// replace() is INSERT OR REPLACE, so buying an id already owned still leaves one row.
			mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
			// The count is 0 or 1, since the primary key allows an id at most once.
			return 1;
		}
		// Any other state deletes the row; deleting an absent id changes nothing and still returns
		// 0.
		mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[] { productId });
		return 0;
	}

	public Cursor queryAllPurchasedItems() {
		// The caller owns the returned cursor and must close it.
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, null, null, null, null, null, null);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
					+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
