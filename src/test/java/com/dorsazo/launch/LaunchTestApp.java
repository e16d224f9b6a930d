package com.dorsazo.launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import ashy.earl.common.app.App;

import com.dorsazo.launch.app.DorsazoApp;
import com.dorsazo.server.base.KvStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * DorsazoApp on the device of the launcher's tests: booted, on the model whose ROM broadcasts the
 * activity events, with the screen info and launch data of an earlier run kept and the apps they
 * open installed, all read from src/test/resources/launch/&lt;device()&gt;.json. Other hosts (server app,
 * MagicShell, player) are not installed.
 */
public class LaunchTestApp extends DorsazoApp {

    protected String device() {
        return "st";
    }

    /** Lets a test's device change the data before the app reads it. */
    protected void edit(JSONObject device) throws Exception {
    }

    @Override
    public void onCreate() {
        ShadowSystemProperties.override("sys.boot_completed", "1");
        ShadowBuild.setModel("dorsazo-ms358-01");
        App.appOnCreate(this);
        try (InputStream in = getClass().getResourceAsStream("/launch/" + device() + ".json")) {
            JSONObject device = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            edit(device);
            KvStorage.get().save("screen_info", device.getJSONObject("screen").toString());
            KvStorage.get().save("launch_data", device.getJSONObject("launch").toString());
            JSONArray apps = device.getJSONArray("apps");
            ShadowPackageManager pm = shadowOf(getPackageManager());
            for (int i = 0; i < apps.length(); i++) {
                ComponentName main = new ComponentName(apps.getString(i), apps.getString(i) + ".MainActivity");
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                pm.addActivityIfNotPresent(main);
                pm.addIntentFilterForActivity(main, filter);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Runs the main loop for the given time, giving the app's own loop threads time to answer. */
    public static void runFor(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The package of the next activity the app started, or null. */
    public static String nextOpened() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getPackageName();
    }
}
