package com.dorsazo.server.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.dorsazo.server.base.DorsazoServerClient;

import org.robolectric.Robolectric;

/**
 * Installs the server-app stand-in in the Robolectric host as the package com.dorsazo.server,
 * signed with the pinned certificate, its service com.dorsazo.server.app.DorsazoServer bound to
 * the stand-in. The clients are process-wide singletons, so one stand-in serves the whole run.
 */
public final class ServerStandIn {
    private static ServerAppStandIn sServer;

    private ServerStandIn() {
    }

    public static ServerAppStandIn install(Application app) {
        String pkg = DorsazoServerClient.SERVICE_PKG;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = ServerAppStandIn.VERSION;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        info.signatures = new Signature[] {DorsazoServerClient.SERVER_SIGNATURE};
        shadowOf(app.getPackageManager()).installPackage(info);
        if (sServer == null) {
            sServer = Robolectric.setupService(ServerAppStandIn.class);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(pkg, pkg + ".app.DorsazoServer"), sServer.onBind(null));
        return sServer;
    }
}
