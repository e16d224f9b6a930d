/*
 * Checks, on device data "one", that the broadcast saying LaunchActivity resumed stops the
 * schedule from reopening its app for 10 s. The test advances virtual time with
 * LaunchTestApp.runFor and reads opens from LaunchTestApp.nextOpened, where null means nothing
 * opened in that window, so each pair of runFor and assertion pins when an open happens.
 */
package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.dorsazo.launch.LaunchTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** 10 s after the launcher comes back to the front, the schedule is started again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KeepLaunchNormalTest.Device.class)
public class KeepLaunchNormalTest {
    public static class Device extends LaunchTestApp {
        @Override
        protected String device() {
            return "one";
        }
    }

    @Test
    public void restartsTheSchedule10sAfterTheLauncherResumes() {
        // The first 2 s let the schedule start and open its app.
        LaunchTestApp.runFor(2000);
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());
        // The action extra names the event and the parameter extra names the component that was
        // resumed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dorsazo.activity.life.cycle")
                .putExtra("action", "resume_activity")
                .putExtra("parameter", "com.dorsazo.launch/com.dorsazo.launch.app.LaunchActivity"));
        // Another app in front ends the running item 3 s later; the chain reopens its only app.
        LaunchTestApp.runFor(500);
        assertNull(LaunchTestApp.nextOpened());
        // By 0.5 + 3 = 3.5 s after the broadcast, the item's 3 s end has passed and its app has
        // been opened again.
        LaunchTestApp.runFor(3000);
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());
        // The quiet window runs to 9.5 s; the next 1 s reaches 10.5 s, past the 10 s restart.
        LaunchTestApp.runFor(6000);
        assertNull(LaunchTestApp.nextOpened());
        LaunchTestApp.runFor(1000);
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());
    }
}
