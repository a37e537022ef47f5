/*
 * Leaves cursor querying to subclasses of ContentCache and holds a nested SQLiteOpenHelper for
 * database "com.zenlabex.android" at version 1. Its create and upgrade hooks make no schema
 * changes. queryCursor throws AbstractMethodError, so any subclass whose cursors are requested
 * through getCursor must override it.
 */
package com.zenlabex.android.service.requests.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenlabex.android.utils.LogUtils;

public abstract class SqlDatabaseHelper extends ContentCache {
	/**
	 * The tag is passed through LogUtils.truncateTag before use.
	 */
	private static final String TAG = LogUtils.truncateTag("DatabaseHelper");

	private static class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context) {
			// The null argument selects the default cursor factory. Raising the version number
			// would route existing databases to onUpgrade, which does nothing.
			super(context, "com.zenlabex.android", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
			}
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	protected Cursor queryCursor() {
	    // Thrown at runtime, since the class compiles without forcing subclasses to override this
	    // method.
	    throw new AbstractMethodError();
	}
}
