package com.dorsazo.stepbysteplibrary.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dorsazo.backend.HttpBackend;
import com.dorsazo.base.util.SharedPreferencesUtils;
import com.dorsazo.launch.app.DorsazoApp;
import com.dorsazo.server.app.ServerAppStandIn;
import com.dorsazo.server.app.ServerStandIn;
import com.dorsazo.stepbysteplibrary.R;
import com.dorsazo.stepbysteplibrary.activity.BindScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The bind screen of an unbound screen with its env, MAC barcode and verify code from the HTTP backend stand-in, which
 * gives codes that hold for 2 s here, through the server-app stand-in's token and nodes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GetVerifyCodeTest.Device.class)
public class GetVerifyCodeTest {
    /**
     * Fixed port: lookup.json below gives this address as the node's base URL.
     */
    private static final int PORT = 18089;
    /**
     * Static, so the test can stop the backend that Device started.
     */
    private static HttpBackend sBackend;
    /**
     * The data folder Device made, kept so the test can change the backend's screen list.
     */
    private static File sData;

    /**
     * Runs as the test's Application, so all of its setup happens before DorsazoApp.onCreate
     * starts the launcher logic.
     */
    public static class Device extends DorsazoApp {
        @Override
        public void onCreate() {
            try {
                File data = sData = Files.createTempDirectory("verify").toFile();
                for (String dir : new String[] {"server", "backend"}) {
                    new File(data, dir).mkdirs();
                    // Copies the default data files from stubs/data, relative to the working
                    // directory, before the files below overwrite some of them.
                    for (File file : new File("stubs/data", dir).listFiles(File::isFile)) {
                        Files.copy(file.toPath(), new File(data, dir + "/" + file.getName()).toPath());
                    }
                }
                write(data, "server/screen_info.json", "{\"envToken\": \"local\", \"version\": \"1\", \"id\": 10001,"
                        + " \"key\": \"SK-10001\", \"did\": \"02:00:00:00:10:01\", \"orientation\": 1, \"bind\": false}");
                write(data, "server/screen.json", "{\"data\": [{\"screen_id\": 10001, \"screen_key\": \"SK-10001\","
                        + " \"status\": \"unbind\", \"display\": {\"v_or_h\": \"horizontal\"}}]}");
                write(data, "server/lookup.json", "{\"nodes\": [{\"name\": \"GC\", \"id\": \"gc-1\","
                        + " \"base_url\": \"http://127.0.0.1:" + PORT + "\"}]}");
                // A 2 s code life, so the expiry paths below can be reached within the test.
                write(data, "backend/settings.json", "{\"lookup_groups\": [\"GC\"], \"verify_code_ttl_s\": 2}");
                sBackend = new HttpBackend(PORT, data);
                System.setProperty(ServerAppStandIn.PROP_DATA_DIR, data.getPath());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Makes the device look booted to code that checks this property.
            ShadowSystemProperties.override("sys.boot_completed", "1");
            ServerStandIn.install(this);
            super.onCreate();
        }

        private static void write(File data, String name, String content) throws Exception {
            Files.write(new File(data, name).toPath(), content.getBytes());
        }
    }

    private static void runUntil(Callable<Boolean> done, long stepMs) throws Exception {
        // Up to 300 rounds of looper time plus a 20 ms real sleep, so both the app's timers and
        // work on other threads can move on; fails when the rounds run out.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @Test
    public void showsEnvMacAndAVerifyCodeKeptRefreshedThenTheErrorAfterTenFailures() throws Exception {
        // the launcher opens the bind screen for the unbound screen
        Intent[] bind = new Intent[1];
        // Polls the started activities until the launcher has opened one.
        runUntil(() -> (bind[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 100);
        assertEquals(BindScreenActivity.class.getName(), bind[0].getComponent().getClassName());
        BindScreenActivity activity = Robolectric.buildActivity(BindScreenActivity.class, bind[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView code = activity.findViewById(R.id.verificationcode);
        // Waits until the code view shows exactly six digits, that is a code fetched from the
        // backend.
        runUntil(() -> code.getText().toString().matches("\\d{6}"), 100);
        String first = code.getText().toString();
        assertEquals(first, SharedPreferencesUtils.getInstance().getString("verifyCode"));
        // Expiry is in seconds, as compared with the current time divided by 1000.
        long expired = SharedPreferencesUtils.getInstance().getLong("expired_tm");
        assertTrue(expired > System.currentTimeMillis() / 1000);
        TextView env = activity.findViewById(R.id.env);
        runUntil(() -> env.getText().toString().equals("local"), 100);
        // The MAC barcode content built from the screen's did; this checks the exact string shown.
        assertEquals("ST020000001001", ReflectionHelpers.getField(activity.findViewById(R.id.barcodeA), "mContent"));

        // Once the code has expired, the next check (15 min after a success) fetches a new one.
        Thread.sleep(expired * 1000 - System.currentTimeMillis() + 100);
        // Each round moves the looper 60 s, so the 15-minute check comes after about 15 rounds.
        runUntil(() -> !code.getText().toString().equals(first), 60_000);
        // A new code also brings a new expiry time.
        assertNotEquals(expired, SharedPreferencesUtils.getInstance().getLong("expired_tm"));

        // Bound on the console before the server app says so: the backend refuses the code, and
        // it is asked for again 30 s later, not at once.
        File screens = new File(sData, "backend/screens.json");
        byte[] unbound = Files.readAllBytes(screens.toPath());
        // The backend now reports screen 10001 as bound and refuses the code.
        Files.write(screens.toPath(), "{\"screens\": [{\"screen_id\": 10001, \"bound\": true}]}".getBytes());
        String second = code.getText().toString();
        // Waits in real time until the current code has expired, so the next check wants a new
        // one.
        Thread.sleep(Math.max(0, SharedPreferencesUtils.getInstance().getLong("expired_tm") * 1000 - System.currentTimeMillis() + 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // Extra rounds give the refused request time to come back before the code is compared.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The refused request did not replace the code on screen.
        assertEquals(second, code.getText().toString());
        Files.write(screens.toPath(), unbound);
        // Advancing in 30 s steps lets the retry run once the unbound list is back.
        runUntil(() -> !code.getText().toString().equals(second), 30_000);

        // The backend is gone: the check 15 min on fails, then a retry each 30 s, and the tenth
        // failure puts the text up.
        sBackend.stop();
        // Waits for the last good code to expire, so the coming checks try to fetch.
        Thread.sleep(SharedPreferencesUtils.getInstance().getLong("expired_tm") * 1000 - System.currentTimeMillis() + 100);
        for (int failure = 1; failure < 10; failure++) {
            // The first failure comes at the 15-minute check, then each retry comes 30 s later:
            // nine failures in this loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(failure == 1 ? 15 * 60 : 30));
            Thread.sleep(300);
        }
        // Nine failures are not yet enough for the error text.
        assertNotEquals("网络异常，请检查网络", code.getText().toString());
        // Further 30 s steps bring the tenth failure, which shows the network error text.
        runUntil(() -> code.getText().toString().equals("网络异常，请检查网络"), 30_000);
    }
}
