/*
 * Reads and writes single strings in one private preferences file named by ConfigConstant.SPFNAME,
 * through the FloatMenuApp context.
 */
package com.dorsazo.floatmenulib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsazo.floatmenulib.FloatMenuApp;
import com.dorsazo.floatmenulib.global.ConfigConstant;

public class SharedPreferencesUtil {
    public static void putString(String key, String value){
        SharedPreferences spFloat = FloatMenuApp.getAppContext().getSharedPreferences(ConfigConstant.SPFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spFloat.edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();
    }

    public static String getString(String key){
        SharedPreferences spFloat = FloatMenuApp.getAppContext().getSharedPreferences(ConfigConstant.SPFNAME, Context.MODE_PRIVATE);
        // Returns null when the key is absent.
        return spFloat.getString(key,null);
    }
}
