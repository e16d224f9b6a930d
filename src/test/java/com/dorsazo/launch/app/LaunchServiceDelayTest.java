/*
 * Checks that a delayed open asked for over LaunchService's binder is dropped when a second
 * request comes before the delay ends. The first call asks for com.example.video with delay_time
 * 3. Half a second later, a call for com.example.menu opens that app at once.
 */
package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.IBinder;

import com.dorsazo.launch.LaunchTestApp;
import com.dorsazo.launch.server.LaunchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An app opened after a delay by another app's call, replaced by a new call first, stays closed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KeepLaunchNormalTest.Device.class)
public class LaunchServiceDelayTest {

    @Test
    public void aReplacedDelayedOpenStaysClosed() throws Exception {
        LaunchTestApp.runFor(2000);
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());
        IBinder binder = Robolectric.setupService(LaunchService.class).onBind(new Intent());
        LaunchServiceTest.openApp(binder, "{\"package_name\":\"com.example.video\",\"time_out\":30,\"delay_time\":3}");
        LaunchTestApp.runFor(500);
        // This call replaces the pending video request, which has 2.5 s of its delay left.
        LaunchServiceTest.openApp(binder, "{\"package_name\":\"com.example.menu\",\"time_out\":30}");
        LaunchTestApp.runFor(500);
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());
        // The run reaches 4 s after the video call, beyond its delay, so an open of the video
        // would show up here.
        LaunchTestApp.runFor(3000);
        assertNull(LaunchTestApp.nextOpened());
    }
}
