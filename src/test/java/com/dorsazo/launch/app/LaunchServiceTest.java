/*
 * Drives LaunchService through its raw binder, as another process does, and checks that an
 * onBinderOpenApp call opens the named package within half a second. openApp builds the Parcel by
 * hand, and LaunchServiceDelayTest reuses it.
 */
package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.dorsazo.launch.LaunchTestApp;
import com.dorsazo.launch.server.LaunchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Another app binds LaunchService and calls invokeInputEvent to open an app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KeepLaunchNormalTest.Device.class)
public class LaunchServiceTest {

    @Test
    public void invokeInputEventOpensTheApp() throws Exception {
        LaunchTestApp.runFor(2000);
        assertEquals("com.example.menu", LaunchTestApp.nextOpened());
        IBinder binder = Robolectric.setupService(LaunchService.class).onBind(new Intent());
        openApp(binder, "{\"package_name\":\"com.example.video\",\"time_out\":30}");
        LaunchTestApp.runFor(500);
        assertEquals("com.example.video", LaunchTestApp.nextOpened());
    }

    /** Calls invokeInputEvent's onBinderOpenApp with these params, as another app does. */
    static void openApp(IBinder binder, String json) throws Exception {
        // action_name picks the handler on the service side, and params carries the JSON request
        // in the form it is given.
        Bundle params = new Bundle();
        params.putString("action_name", "onBinderOpenApp");
        params.putString("params", json);
        // The Parcel must follow the ILaunchService stub's read order, with the interface token
        // first and then the arguments.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.launch.ipc.ILaunchService");
        // These two 1s go before the Bundle in the order the receiving stub reads them; adding or
        // dropping one shifts every later read.
        data.writeInt(1);
        data.writeInt(1);
        data.writeBundle(params);
        // Rewinds to the start so the receiver reads from the first byte written, not from the
        // end.
        data.setDataPosition(0);
        // This code selects invokeInputEvent on the stub. Flags 0 make it a two-way call, but the
        // reply Parcel is never read.
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, Parcel.obtain(), 0);
    }
}
