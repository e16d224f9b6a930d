package com.dorsazo.launch.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import ashy.earl.common.app.App;
import ashy.earl.common.util.L;
import ashy.earl.magicshell.clientapi.RuntimeModule;

import com.dorsazo.base.data.GridData;
import com.dorsazo.launch.web.DorsazoWebView;
import com.dorsazo.launch.web.FrameworkWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Helpers of the launcher: screen size, grid paging, app icons and opening other apps in front or
 * as services.
 */
public class LaunchUtil {
    private static final String TAG = "LaunchUtil";

    /**
     * The real size of the default display, system bars included.
     */
    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Splits the grids into pages of row * column cells, keyed from 1. A grid with gridSize above 1
     * takes gridSize cells, and a page is closed once its cells are used up, the way
     * ClientAdapter.getPageCount counts them.
     */
    public static HashMap<Integer, ArrayList<GridData>> getPagingData(List<GridData> clients, int row, int column) {
        HashMap<Integer, ArrayList<GridData>> pages = new HashMap<>();
        int pageCells = row * column;
        int page = 1;
        int usedCells = 0;
        ArrayList<GridData> current = new ArrayList<>();
        for (GridData gridData : clients) {
            current.add(gridData);
            usedCells += gridData.gridSize > 1 ? gridData.gridSize : 1;
            if (usedCells >= pageCells) {
                pages.put(page, current);
                page++;
                usedCells = 0;
                current = new ArrayList<>();
            }
        }
        if (!current.isEmpty()) {
            pages.put(page, current);
        }
        return pages;
    }

    /**
     * The icon of an installed app, or null when the package is not installed.
     */
    public static Drawable getAppIcon(Context context, String pkg) {
        try {
            return context.getPackageManager().getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            L.w("launch", "~ %s [getAppIcon] not installed: %s", TAG, pkg);
            return null;
        }
    }

    /**
     * The H5 app's name: the last path segment of the first "root_path" param, so "a/b/site" and
     * "a/b/site/" both give "site". Null when there is no such param.
     */
    public static String splitH5AppName(List<GridData.IntentItem> params) {
        if (params == null) {
            return null;
        }
        for (GridData.IntentItem item : params) {
            if ("root_path".equals(item.intentKey)) {
                String[] array = item.intentValue.split("/");
                if (array.length > 0) {
                    return array[array.length - 1];
                }
                return null;
            }
        }
        return null;
    }

    /**
     * A new list with the first of each equal string, in their order.
     */
    public static List<String> removeDuplicate(List<String> list) {
        return new ArrayList<>(new LinkedHashSet<>(list));
    }

    /**
     * Opens the app in front: the named activity when componentName is a class name, else the
     * app's launch activity. Each param becomes a string extra. False when the app is not
     * installed, is disabled, has no such activity or can't be started.
     */
    public static boolean openForFontDoorActivity(Context context, String pkg, String componentName,
                                                  List<GridData.IntentItem> params) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            if (!info.enabled) {
                L.w("launch", "~ %s [openForFontDoorActivity] disabled: %s", TAG, pkg);
                return false;
            }
            Intent intent;
            if (isClassName(componentName)) {
                intent = new Intent();
                intent.setClassName(pkg, componentName);
            } else {
                intent = pm.getLaunchIntentForPackage(pkg);
                if (intent == null) {
                    L.w("launch", "~ %s [openForFontDoorActivity] no launch activity: %s", TAG, pkg);
                    return false;
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            putParams(intent, params);
            context.startActivity(intent);
            L.i("launch", "~ %s [openForFontDoorActivity] %s", TAG, intent);
            return true;
        } catch (Exception e) {
            L.e("launch", e, "~ %s [openForFontDoorActivity] can't open %s/%s", TAG, pkg, componentName);
            return false;
        }
    }

    /**
     * Starts the app's service: the named one when componentName is a class name, else the first
     * service the app declares. Each param becomes a string extra.
     */
    public static void openForService(Context context, String pkg, String componentName,
                                      List<GridData.IntentItem> params) {
        try {
            String serviceName = componentName;
            if (!isClassName(serviceName)) {
                PackageInfo info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SERVICES);
                if (info.services == null || info.services.length == 0) {
                    L.w("launch", "~ %s [openForService] no service in %s", TAG, pkg);
                    return;
                }
                serviceName = info.services[0].name;
            }
            Intent intent = new Intent();
            intent.setClassName(pkg, serviceName);
            putParams(intent, params);
            context.startService(intent);
            L.i("launch", "~ %s [openForService] %s", TAG, intent);
        } catch (Exception e) {
            L.e("launch", e, "~ %s [openForService] can't start %s/%s", TAG, pkg, componentName);
        }
    }

    public static DorsazoWebView newCompatibleWebView(Context context) {
        return new FrameworkWebView(context);
    }

    /**
     * The last input event from "dumpsys input": {"age", ms since it}, taken from the newest entry
     * of the dispatcher's RecentQueue, e.g. "age=1234.5ms" gives {"age", "1234.5"}. Null when the
     * privileged shell is not there or shows no recent event.
     */
    public static String[] parseDumpsysInputEvent() {
        String dump = RuntimeModule.get().helperSimpleShell("dumpsys input");
        if (dump == null) {
            return null;
        }
        int queue = dump.indexOf("RecentQueue");
        if (queue < 0) {
            return null;
        }
        int end = dump.indexOf("PendingEvent", queue);
        String recent = end < 0 ? dump.substring(queue) : dump.substring(queue, end);
        int age = recent.lastIndexOf("age=");
        if (age < 0) {
            return null;
        }
        int ms = recent.indexOf("ms", age);
        if (ms < 0) {
            return null;
        }
        return new String[]{"age", recent.substring(age + "age=".length(), ms).trim()};
    }

    private static boolean isClassName(String componentName) {
        return !TextUtils.isEmpty(componentName) && componentName.contains(".");
    }

    private static void putParams(Intent intent, List<GridData.IntentItem> params) {
        if (params == null) {
            return;
        }
        for (GridData.IntentItem item : params) {
            intent.putExtra(item.intentKey, item.intentValue);
        }
    }
}
