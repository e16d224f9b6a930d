/*
 * Checks, on a device whose app reports itself as "unbound", that the bind screen gets started by
 * itself. It then checks what happens after another app's activity start is reported through the
 * lifecycle broadcast. Time moves only through LaunchTestApp.runFor, and each started activity is
 * read from Robolectric's queue. Clearing that queue between phases keeps earlier starts from
 * being read as later ones.
 */
package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.launch.LaunchTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** While the screen is unbound the bind screen is kept in front of any other app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BindLockTest.Device.class)
public class BindLockTest {
    /**
     * Application whose device() answers "unbound", the state under which the bind screen is
     * expected.
     */
    public static class Device extends LaunchTestApp {
        @Override
        protected String device() {
            return "unbound";
        }
    }

    /**
     * Takes the oldest unread started activity off Robolectric's queue and gives its short class
     * name, or null when the queue is empty; each call consumes one entry.
     */
    private static String nextActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void bringsTheBindScreenBackOverAnotherApp() {
        LaunchTestApp.runFor(2000);
        assertEquals("com.dorsazo.stepbysteplibrary.activity.BindScreenActivity", nextActivity());
        // The bind screen reports itself open; the retries stop.
        ScreenDataHelper.get().setBindOpenState(true);
        LaunchTestApp.runFor(1000);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // Reset so the app sees the bind screen as closed again before the other app's starts are
        // reported.
        ScreenDataHelper.get().setBindOpenState(false);
        // A start the ROM reports without "from <uid>" is passed over.
        for (String from : new String[] {"", " from uid 10050"}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dorsazo.activity.life.cycle")
                    .putExtra("action", "start_activity")
                    .putExtra("parameter", "START u0 {flg=0x10000000 cmp=com.example.menu/.MainActivity}" + from));
        }
        LaunchTestApp.runFor(500);
        // Half a second after the reported starts nothing has been started, and the bind screen is
        // back 1.5 s after them, so it returns only after a delay.
        assertNull(nextActivity());
        LaunchTestApp.runFor(1000);
        assertEquals("com.dorsazo.stepbysteplibrary.activity.BindScreenActivity", nextActivity());
    }
}
