package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorsazo.launch.LaunchTestApp;
import com.dorsazo.launch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A tile click becomes an interruption that opens the tile's app in front of the schedule; when
 * it ends (5 s without input) the stack pops and the schedule goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchTestApp.class)
public class InterruptionTest {

    /** Clicks the second tile, which opens com.example.video as an interruption. */
    static void clickVideoTile() {
        LaunchTestApp.runFor(2000);
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LaunchTestApp.runFor(500);
        ViewPager pager = activity.findViewById(R.id.client_content);
        RecyclerView page = pager.getChildAt(0).findViewById(R.id.m_r_vpager);

        page.getLayoutManager().findViewByPosition(1).performClick();
        LaunchTestApp.runFor(500);
        assertEquals("com.example.video", LaunchTestApp.nextOpened());
        assertNull(LaunchTestApp.nextOpened());
    }

    @Test
    public void tileClickOpensItsAppThenTheScheduleComesBack() {
        clickVideoTile();
        // Popped after 5 s without input: the full-day chain goes on with its next app.
        LaunchTestApp.runFor(6000);
        assertEquals("com.example.video", LaunchTestApp.nextOpened());
    }
}
