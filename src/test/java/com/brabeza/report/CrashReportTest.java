/*
 * Checks that an uncaught exception passed to MCrashHandler leaves two results: the stack trace in
 * a per-process file under the app's files directory, and one report filed through the server app
 * that ServerStandIn installs. The test sends the server app's output to a temporary directory
 * through a system property. It then brings up the app and the handler and calls uncaughtException
 * directly, under a security manager that turns the process exit into an exception. Afterwards it
 * reads the trace file, the reports list and the copied report file, and requires the copy to
 * equal the trace exactly.
 */
package com.brabeza.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ashy.earl.common.app.App;
import ashy.earl.common.util.Util;

import com.dorsazo.launch.app.MCrashHandler;
import com.dorsazo.server.app.ServerAppStandIn;
import com.dorsazo.server.app.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportTest {

    @Test
    public void crashIsWrittenToItsFileAndReported() throws Exception {
        File out = Files.createTempDirectory("server-out").toFile();
        // The property has to be set before ServerStandIn.install, so that reports.txt and the
        // copied files land in this directory; the finally block clears it again.
        System.setProperty(ServerAppStandIn.PROP_OUT_DIR, out.getPath());
        Application app = RuntimeEnvironment.getApplication();
        App.appOnCreate(app);
        ServerStandIn.install(app);
        // Creating the handler before idling the main looper lets whatever it posted during setup
        // run before the crash is raised.
        MCrashHandler.get();
        ShadowLooper.idleMainLooper();

        // the handler ends the process: here the exit is refused and seen
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Refusing the exit with a message that carries the status lets the catch block
                // check which status the handler chose.
                throw new SecurityException("exit " + status);
            }

            // An empty checkPermission lets every other check pass, so only exit is refused, and
            // setSecurityManager(null) in the finally block still succeeds.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            MCrashHandler.get().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom in the launcher"));
            // Reached only when uncaughtException returns without trying to end the process.
            throw new AssertionError("no exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
            System.clearProperty(ServerAppStandIn.PROP_OUT_DIR);
        }

        // The file name is "log_crash_" followed by the current process name and ".txt".
        File crash = new File(app.getFilesDir(), "log_crash_" + Util.currentProcessName() + ".txt");
        String trace = new String(Files.readAllBytes(crash.toPath()));
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom in the launcher"));
        List<String> reports = Files.readAllLines(new File(out, "reports.txt").toPath());
        assertEquals(1, reports.size());
        // Exactly one report line is expected, with key app_crash and a file list whose first name
        // starts with "report-".
        assertTrue(reports.get(0), reports.get(0).startsWith("key=app_crash policy=3 files=[report-"));
        assertTrue(reports.get(0), reports.get(0).contains("\"type\":\"jvmCrash\""));
        assertTrue(reports.get(0), reports.get(0).contains("\"pkg_name\":\"" + app.getPackageName() + "\""));
        // The attached file is copied under a name ending in "-files"; the first match is taken as
        // that copy.
        File copy = out.listFiles((dir, name) -> name.endsWith("-files"))[0];
        assertEquals(trace, new String(Files.readAllBytes(copy.toPath())));
    }
}
