/*
 * Watches a key/value content-provider table for changes and restarts the float menu service when
 * the stored "back_theme" value changes. One shared instance owns a single observer, so the same
 * object is used to register and to unregister it. When another source changes the table, onChange
 * calls updateContentProData. That method reads every row through getContentProData, compares
 * "back_theme" with the copy kept in SharedPreferencesUtil and saves the new value. Changes are
 * delivered only between registerContentProviderChange and unRegisterContentProviderChange.
 */
package com.dorsazo.floatmenulib.util;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;

import com.dorsazo.floatmenulib.FloatMenuApp;
import com.dorsazo.floatmenulib.global.ConfigConstant;

import java.util.HashMap;

public class ContentProviderUtil {

    private ContentProviderUtil() {
    }

    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, so that thread
     * must have one, and onChange runs on it.
     */
    private FloatButtonViewCR floatButtonViewCR = new FloatButtonViewCR(new Handler());

    private static ContentProviderUtil instance = null;

    /**
     * Creates the single instance lazily, taking the class lock only while it is still null.
     */
    public static ContentProviderUtil getInstance() {
        if (null == instance) {
            synchronized (ContentProviderUtil.class) {
                if (null == instance) {
                    instance = new ContentProviderUtil();
                }
            }
        }
        return instance;
    }

    //表内数据发生改变将回调
    public void registerContentProviderChange() {
        if (null != App.getAppContext()) {
            // Passing true also delivers changes made to URIs below FLOATVIEWURI.
            App.getAppContext().getContentResolver().registerContentObserver(Uri.parse(ConfigConstant.FLOATVIEWURI), true, floatButtonViewCR);
        }
    }

    public void unRegisterContentProviderChange() {
        if (null != App.getAppContext()) {
            // Only this same observer object can be unregistered, which is why it lives in the
            // singleton.
            App.getAppContext().getContentResolver().unregisterContentObserver(floatButtonViewCR);
        }
    }

    class FloatButtonViewCR extends ContentObserver {

        public FloatButtonViewCR(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            Log.d("launch", "[ContentProviderUtil] onChange selfChange:" + selfChange + "  uri：" + uri);
            // Changes flagged as this process's own are ignored.
            if (selfChange) return;

            if (updateContentProData()) {
                // Stopping and then starting the service makes it start again after the theme has
                // changed.
                FloatMenuApp.getAppContext().stopService(FloatMenuApp.serviceIntent);
                FloatMenuApp.getAppContext().startService(FloatMenuApp.serviceIntent);
            }
        }
    }

    /**
     * Returns true only when the table has "back_theme" and it differs from the stored value,
     * which is then saved. For example, stored "dark" and provider "light" saves "light" and
     * returns true, and the next call returns false. A missing stored value (null) also counts as
     * changed.
     */
    public boolean updateContentProData() {
        boolean guiChanged = false;
        HashMap<String, String> contentProData = getContentProData();
        if (contentProData != null && contentProData.containsKey("back_theme")) {
            String backTheme = contentProData.get("back_theme");
            String backThemeHasStore = SharedPreferencesUtil.getString("back_theme");
            if (!TextUtils.equals(backTheme, backThemeHasStore)) {
                guiChanged = true;
                SharedPreferencesUtil.putString("back_theme", backTheme);
            }
        }
        return guiChanged;
    }


    /**
     * Returns null when the query yields no cursor and an empty map when there are no rows. With
     * duplicate keys, the last row wins.
     */
    public HashMap<String, String> getContentProData() {
        HashMap<String, String> map = null;
        String[] mProjection = new String[]{
                "key",
                "value",
        };
        Cursor cursor = App.getAppContext().getContentResolver().query(ConfigConstant.floatViewUri, mProjection, null, null, null);
        if (cursor == null) {
            return null;
        }

        map = new HashMap<String, String>();
        String key;
        String value;
        int index = 0;
        while (cursor.moveToNext()) {
            key = cursor.getString(cursor.getColumnIndex("key"));
            value = cursor.getString(cursor.getColumnIndex("value"));
            map.put(key, value);
            // "count" ends as the zero-based index of the last row, so three rows give "2". A row
            // whose key is "count" is overwritten.
            map.put("count", index + "");
            Log.d("lk", "[ContentProviderUtil] getContentProData: " + " " + key + " " + " " + value);
            index++;
        }
        cursor.close();

        return map;
    }

}
