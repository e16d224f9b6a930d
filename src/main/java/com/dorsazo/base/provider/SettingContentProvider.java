/*
 * A singleton client that watches another provider's settings URI and pushes three flags to
 * registered listeners. Construction registers a main-looper observer and runs checkUpdate once,
 * before any listener can be added; afterwards each change notification and each
 * checkFlowMenuState call rereads every row. Keys are matched per row, so a cursor holding several
 * recognized keys fires several callbacks in row order. A listener added later hears nothing until
 * the next change or an explicit check.
 */
package com.dorsazo.base.provider;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.util.ModifyList;

public class SettingContentProvider {

    private static final String TAG = "SettingContentProvider";
    private static volatile SettingContentProvider sSelf;
    private ModifyList<SettingsContentProviderImpl> mListenerList = new ModifyList<>();
    /**
     * Posting to the main looper makes observer-driven callbacks run on the main thread;
     * checkFlowMenuState runs them on the caller's thread.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            checkUpdate();
        }
    };
    /**
     * Columns are read by position, so the provider's cursor must keep key at index 1 and value at
     * index 2.
     */
    private static final int INDEX_KEY = 1;
    private static final int INDEX_VALUE = 2;

    private static final String KEY_FLOAT = "floatbuttonflag";
    private static final String KEY_LAUNCH = "launchReset";

    private static final String KEY_MODE = "launchMode";
    private static final Uri CONFIG_URI = Uri.parse("content://com.dorsazo.LkSetContentProvider.set");


    private SettingContentProvider() {
        // True also reports changes on URIs below CONFIG_URI.
        App.getAppContext().getContentResolver().registerContentObserver(CONFIG_URI, true, mObserver);
        checkUpdate();
    }

    /**
     * Double-checked locking; volatile makes the constructed instance visible to other threads.
     */
    public static SettingContentProvider get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (SettingContentProvider.class) {
            if (sSelf == null) {
                sSelf = new SettingContentProvider();
            }
        }
        return sSelf;
    }


    public void checkFlowMenuState() {
        checkUpdate();
    }

    public void addSettingContentProviderListener(SettingsContentProviderImpl listener) {
        if (listener == null) {
            return;
        }
        mListenerList.add(listener);
    }

    public void moveSettingContentProviderListener(SettingsContentProviderImpl listener) {
        if (listener == null) {
            return;
        }
        mListenerList.remove(listener);
    }

    private void checkUpdate() {
        try {
            ContentResolver resolver = App.getAppContext().getContentResolver();
            Cursor cursor = resolver.query(CONFIG_URI, null, null, null, null);
            if (cursor == null) {
                return;
            }
            try {
            while (cursor.moveToNext()) {
                String key = cursor.getString(INDEX_KEY);
                String value = cursor.getString(INDEX_VALUE);
                if (KEY_FLOAT.equals(key)) {
                    // Only "1" means true. A null value throws here, which skips the remaining
                    // rows; the outer catch logs it and the finally still closes the cursor.
                    boolean modeState = value.equals("1");
                    for (SettingsContentProviderImpl it : mListenerList) {
                        it.onFlowMenuState(modeState);
                    }
                } else if (KEY_LAUNCH.equals(key)) {
                    // Reset is a one-way signal: only "1" fires it, other values are ignored.
                    if (value.equals("1")) {
                        for (SettingsContentProviderImpl it : mListenerList) {
                            it.onLaunchAppResetState();
                        }
                    }
                } else if (KEY_MODE.equals(key)) {
                    boolean modeState = value.equals("1");
                    for (SettingsContentProviderImpl it : mListenerList) {
                        it.onLaunchModeState(modeState);
                    }
                }
            }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[MService]cursor for Exception", new Exception());
        }

    }

    /**
     * Callbacks receive no key or raw value; each fires once per matching row in every check.
     */
    public interface SettingsContentProviderImpl {

        void onFlowMenuState(boolean isOpen);

        void onLaunchAppResetState();

        void onLaunchModeState(boolean mode);
    }
}
