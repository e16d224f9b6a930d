/*
 * Exposes one SQLite table of key/value text rows through the ContentProvider interface. onCreate
 * only builds the DatabaseHelper, and each query, insert, delete or update opens the database
 * itself. None of them read the URI to pick a table; they all act on settingsConfig. Writes that
 * change rows call notifyChange on the URI, and cursors from query are registered on their URI, so
 * those cursors can learn of the change.
 */
package com.dorsazo.stepbysteplibrary.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.sql.SQLException;

public class GuideFlagContentProvider extends ContentProvider {


    private DatabaseHelper dbHelper;

    /**
     * On first open the helper creates the table. When the version number changes, onUpgrade drops
     * the table and recreates it, so every stored row is lost.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper{
        public DatabaseHelper(Context context){

            super(context,DATABASE_NAME,null,DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            //创建表 自增id 存数键值对
            db.execSQL("create table if not exists settingsConfig(id integer primary key autoincrement,"
                    + "key TEXT,value TEXT"+");");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }


    private static final  String DATABASE_NAME = "settingsConfig.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "settingsConfig";



    /**
     * Each write method reassigns this shared field before using it.
     */
    private SQLiteDatabase sqlDB;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        //这个方法会被ContentResolver的对应调用方法调用
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        queryBuilder.setTables(TABLE_NAME);
        // No grouping or having clause is applied; projection, selection and sort order pass
        // straight through.
        Cursor cursor = queryBuilder.query(db,
                projection,
                selection,
                selectionArgs,null,null,
                sortOrder);
        // The cursor is registered on the query URI so a later notifyChange on that URI reaches
        // it.
        cursor.setNotificationUri(getContext().getContentResolver(),uri);

        return cursor;
    }


    @Override
    public String getType(Uri uri) {

        // No MIME type is given for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        sqlDB = dbHelper.getWritableDatabase();
        // insert returns -1 on failure. On success, an id of 7 makes the returned URI the request
        // URI with "/7" appended.
        long id = sqlDB.insert(TABLE_NAME, "", values);
        Log.d("lk","lk----insert id:"+id);
        if(id>0){
            Uri insertUri = ContentUris.withAppendedId(uri, id);
            Log.d("lk","lk----insert rowUri:"+insertUri.toString());
            getContext().getContentResolver().notifyChange(insertUri, null);

            return insertUri;
        }
        try {
            // The exception is thrown and caught at once, so the caller only gets null back and a
            // stack trace is printed.
            throw new SQLException("Failed to insert row into" + uri);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        sqlDB = dbHelper.getWritableDatabase();
        // Returns the number of deleted rows; notifies the URI when at least one row was deleted.
        int rowId = sqlDB.delete(TABLE_NAME, selection, selectionArgs);
        if(rowId>0){
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowId;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        sqlDB = dbHelper.getWritableDatabase();
        // update returns how many rows changed, and observers are notified only when that count is
        // above zero.
        int rowId = sqlDB.update(TABLE_NAME, values, selection, selectionArgs);
        if(rowId>0){
            Uri rowUri = ContentUris.withAppendedId(uri,rowId);
            Log.d("lk","lk----update rowUri:"+rowUri.toString());
            getContext().getContentResolver().notifyChange(rowUri, null);
        }
        return rowId;

    }
}
