package ashy.earl.magicshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The MagicShell jobs DorsazoApp starts, on a booted device with the MagicShell app installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MagicShellStartTest.DeviceApp.class)
public class MagicShellStartTest {
    static final int SHELL_PORT = freePort();

    public static class DeviceApp extends DorsazoApp {
        @Override
        public void onCreate() {
            ShadowSystemProperties.override("sys.boot_completed", "1");
            ShadowSystemProperties.override(SimpleRemoteShell.PROP_PORT, String.valueOf(SHELL_PORT));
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
        runFor(500);
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        List<ComponentName> homes = new ArrayList<ComponentName>();
        RuntimeEnvironment.getApplication().getPackageManager().getPreferredActivities(filters, homes, null);
        assertEquals("[" + new ComponentName(RuntimeEnvironment.getApplication(), LaunchActivity.class) + "]",
                homes.toString());
        assertTrue(filters.get(0).hasCategory("android.intent.category.HOME"));
    }

    @Test
    public void launchAndSchedulerAreAnsweredOverTheSocket() throws Exception {
        runFor(500);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), SHELL_PORT)) {
            socket.setSoTimeout(50);
            assertEquals("> ", answer(socket, null));
            String launch = answer(socket, "launch");
            assertTrue(launch, launch.startsWith("This is a launch debug dump, it may changed in the future!\n bind state:"));
            assertTrue(launch, launch.contains("\n current backMode:"));
            String scheduler = answer(socket, "scheduler");
            assertTrue(scheduler, scheduler.startsWith("\n[+] - Playing item\n[-]  - Normal item\n---------\n"));
            assertTrue(scheduler, scheduler.endsWith("> "));
        }
    }

    static void runFor(long millis) {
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
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the line and reads up to the next prompt, running the main looper meanwhile. */
    private static String answer(Socket socket, String line) throws Exception {
        if (line != null) {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        InputStream in = socket.getInputStream();
        StringBuilder answer = new StringBuilder();
        byte[] buf = new byte[4096];
        long end = System.currentTimeMillis() + 5000;
        while (!answer.toString().endsWith("> ") && System.currentTimeMillis() < end) {
            try {
                int read = in.read(buf);
                if (read < 0) {
                    break;
                }
                answer.append(new String(buf, 0, read, StandardCharsets.UTF_8));
            } catch (SocketTimeoutException e) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return answer.toString();
    }
}
