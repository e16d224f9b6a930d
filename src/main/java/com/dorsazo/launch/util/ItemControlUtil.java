package com.dorsazo.launch.util;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the launch engine's times for its logs and dumps.
 */
public class ItemControlUtil {

    /**
     * An elapsedRealtime-based time as wall-clock time with the year, e.g. "2026-03-07 10:00:05.120".
     */
    public static String getDumpYearSystemClock(long elapsedRealtime) {
        long wallTime = System.currentTimeMillis() - SystemClock.elapsedRealtime() + elapsedRealtime;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(wallTime));
    }
}
