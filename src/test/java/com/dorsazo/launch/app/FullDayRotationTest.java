package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorsazo.launch.LaunchTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The full-day chain: each app opens in turn, the next when one ends (its 5 s without input). */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchTestApp.class)
public class FullDayRotationTest {

    @Test
    public void opensTheNextAppWhenOneEnds() {
        LaunchTestApp.runFor(2000);
        // The title (no app) is skipped; the menu is the first app of the chain.
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());
        LaunchTestApp.runFor(3000);
        assertNull(LaunchTestApp.nextOpened());
        LaunchTestApp.runFor(3000);
        assertEquals("com.example.video", LaunchTestApp.nextOpened());
    }
}
