package ashy.earl.magicshell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import ashy.earl.magicshell.clientapi.MagicShellClient;

import org.robolectric.shadows.ShadowLooper;

/**
 * The device's part for the tests: the MagicShell app installed, its service bound to the
 * stand-in, and the client connected.
 */
public final class MagicShellHost {

    public static void connect(Application app) {
        install(app);
        MagicShellClient.get().installMagicShell(app);
        ShadowLooper.idleMainLooper();
    }

    /** Installs the MagicShell app and binds its service to the stand-in, as the device has it. */
    public static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = MagicShellClient.SERVICE_PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MagicShellClient.SERVICE_PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(MagicShellClient.SERVICE_PKG, MagicShellClient.SERVICE_CLASS),
                new MagicShellService.ServiceImpl(app));
    }

    /** The client is a process singleton: each test starts from a released one. */
    public static void release() {
        MagicShellClient.get().release();
    }
}
