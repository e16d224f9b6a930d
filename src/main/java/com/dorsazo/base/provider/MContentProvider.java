/*
 * Serves a single SQLite table, launchConfig in launchConfig.db, as a content provider. Every
 * operation uses that table whatever the URI path; the URI only shapes the change notifications
 * and the returned insert URI. onCreate only builds the helper, so the database file is opened or
 * created on the first query, insert, delete or update. Insert, delete and update notify observers
 * only when a row was actually written or removed.
 */
package com.dorsazo.base.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import ashy.earl.common.util.L;

public class MContentProvider extends ContentProvider {
    private static final String TAG = "MContentProvider";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "launchConfig";
    private static final String DATABASE_NAME = "launchConfig.db";
    private DatabaseHelper dbHelper;
    /**
     * Reassigned by insert, delete and update; query uses its own local variable instead.
     */
    private SQLiteDatabase sqlDB;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase sqlDB = dbHelper.getReadableDatabase();
        queryBuilder.setTables(TABLE_NAME);
        Cursor c = queryBuilder.query(sqlDB, strings, s,
                strings1, null, null, s1);
        // Registers the cursor on the request URI so it is told of later notifyChange calls on it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        sqlDB = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, and autoincrement ids start at 1, so id > 0
        // means a row was added.
        long id = sqlDB.insert(TABLE_NAME, "", contentValues);
        L.d("launch", "%s~ insert  id:%d", TAG, id);
        if (id > 0) {
            Uri insertUri = ContentUris.withAppendedId(uri, id);
            L.d("launch", "%s~ insert  uri:%s", TAG, insertUri.toString());
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        L.d("launch", "%s~ Failed to insert row into uri=%s", TAG, uri);
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        sqlDB = dbHelper.getWritableDatabase();
        int rowsDeleted = sqlDB.delete(TABLE_NAME, s, strings);
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        sqlDB = dbHelper.getWritableDatabase();
        int rowsUpdate = sqlDB.update(TABLE_NAME, contentValues, s, strings);
        if (rowsUpdate > 0) {
            // The appended number is the count of rows changed, not a row id: updating two rows
            // notifies uri/2.
            Uri updateUri = ContentUris.withAppendedId(uri, rowsUpdate);
            L.d("launch", "%s~ update  uri:%s", TAG, updateUri.toString());
            getContext().getContentResolver().notifyChange(updateUri, null);
        }
        return rowsUpdate;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // A null DatabaseErrorHandler makes SQLite use its default handler.
            super(context, DATABASE_NAME, null, DATABASE_VERSION, null);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("create table if not exists " + TABLE_NAME +
                    "(id integer primary key autoincrement," +
                    "key TEXT," +
                    "value TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            // Drops all stored rows before recreating the table; runs only when DATABASE_VERSION
            // is raised above the file's version.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(sqLiteDatabase);
        }

    }
}
