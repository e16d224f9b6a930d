package com.dorsazo.stepbysteplibrary.utils;

import android.content.Context;

import com.dorsazo.stepbysteplibrary.activity.FragmentBind;

public class PackageUtils {

    /**
     * True when packageName is installed; FragmentBind.isInstall does the check.
     */
    public static boolean isApplicationAvilible(Context context, String packageName) {
        return FragmentBind.isInstall(context, packageName);
    }
}
