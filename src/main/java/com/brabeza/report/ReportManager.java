/*
 * Lazily builds one shared reporter that looks up the app's package name and version once, then
 * sends crash files as app_crash events through the report client. Each event carries device and
 * package details. Construction queries the package manager through App.getAppContext(), so get()
 * must only be called once that context is available.
 */
package com.brabeza.report;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import ashy.earl.common.app.App;
import ashy.earl.common.util.L;

import com.dorsazo.data.EventFile;
import com.dorsazo.new_report.ReportClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportManager {
    /**
     * Volatile so a thread taking the unlocked fast path in get() sees a fully constructed
     * instance.
     */
    private static volatile ReportManager sSelf;

    private ReportClient mReportClient;
    /**
     * Filled by getAppInfo; both stay null if the package lookup fails, and JSONObject.put then
     * drops the key from the report.
     */
    private static String pkgVersion;
    private static String pkgName;

    /**
     * Double-checked locking: the second null check inside the lock stops two racing threads from
     * each creating an instance.
     */
    public static ReportManager get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (ReportManager.class) {
            if (sSelf == null) {
                sSelf = new ReportManager();
            }
        }
        return sSelf;
    }

    private ReportManager() {
        // Runs before the client is fetched, so the package fields are set before any report can
        // be sent.
        getAppInfo();
        mReportClient = ReportClient.get();
    }

    private void getAppInfo() {
        // 获取packagemanager的实例
        PackageManager packageManager = App.getAppContext().getPackageManager();

        try {
            pkgName = App.getAppContext().getPackageName();
            PackageInfo packInfo = packageManager.getPackageInfo(pkgName, 0);
            pkgVersion = packInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    /**
     * Sends the file as an app_crash event; errors are printed or logged and never reach the
     * caller.
     */
    public void reportCrashInfo(File file) {
        long time = System.currentTimeMillis();
        JSONObject params;
        try {
            params = new JSONObject();
            // Stored in whole seconds, so 1234567 ms becomes 1234.
            params.put("created_tm", time / 1000L);
            params.put("rom_model", Build.MODEL);
            params.put("rom_code", Build.VERSION.INCREMENTAL);
            params.put("pkg_name", pkgName);
            params.put("pkg_version", pkgVersion);
            params.put("type", "jvmCrash");

            mReportClient.reportEventWithFile("app_crash", params.toString(),
                    new EventFile[]{new EventFile("files", file)});

            L.i("report", " %s reportCrashInfo   params =%s  ", "ReportManager", params.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            L.i("report", " %s reportCrashInfo   params error", "ReportManager");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
