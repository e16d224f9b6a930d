/*
 * Boots the app as a device would: boot completed, the remote shell port set, and the MagicShell
 * service installed. It then checks what the startup jobs leave behind: LaunchActivity as the
 * preferred home, and a remote shell on the socket that answers launch and scheduler. DeviceApp
 * sets all three before super.onCreate(), so the startup code already sees them. runFor advances
 * the main looper while real threads get time to run, and the @After method resets the client
 * singleton between tests.
 */
package ashy.earl.magicshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.brabeza.debug.shell.RemoteShellTest;
import com.brabeza.debug.shell.SimpleRemoteShell;
import com.dorsazo.launch.app.DorsazoApp;
import com.dorsazo.launch.app.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The MagicShell jobs DorsazoApp starts, on a booted device with the MagicShell app installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MagicShellStartTest.DeviceApp.class)
public class MagicShellStartTest {
    /**
     * Picked once, when the class loads; the port was free when probed, but nothing holds it until
     * the shell binds it.
     */
    static final int SHELL_PORT = freePort();

    public static class DeviceApp extends DorsazoApp {
        @Override
        public void onCreate() {
            ShadowSystemProperties.override("sys.boot_completed", "1");
            ShadowSystemProperties.override(SimpleRemoteShell.PROP_PORT, String.valueOf(SHELL_PORT));
            // install only registers the package and the service binding; it does not connect the
            // client itself.
            MagicShellHost.install(this);
            super.onCreate();
        }
    }

    @After
    public void release() {
        MagicShellHost.release();
    }

    @Test
    public void launchActivityBecomesTheDefaultHome() {
        // 500 ms of looper time gives the startup jobs time to finish before the preferred
        // activities are read.
        runFor(500);
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        List<ComponentName> homes = new ArrayList<ComponentName>();
        RuntimeEnvironment.getApplication().getPackageManager().getPreferredActivities(filters, homes, null);
        assertEquals("[" + new ComponentName(RuntimeEnvironment.getApplication(), LaunchActivity.class) + "]",
                homes.toString());
        // The single preferred entry must be registered for the HOME category.
        assertTrue(filters.get(0).hasCategory("android.intent.category.HOME"));
    }

    @Test
    public void launchAndSchedulerAreAnsweredOverTheSocket() throws Exception {
        runFor(500);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), SHELL_PORT)) {
            // With a 50 ms timeout, a blocked read returns control to answer() so it can idle the
            // main looper.
            socket.setSoTimeout(50);
            // A null line sends nothing and only reads the greeting prompt.
            assertEquals("> ", RemoteShellTest.answer(socket, null));
            String launch = RemoteShellTest.answer(socket, "launch");
            assertTrue(launch, launch.startsWith("This is a launch debug dump, it may changed in the future!\n bind state:"));
            assertTrue(launch, launch.contains("\n current backMode:"));
            String scheduler = RemoteShellTest.answer(socket, "scheduler");
            assertTrue(scheduler, scheduler.startsWith("\n[+] - Playing item\n[-]  - Normal item\n---------\n"));
            assertTrue(scheduler, scheduler.endsWith("> "));
        }
    }

    static void runFor(long millis) {
        // Each step moves the main looper's clock 50 ms and then sleeps 10 ms of real time so
        // other threads can post work; runFor(500) is 10 steps, about 100 ms of wall time.
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static int freePort() {
        // Port 0 asks the system for a free port, and the socket is closed on return so the port
        // can be bound again.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
