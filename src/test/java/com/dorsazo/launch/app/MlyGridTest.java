/*
 * Builds LaunchActivity on the "mly" device data and checks the first page. Its tiles sit in a
 * horizontal RecyclerView row of 7, and the first label reads Menu. The same 2 s before setup and
 * 1 s after it are used as in LauncherGridTest.
 */
package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorsazo.launch.LaunchTestApp;
import com.dorsazo.launch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The MLY theme: each page is a horizontal row of the button tiles only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MlyGridTest.Device.class)
public class MlyGridTest {
    public static class Device extends LaunchTestApp {
        @Override
        protected String device() {
            return "mly";
        }
    }

    @Test
    public void pagesShowTheButtonTilesInARow() {
        LaunchTestApp.runFor(2000);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LaunchTestApp.runFor(1000);
        ViewPager pager = activity.findViewById(R.id.client_content);
        RecyclerView row = pager.getChildAt(0).findViewById(R.id.m_r_vpager);
        // The cast throws ClassCastException if this theme's page uses a layout manager that is
        // not a LinearLayoutManager.
        assertEquals(RecyclerView.HORIZONTAL, ((androidx.recyclerview.widget.LinearLayoutManager) row.getLayoutManager()).getOrientation());
        assertEquals(7, row.getAdapter().getItemCount());
        // findViewByPosition returns null for a tile that has not been laid out, so tile 0 must be
        // on screen after the 1 s run.
        TextView label = row.getLayoutManager().findViewByPosition(0).findViewById(R.id.textView);
        assertEquals("Menu", label.getText().toString());
    }
}
