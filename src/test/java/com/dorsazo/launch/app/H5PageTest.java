/*
 * Runs the launcher on the "h5" device with an empty-valued key appended to the page URL, then
 * checks that the activity's H5 container loads the local page and that the page's JS bridge
 * "Android" drives the launcher. Calling onLoadData makes the launcher answer through a
 * javascript: URL, and onInteractive with a grid id opens an app. Each step advances the test
 * clock with runFor before asserting, so the posted work has run.
 */
package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorsazo.launch.LaunchTestApp;
import com.dorsazo.launch.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The H5 theme: the local page with its JS bridge "Android" (onLoadData, onInteractive). */
@RunWith(RobolectricTestRunner.class)
@Config(application = H5PageTest.Device.class)
public class H5PageTest {
    public static class Device extends LaunchTestApp {
        @Override
        protected String device() {
            return "h5";
        }

        /** A key with no value ("bg_img_v=") is skipped. */
        @Override
        protected void edit(JSONObject device) throws Exception {
            JSONObject launch = device.getJSONObject("launch");
            // The later check that the loaded URL equals the bare file path relies on this empty
            // "bg_img_v" key leaving the page URL unchanged.
            launch.put("loadH5Url", launch.getString("loadH5Url") + "&bg_img_v=");
        }
    }

    @Test
    public void loadsThePageAndAnswersItsBridge() throws Exception {
        LaunchTestApp.runFor(2000);
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LaunchTestApp.runFor(500);
        // The WebView is taken as the first child of the H5 container, so it must be the only or
        // first view added there.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.h5_containter)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:////sdcard/h5/shop/index.html", shadow.getLastLoadedUrl());
        Object bridge = shadow.getJavascriptInterface("Android");

        // Reflection is needed because getJavascriptInterface returns a plain Object whose class
        // is not visible to this test.
        bridge.getClass().getMethod("onLoadData").invoke(bridge);
        LaunchTestApp.runFor(500);
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith("javascript:window.doObtainLoadData({"));

        // The grid id 7 sent here is expected to open com.example.video.
        bridge.getClass().getMethod("onInteractive", String.class).invoke(bridge, "{\"gridId\":7}");
        LaunchTestApp.runFor(500);
        assertEquals("com.example.video", LaunchTestApp.nextOpened());
    }
}
