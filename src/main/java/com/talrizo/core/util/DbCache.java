/*
 * Stores each value as JSON text in one SQLite table keyed by a text primary key, through a single
 * process-wide SQLiteOpenHelper. save writes or replaces a row, and loadList reads the row back
 * and parses it as a list. All database access goes through synchronized static methods.
 */
package com.talrizo.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Values kept as JSON in a database table, one row a key.
 */
public class DbCache {

    private static Helper helper;
    private static Context helperContext;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Version 1, and onUpgrade does nothing, so raising the version alone leaves the table
            // as it is.
            super(context, "cache.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE cache (key TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db(Context context) {
        // Rebuilt only when called with a different application context; since application
        // contexts are compared, every activity of the app reuses one helper.
        if (helper == null || helperContext != context.getApplicationContext()) {
            helperContext = context.getApplicationContext();
            helper = new Helper(helperContext);
        }
        return helper.getWritableDatabase();
    }

    public static synchronized void save(Context context, String key, Object value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", JsonUtils.toJson(value));
        // The key is the primary key, so CONFLICT_REPLACE turns saving an existing key into an
        // overwrite rather than a second row.
        db(context).insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static synchronized String read(Context context, String key) {
        Cursor c = db(context).rawQuery("SELECT value FROM cache WHERE key = ?", new String[]{key});
        try {
            // Null when no row has the key; the cursor is closed even if reading fails.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static <T> List<T> loadList(Context context, String key, Class<T> type) {
        return JsonUtils.parseList(read(context, key), type);
    }
}
