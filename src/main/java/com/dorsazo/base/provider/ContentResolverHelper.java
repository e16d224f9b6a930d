/*
 * Reads and writes key/value rows through the app's ContentResolver at LaunchConfig.CONTENT_URI.
 * updateRecord depends on getLaunchConfigRecord: it loads every row into a map first, then updates
 * only the row whose key and current value both match.
 */
package com.dorsazo.base.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ashy.earl.common.util.L;

import com.dorsazo.base.LaunchConfig;

import java.util.HashMap;

public class ContentResolverHelper {
    private static final String TAG = "ContentResolverHelper";
    private Context mContext;

    public ContentResolverHelper(Context mContext) {
        this.mContext = mContext;
    }

    public void insertRecord(String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);
        mContext.getContentResolver().insert(LaunchConfig.CONTENT_URI, contentValues);
    }

    public void updateRecord(String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);

        // The map supplies the key's current value for the where clause; if the query returns null
        // the update is skipped entirely.
        HashMap<String, String> hashMap = getLaunchConfigRecord();
        if (hashMap == null) {
            L.i("launch", "%s~ getLaunchConfigRecord hashMap  null", TAG);
            return;
        }
        mContext.getContentResolver().update(LaunchConfig.CONTENT_URI,
                contentValues,
                "key =? and value =? ",
                new String[]{key, hashMap.get(key)});
    }

    /**
     * A null selection deletes every row at the URI.
     */
    public void deleteLaunchConfigRecord(){
        mContext.getContentResolver().delete(LaunchConfig.CONTENT_URI, null, null);
    }

    public HashMap<String, String> getLaunchConfigRecord() {
        String[] clums = {"key", "value"};
        Uri quertUri = LaunchConfig.CONTENT_URI;
        Cursor cursor = mContext.getContentResolver().query(quertUri, clums, null, null, null);
        if (cursor == null) {
            return null;
        }
        int count = 0;
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // Rows with a repeated key keep the last value read.
        while (cursor.moveToNext()) {
            hashMap.put(cursor.getString(cursor.getColumnIndex("key")),
                    cursor.getString(cursor.getColumnIndex("value")));
            // Overwritten on each row with the index before incrementing, so three rows leave "2";
            // a stored row whose key is "count" is overwritten too.
            hashMap.put("count", count + "");
            count++;
        }
        cursor.close();
        return hashMap;
    }
}
