/*
 * Handles uncaught exceptions: it logs the stack trace, writes it to a per-process file in the
 * app's files directory, passes that file to ReportManager, and ends the process. get() creates
 * the single instance lazily, using double-checked locking on the volatile field.
 */
package com.dorsazo.launch.app;

import android.content.Context;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.util.L;
import ashy.earl.common.util.Util;

import com.brabeza.report.ReportManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MCrashHandler implements Thread.UncaughtExceptionHandler {

    private static volatile MCrashHandler sSelf;
    private File tempFile;
    private static final String TAG = "MCrashHandler";

    public static MCrashHandler get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (MCrashHandler.class) {
            if (sSelf == null) {
                sSelf = new MCrashHandler();
            }
        }
        return sSelf;
    }

    private MCrashHandler() {
        String currentProcessName = Util.currentProcessName().replaceAll(":","@");
        Context context = App.getAppContext();
        tempFile = new File(context.getFilesDir(), "/log_crash_" + currentProcessName + ".txt");
        // The report client connects in the background and drops reports until then: made here, at
        // start, it is connected when a crash comes.
        ReportManager.get();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        String stackTraceString = Log.getStackTraceString(e);
        L.e("launch", e, "ex= %s",stackTraceString);
        FileWriter fileWriter  = null;
        BufferedWriter mBufferedWriter = null;
        try {
            // FileWriter without append overwrites the file, so it holds only the latest crash. If
            // writing fails, the file is still passed to the report call.
            fileWriter = new FileWriter(tempFile);
            mBufferedWriter = new BufferedWriter(fileWriter);
            mBufferedWriter.write(stackTraceString);
            mBufferedWriter.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        ReportManager.get().reportCrashInfo(tempFile);
        // Exit code 0 ends the process as soon as the report call returns.
        System.exit(0);
    }
}
