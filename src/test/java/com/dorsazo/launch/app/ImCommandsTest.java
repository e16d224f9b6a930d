package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorsazo.launch.LaunchTestApp;
import com.dorsazo.server.app.DorsazoServer;
import com.dorsazo.server.app.ServerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The IM commands from the server app: post_scan_prod_info opens the H5 container with the page,
 * close_app closes it and the schedule's app comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImCommandsTest.Device.class)
public class ImCommandsTest {
    private static File sServerData;
    private static DorsazoServer sServer;

    /** The server app is installed; it knows the H5 app "shop" as ready (state 4). */
    public static class Device extends LaunchTestApp {
        @Override
        protected String device() {
            return "im";
        }

        @Override
        protected void edit(JSONObject device) throws Exception {
            File data = Files.createTempDirectory("server").toFile();
            sServerData = new File(data, "server");
            sServerData.mkdirs();
            Files.writeString(new File(sServerData, "apps.json").toPath(), "[{\"pkg\": \"shop\", \"state\": 4}]");
            System.setProperty(DorsazoServer.PROP_DATA_DIR, data.getPath());
            sServer = ServerStandIn.install(this);
        }
    }

    private static void imMessage(String json) throws Exception {
        String msg = "[@h5app_sync@][[##json##:" + json + "]]";
        Files.writeString(new File(sServerData, "im.json").toPath(),
                new JSONObject().put("state", 5).put("messages", new org.json.JSONArray()
                        .put(new JSONObject().put("from", "server").put("msg", msg))).toString());
        sServer.reload();
        LaunchTestApp.runFor(1000);
    }

    @Test
    public void scanOpensTheH5ContainerAndCloseAppEndsIt() throws Exception {
        LaunchTestApp.runFor(2000);
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());

        imMessage("{\"cmd\":\"post_scan_prod_info\",\"root_path\":\"/sdcard/h5/shop\",\"js_name\":\"a.js\","
                + "\"html_name\":\"index.html\",\"coreVersion\":3,\"timeout\":60}");
        Intent sdk = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.dorsazo.sdk/com.dorsazo.sdk.MainActivity", sdk.getComponent().flattenToString());
        assertEquals("/sdcard/h5/shop", sdk.getStringExtra("root_path"));
        assertEquals("index.html", sdk.getStringExtra("html_name"));

        imMessage("{\"cmd\":\"close_app\"}");
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());
    }
}
