/*
 * Small static helpers: number parsing with a fallback value, the display's full size in pixels,
 * and a check of whether a package is enabled, made through the application context's
 * PackageManager.
 */
package com.dorsazo.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import ashy.earl.common.app.App;

public class Util {

    /**
     * Returns def when the text is null or not a number.
     */
    public static int String2Int(String text, int def) {
        if (text == null) return def;
        try {
            // parseInt does not trim whitespace or accept decimals, so " 5" or "5.0" returns def.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float String2Float(String text, float def) {
        if (text == null) return def;
        try {
            // Unlike the int variant, parseFloat trims surrounding whitespace and accepts forms
            // such as "NaN" and "1e3".
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int getScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics measures the whole display, system bars included. Width and height follow
        // the display's current rotation.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * True when the package is not installed or its application is disabled.
     */
    public static boolean isAppDisabled(String packageName) {
        PackageManager pm = App.getAppContext().getPackageManager();
        try {
            // Flags 0 asks for no extra data; only the enabled bit is read.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return !info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
