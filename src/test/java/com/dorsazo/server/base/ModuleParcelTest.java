/*
 * Checks that the package module's values survive a real Binder transaction: a Stub answers with
 * fixed lists, and the caller reaches it through the generated Proxy, so every argument and result
 * is written to and read from a Parcel. A second test writes two values back to back into one
 * Parcel and reads them through their CREATORs, so it checks that each class reads exactly the
 * bytes it wrote.
 */
package com.dorsazo.server.base;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorsazo.data.AppInfo;
import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.FatalError;
import com.dorsazo.data.Timerange;
import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.data.WhiteApp;
import com.dorsazo.data.WhiteList;
import com.dorsazo.module.pkg.IPkgCallback;
import com.dorsazo.module.pkg.IPkgModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * Values crossing a process: through a module's Proxy and Stub, and each class's own parcel form.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleParcelTest {
    private static final List<AppInfo> APPS = Collections.singletonList(new AppInfo("com.example.a", "A", "1.0", 1, 4, 10));
    private static final List<UpgradeInfo> UPGRADES = Collections.singletonList(new UpgradeInfo("rom", "ROM", 3, "1.0",
            "1.1", "/data/rom.zip", "http://127.0.0.1/rom.zip", "md5", 42, 2, "50-100",
            Collections.singletonList(new Timerange(1, 2, Timerange.MODE_EVERY_DAY)), true, false, "server"));
    private static final WhiteList WHITE = new WhiteList("7", Collections.singletonList(new WhiteApp("com.example.a", "A", 1, false)));

    /** A binder of another process: no local interface, so asInterface gives the Proxy. */
    private static class Remote extends Binder {
        /**
         * The Stub whose transact does the real work; this binder only forwards to it.
         */
        private final Binder mTarget;

        Remote(Binder target) {
            mTarget = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return mTarget.transact(code, data, reply, flags);
        }
    }

    @Test
    public void pkgModuleAnswersCrossTheParcel() throws Exception {
        int[] registered = new int[1];
        IPkgModule.Stub server = new IPkgModule.Stub() {
            @Override
            public void register(IPkgCallback cb, int version) {
                registered[0] = version;
            }

            @Override
            public List<AppInfo> getAppInfos() {
                return APPS;
            }

            @Override
            public List<UpgradeInfo> getUpdateInfos() {
                return UPGRADES;
            }

            @Override
            public WhiteList getWhiteList() {
                return WHITE;
            }
        };
        // asInterface returns a Proxy here instead of the Stub itself, so the calls below go
        // through parcels rather than direct method calls.
        IPkgModule module = IPkgModule.Stub.asInterface(new Remote(server));

        // A null callback must cross the parcel as well; the Stub records the version so the test
        // can see that 3 arrived.
        module.register(null, 3);
        assertEquals(3, registered[0]);
        assertEquals(APPS, module.getAppInfos());
        assertEquals(UPGRADES, module.getUpdateInfos());
        // These equality checks depend on each data class's equals comparing field values, because
        // the Proxy returns new objects read from the reply.
        assertEquals(WHITE, module.getWhiteList());
    }

    @Test
    public void companionHelpersWriteWhatTheyRead() {
        FatalError error = new FatalError(3, "disk full");
        ClientInfo client = new ClientInfo("02:00:00:00:00:01", "did-1", "android", "signage");
        Parcel parcel = Parcel.obtain();
        error.writeToParcel(parcel, 0);
        client.writeToParcel(parcel, 0);
        // Rewinds to the start so the two reads below go in the order of the two writes.
        parcel.setDataPosition(0);

        assertEquals(error, FatalError.CREATOR.createFromParcel(parcel));
        assertEquals(client, ClientInfo.CREATOR.createFromParcel(parcel));
        // After both reads the position equals the data size, so neither reader left bytes behind
        // or read into the next value.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }
}
