/*
 * Checks that ActivitesManager turns log lines read through RuntimeModule into activity state
 * callbacks. The test first waits for the app to log its "Launch start ## " line under the launch
 * tag. It then writes that marker into the system buffer and an am_resume_activity event into the
 * events buffer, and waits until the listener records a state. Only onActivityStateChange records
 * anything, as "component state" strings in a synchronized list.
 */
package ashy.earl.magicshell;

import static ashy.earl.magicshell.MagicShellStartTest.runFor;
import static org.junit.Assert.assertEquals;

import ashy.earl.magicshell.clientapi.RuntimeModule;

import com.dorsazo.launch.app.ActivitesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ActivitesManager reads the device's logcat through MagicShell (its own JVM: the reader runs for
 * the whole process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MagicShellStartTest.DeviceApp.class)
public class ActivitesLogcatTest {

    @Test
    public void logcatEventsBecomeActivityStates() throws Exception {
        final List<String> states = Collections.synchronizedList(new ArrayList<String>());
        ActivitesManager.get().addActivitesListener(new ActivitesManager.ActivitesImpl() {
            @Override
            public void onActivityStateFromAddWindow(String pkg, String componetName, int uid) {
            }

            @Override
            public void onActivityStateChange(String pkg, String componetName, int action) {
                states.add(componetName + " " + ActivitesManager.actionStateToString(action));
            }
        });
        String marker = null;
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s, running the main looper 100 ms at a time; if several lines match,
        // the last one read is kept.
        while (marker == null && System.currentTimeMillis() < end) {
            runFor(100);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("launch")) {
                if (item.msg.startsWith("Launch start ## ")) {
                    marker = item.msg;
                }
            }
        }
        // the device puts the app's Slog line in its system buffer, and the activity manager's
        // events in the events buffer
        RuntimeModule.get().helperSimpleShell("log -b system -p E -t launch '" + marker + "'",
                "log -b events -t am_resume_activity '[0,4242,17,com.example.player/.PlayActivity,RESUME_ACTIVITY]'");
        end = System.currentTimeMillis() + 20000;
        // A second 20 s budget, waiting for the first state callback.
        while (states.isEmpty() && System.currentTimeMillis() < end) {
            runFor(100);
        }
        // The event's short component ".PlayActivity" must come out as the full class name, and
        // RESUME_ACTIVITY must map to ACTION_RESUME, with exactly one state recorded.
        assertEquals("[com.example.player.PlayActivity " + ActivitesManager.actionStateToString(
                ActivitesManager.ACTION_RESUME) + "]", states.toString());
        // The same event also sets the manager's current top component.
        assertEquals("com.example.player.PlayActivity", ActivitesManager.get().getCurrentTopComponetName());
    }

}
