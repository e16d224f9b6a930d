/*
 * Runs the app configured as KeepLaunchNormalTest.Device and checks two debug broadcasts through
 * Robolectric's captured log. The dumpsys broadcast must log the normal launch list, including its
 * package. A focused-activity event must leave no line under the "launch" tag until the log
 * broadcast is sent, and that broadcast is sent only after the "all" tag is made loggable at
 * DEBUG.
 */
package com.dorsazo.launch.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import com.dorsazo.launch.LaunchTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The debug broadcasts: ashy.earl.dumpsys logs the schedulers' lists; ashy.launch.log turns the
 * "launch" log on once the "all" tag is loggable at DEBUG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KeepLaunchNormalTest.Device.class)
public class DebugBroadcastsTest {

    /**
     * True when any captured message under the tag contains part; a substring match, so a longer
     * message containing it also counts.
     */
    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a focused-activity lifecycle event for com.example.menu and gives the app 100 ms of
     * run time to handle it.
     */
    private static void activityEvent() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dorsazo.activity.life.cycle")
                .putExtra("action", "focused_activity").putExtra("parameter", "com.example.menu/.MainActivity"));
        LaunchTestApp.runFor(100);
    }

    @Test
    public void dumpsysListsTheSchedulesAndLogToggleTurnsOnLaunchLog() {
        LaunchTestApp.runFor(2000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ashy.earl.dumpsys"));
        LaunchTestApp.runFor(100);
        assertTrue(logged("ItemControl", "normal Launch list:"));
        assertTrue(logged("ItemControl", "appPackage:com.example.menu"));

        activityEvent();
        assertFalse(logged("launch", "focused_activity"));
        // Made loggable before the toggle is sent, so the toggle finds the tag already at DEBUG.
        ShadowLog.setLoggable("all", Log.DEBUG);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ashy.launch.log"));
        LaunchTestApp.runFor(100);
        activityEvent();
        assertTrue(logged("launch", "focused_activity"));
    }
}
