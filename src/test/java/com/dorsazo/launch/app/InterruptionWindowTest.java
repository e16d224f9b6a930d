package com.dorsazo.launch.app;

import static org.junit.Assert.assertNull;

import com.dorsazo.launch.LaunchTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Another app in front ends the interruption 3 s later, unless a new window of the interruption's
 * app comes first; the interruption then runs on to its own 5 s end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchTestApp.class)
public class InterruptionWindowTest {

    @Test
    public void aNewWindowOfItsAppKeepsTheInterruptionThatAnotherAppWouldEnd() {
        InterruptionTest.clickVideoTile();
        AppDeathReopenTest.event("resume_activity", "com.example.video/.MainActivity");
        AppDeathReopenTest.event("pause_activity", "com.example.video/.MainActivity");
        AppDeathReopenTest.event("resume_activity", "com.example.other/.MainActivity");
        AppDeathReopenTest.event("start_activity", "START u0 {flg=0x10000000 cmp=com.example.video/.PlayerActivity} from uid 10050");
        LaunchTestApp.runFor(3500);
        // still in front: the full-day chain has not gone on
        assertNull(LaunchTestApp.nextOpened());
    }
}
