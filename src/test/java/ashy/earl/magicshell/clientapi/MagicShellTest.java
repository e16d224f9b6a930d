/*
 * Exercises SettingsModule, RuntimeModule, PackageManagerModule and ActivityManagerModule against
 * the service that MagicShellHost binds, connecting before each test and releasing the client
 * singleton after it. Each test checks the module's answer and then the platform state it changed:
 * Settings.Global, display density, a granted permission, or a package's data directory. The shell
 * tests run commands on daemon threads, so a command that hangs leaves a null answer instead of
 * blocking the test. The last test releases the client first, to check that runnables queued by
 * runWhenReady run once a connection exists.
 */
package ashy.earl.magicshell.clientapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import ashy.earl.magicshell.MagicShellHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MagicShellTest {
    private Application app;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        MagicShellHost.connect(app);
    }

    @After
    public void release() {
        MagicShellHost.release();
    }

    @Test
    public void settingIsWrittenAndReadBack() {
        assertTrue(SettingsModule.get().put(3, "device_provisioned", "1"));
        assertEquals("1", SettingsModule.get().get(3, "device_provisioned"));
        // Read straight from Settings.Global, so it shows the write reached the platform rather
        // than only the module.
        assertEquals("1", Settings.Global.getString(app.getContentResolver(), "device_provisioned"));
    }

    @Test
    public void shellCommandsAnswerAsTheDevice() {
        // The commands run in order: the override is set before it is read back, and "echo $((6 *
        // 7))" printing 42 shows a shell expanded it.
        String out = RuntimeModule.get().helperSimpleShell("wm density 213", "wm density",
                "echo $((6 * 7))");
        // The physical density is whatever the test display reports, so the expected text is built
        // from it.
        int dpi = app.getResources().getDisplayMetrics().densityDpi;
        assertEquals("Physical density: " + dpi + "\nOverride density: 213\n42\n", out);
        // nothing on stdout: stderr is the answer
        assertEquals(true, RuntimeModule.get().helperSimpleShell("wm dpi").startsWith("Unknown command: dpi"));
    }

    /** Runs the commands on a thread of their own; the answer, or null while they still hang. */
    private static String[] shell(final String... cmds) {
        // The anonymous thread cannot assign a local variable, so it writes slot 0 of this array,
        // which stays null until the commands finish.
        final String[] out = new String[1];
        Thread shell = new Thread() {
            @Override
            public void run() {
                out[0] = RuntimeModule.get().helperSimpleShell(cmds);
            }
        };
        // A daemon thread still stuck in a command does not keep the JVM from exiting.
        shell.setDaemon(true);
        shell.start();
        return out;
    }

    @Test
    public void shellAnswersPastAFullStderrPipeAndAfterTheServiceIsLost() throws Exception {
        // more on stderr than a pipe holds, before stdout ends
        String[] out = shell("seq 30000 >&2", "echo ok");
        // seq writes its 30000 lines to stderr before the echo; out[0] holds "ok" only if the
        // stderr output did not stall the command.
        Thread.sleep(5000);
        assertEquals("ok\n", out[0]);

        out = shell("sleep 1", "echo done");
        // 300 ms places the service loss in the middle of the 1 s sleep.
        Thread.sleep(300);
        // as the client does when the service's binder dies
        MagicShellClient client = MagicShellClient.get();
        client.onServiceDiedBinderThread();
        synchronized (client) {
            client.onServiceDiedLocked();
        }
        Thread.sleep(3000);
        // The command that was started before the loss must still deliver its whole output.
        assertEquals("done\n", out[0]);
    }

    @Test
    public void permissionIsGrantedOnlyWhenRequested() {
        String pkg = app.getPackageName();
        PackageManager pm = app.getPackageManager();
        // Granting a permission the app asks for returns true, and the package manager then
        // reports it as granted.
        assertTrue(PackageManagerModule.get().grantRuntimePermission(pkg,
                "android.permission.READ_PHONE_STATE", 0));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                pm.checkPermission("android.permission.READ_PHONE_STATE", pkg));
        // CAMERA must raise SecurityException; if the grant goes through, the AssertionError fails
        // the test.
        try {
            PackageManagerModule.get().grantRuntimePermission(pkg, "android.permission.CAMERA", 0);
            throw new AssertionError("granted a permission the app never asked for");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void beaconDataIsCleared() throws Exception {
        PackageInfo beacon = new PackageInfo();
        beacon.packageName = "com.brabeza.beacon";
        beacon.applicationInfo = new ApplicationInfo();
        beacon.applicationInfo.packageName = beacon.packageName;
        // The data directory sits under the test app's cache directory, so the test can create
        // files there and list them afterwards.
        beacon.applicationInfo.dataDir = new File(app.getCacheDir(), "beacon-data").getPath();
        shadowOf(app.getPackageManager()).installPackage(beacon);
        File data = new File(beacon.applicationInfo.dataDir, "shared_prefs/beacon.xml");
        data.getParentFile().mkdirs();
        data.createNewFile();
        final List<String> removed = new ArrayList<String>();
        assertTrue(ActivityManagerModule.get().clearApplicationUserData("com.brabeza.beacon",
                new PackageManagerModule.PackageDataObserver() {
                    @Override
                    public void onRemoveCompleted(String packageName, boolean succeeded) {
                        removed.add(packageName + " " + succeeded);
                    }
                }, 0));
        // Runs pending main-loop work before the observer's record and the directory are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("[com.brabeza.beacon true]", removed.toString());
        // A cleared directory still exists but is empty: list() would return null, printed as
        // "null", if the directory were gone.
        assertEquals("[]", Arrays.toString(new File(beacon.applicationInfo.dataDir).list()));
    }

    @Test
    public void runWhenReadyWaitsForTheService() throws Exception {
        // Released first, so runWhenReady finds no service and has to wait.
        MagicShellHost.release();
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        MagicShellClient.runWhenReady(new Runnable() {
            @Override
            public void run() {
                ran.add("main " + Thread.currentThread().getName());
            }
        });
        Thread background = new Thread("logRead") {
            @Override
            public void run() {
                MagicShellClient.runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        ran.add("background " + Thread.currentThread().getName());
                    }
                });
            }
        };
        background.start();
        // After 300 ms, an empty list shows that neither runnable ran while no service was
        // connected.
        background.join(300);
        assertEquals("[]", ran.toString());

        MagicShellHost.connect(app);
        background.join(5000);
        String main = Thread.currentThread().getName();
        // Each runnable runs exactly once: the main one on the test thread, the other on the
        // logRead thread that queued it.
        assertEquals(2, ran.size());
        assertTrue(ran.contains("main " + main));
        assertTrue(ran.contains("background logRead"));
    }
}
