/*
 * Walks the first wizard steps in Robolectric. The system check page finishes after 5 s of looper
 * time and starts the welcome page. Pressing Start on the welcome page, with Robolectric's default
 * network, opens the bind screen and closes the welcome page. Started activities are read from the
 * app shadow, and each next step is built from that intent.
 */
package com.dorsazo.stepbysteplibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import ashy.earl.common.app.App;

import com.dorsazo.stepbysteplibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Test
    public void systemCheckLeadsThroughTheWelcomePageToTheBindScreen() {
        Application app = RuntimeEnvironment.getApplication();
        App.appOnCreate(app);
        // what StepByStepModule.init sets at app start, before any wizard page opens
        StepByStepModule.mContext = app;
        ActivityController<SystemCheckActivity> check = Robolectric.buildActivity(SystemCheckActivity.class).setup();
        // Five seconds of looper time are enough for the check page to run its delayed steps and
        // move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(check.get().isFinishing());
        // Takes the intent the check page started; the welcome page is built from it below.
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), welcome.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, welcome).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The welcome page opens on its first page.
        assertEquals(0, pager.getCurrentItem());
        // with a network (Robolectric's default connection) Start goes straight to binding
        main.findViewById(R.id.mImageButton).performClick();
        Intent bind = shadowOf(app).getNextStartedActivity();
        assertEquals(BindScreenActivity.class.getName(), bind.getComponent().getClassName());
        // Start finishes the welcome page as it opens the bind screen.
        assertTrue(main.isFinishing());
    }
}
