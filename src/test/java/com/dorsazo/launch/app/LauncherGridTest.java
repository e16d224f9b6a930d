/*
 * Builds LaunchActivity on the default test device data and checks the home screen it renders. The
 * title bar shows the store name, description and city. Below it is a ViewPager of tile pages,
 * with one indicator child per page and the first one selected. The 2 s before setup let the
 * schedule start, and the 1 s after it lets the pages fill.
 */
package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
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

/** The home screen's grid (ST theme) built from the kept launch data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchTestApp.class)
public class LauncherGridTest {

    @Test
    public void showsTitleBarPagesAndIndicator() {
        LaunchTestApp.runFor(2000);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LaunchTestApp.runFor(1000);

        assertEquals("Hall 2 Store", ((TextView) activity.findViewById(R.id.tv_about_store_name)).getText().toString());
        assertEquals("Open 9 to 21", ((TextView) activity.findViewById(R.id.tv_about_desc)).getText().toString());
        assertEquals("Berlin", ((TextView) activity.findViewById(R.id.tv_city)).getText().toString());
        // A 320x470 screen gets one column of 7 tiles a page: 8 tiles make 2 pages.
        ViewPager pager = activity.findViewById(R.id.client_content);
        // With 8 tiles at 7 a page, the page count is ceil(8 / 7) = 2.
        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup indicator = activity.findViewById(R.id.vp_indicator);
        assertEquals(2, indicator.getChildCount());
        // Only the first indicator child is checked; it is selected because the pager starts on
        // page 0.
        assertTrue(indicator.getChildAt(0).isSelected());
        // The first page's RecyclerView holds tiles 1 to 7, and the 8th tile goes to page two.
        RecyclerView page = pager.getChildAt(0).findViewById(R.id.m_r_vpager);
        assertEquals(7, page.getAdapter().getItemCount());
        View first = page.getLayoutManager().findViewByPosition(0);
        // In this theme the tile label is in desc_tv, while MlyGridTest reads textView.
        assertEquals("Menu", ((TextView) first.findViewById(R.id.desc_tv)).getText().toString());
    }
}
