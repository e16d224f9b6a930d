/*
 * Checks that CheckSysModule stays uninitialised while sys.boot_completed is empty and becomes
 * initialised soon after the property reads "1". Time passes on the shadow main looper's clock, so
 * the module's repeated checks run without real waiting.
 */
package com.dorsazo.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ashy.earl.common.app.App;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckSysModuleTest {
    @Test
    public void holdsUntilBootCompleted() {
        App.appOnCreate(RuntimeEnvironment.getApplication());
        LaunchHelperTest.rearmMainLoop();
        // Clearing sSelf makes get() build a new module, so no earlier test's state carries over.
        ReflectionHelpers.setStaticField(CheckSysModule.class, "sSelf", null);
        ShadowSystemProperties.override("sys.boot_completed", "");
        CheckSysModule.get().start();

        // Five seconds of looper time without the flag must not be enough to initialise.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(CheckSysModule.get().isInited());

        ShadowSystemProperties.override("sys.boot_completed", "1");
        // Once the flag is "1", 300 ms of looper time is expected to be enough for the module to
        // notice it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(CheckSysModule.get().isInited());
    }
}
