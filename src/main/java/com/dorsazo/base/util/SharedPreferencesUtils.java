/*
 * Lazy singleton over the private "step_config" SharedPreferences of the app context. If that
 * context is null every write is dropped and reads return 0 or null, the same as a missing key.
 * Writes use commit(), which blocks the calling thread until the disk write finishes.
 */
package com.dorsazo.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import ashy.earl.common.app.App;

public class SharedPreferencesUtils {
    /**
     * Double-checked in getInstance; volatile publishes the finished instance to other threads.
     */
    public static volatile SharedPreferencesUtils instance;

    private SharedPreferencesUtils() {
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("step_config", Context.MODE_PRIVATE);
        }
    }


    /**
     * Field initializers run before the constructor body despite being declared below it, so
     * context is already set when the constructor checks it.
     */
    private Context context = App.getAppContext();
    private SharedPreferences sharedPreferences = null;


    public static SharedPreferencesUtils getInstance() {
        if (instance == null) {
            synchronized (SharedPreferencesUtils.class) {
                if (instance == null) {
                    instance = new SharedPreferencesUtils();
                }
            }
        }
        return instance;
    }


    public void putInt(String pKey, int pValue) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(pKey, pValue);
            // commit's success result is discarded.
            editor.commit();
        }
    }

    public void putLong(String pKey, long pValue) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(pKey, pValue);
            editor.commit();
        }
    }

    public void putString(String pKey, String pValue) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(pKey, pValue);
            editor.commit();
        }
    }

    /**
     * A missing key and a stored 0 both return 0.
     */
    public int getInt(String pKey) {
        if (sharedPreferences != null) {
            return sharedPreferences.getInt(pKey, 0);
        }
        return 0;
    }

    public String getString(String pKey) {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(pKey, null);
        }
        return null;
    }

    public long getLong(String pKey) {
        if (sharedPreferences != null) {
            return sharedPreferences.getLong(pKey, 0);
        }
        return 0;
    }

    /**
     * Removes the key whatever type its value has.
     */
    public void removeString(final String pKey) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(pKey);
            editor.commit();
        }
    }
}
