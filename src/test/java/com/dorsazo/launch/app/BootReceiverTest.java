/*
 * Sends BOOT_COMPLETED to a plain Application and checks that the first service started afterwards
 * is MService in the com.brabeza.beacon package, named as package/class.
 */
package com.dorsazo.launch.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** BOOT_COMPLETED starts the beacon service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheBeaconService() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast receivers run on the main looper, so it must be idled before the
        // started-service queue is read; otherwise the queue is still empty.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.brabeza.beacon/com.brabeza.beacon.MService", service.getComponent().flattenToString());
    }
}
