package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;

import com.dorsazo.launch.LaunchTestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A daily time range opens its app when it starts on the clock and gives way to the full-day app
 * when it ends. The range is read on the wall clock, which goes on in real time here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TimeRangeTest.Device.class)
public class TimeRangeTest {
    public static class Device extends LaunchTestApp {
        @Override
        protected String device() {
            return "timerange";
        }

        /** The range's times in the file are offsets from now. */
        @Override
        protected void edit(JSONObject device) throws Exception {
            JSONObject range = device.getJSONObject("launch").getJSONArray("schedulers").getJSONObject(0)
                    .getJSONArray("timeRanges").getJSONObject(0);
            long now = System.currentTimeMillis();
            range.put("startTime", now + range.getLong("startTime"));
            range.put("endTime", now + range.getLong("endTime"));
        }
    }

    @Test
    public void opensTheRangesAppForItsTime() throws Exception {
        List<String> opened = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            LaunchTestApp.runFor(200);
            Thread.sleep(150);
            String app = LaunchTestApp.nextOpened();
            if (app != null && (opened.isEmpty() || !app.equals(opened.get(opened.size() - 1)))) {
                opened.add(app);
            }
        }
        // The schedule looks 5 s ahead: the range (12 s to 18 s after the app's start) runs from
        // about 7 s to 13 s.
        assertEquals(List.of("com.example.menu", "com.example.video", "com.example.menu"), opened);
    }
}
