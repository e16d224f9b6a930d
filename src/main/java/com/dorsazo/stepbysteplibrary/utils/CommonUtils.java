/*
 * Static helpers that launch a named activity of another installed package in a new task, report
 * whether the screen record held by ScreenDataHelper is bound, and return the device model string.
 */
package com.dorsazo.stepbysteplibrary.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.base.data.ScreenInfo;

public class CommonUtils {

    public static void startSettingsActivity(String pkgName, String openApl, Context context) {
        // The launch is attempted only when the package is installed. Otherwise nothing happens
        // and the caller gets no signal.
        boolean isInstalled = PackageUtils.isApplicationAvilible(context, pkgName);
        if (isInstalled) {
            ComponentName componentName = new ComponentName(pkgName, openApl);
            try {
                Intent intent = new Intent();
                intent.setComponent(componentName);
                // NEW_TASK lets the activity start even when the context passed in is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A missing or refused activity is only logged, so the method returns normally
                // either way.
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean judgeIsBind() {
        ScreenInfo screenInfo = ScreenDataHelper.get().getScreenInfo();
        // A missing screen record counts as unbound, as does any bindState other than 1.
        if (screenInfo != null) {
            // bind state 1: screen is bound
            if (screenInfo.bindState == 1) {
                return true;
            }
        }
        return false;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
