package com.dorsazo.server.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.dorsazo.server.base.DorsazoServerClient;

import org.robolectric.Robolectric;

/**
 * Installs the server-app stand-in in the Robolectric host. DorsazoServer is compiled into the app,
 * so the client looks for it in the app's own package: that package is signed with the pinned
 * certificate and its DorsazoServer component bound to the stand-in. The clients are process-wide
 * singletons, so one stand-in serves the whole run.
 */
public final class ServerStandIn {
    private static DorsazoServer sServer;

    private ServerStandIn() {
    }

    public static DorsazoServer install(Application app) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {DorsazoServerClient.SERVER_SIGNATURE};
        if (sServer == null) {
            sServer = Robolectric.setupService(DorsazoServer.class);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), DorsazoServer.class.getName()), sServer.onBind(null));
        return sServer;
    }
}
