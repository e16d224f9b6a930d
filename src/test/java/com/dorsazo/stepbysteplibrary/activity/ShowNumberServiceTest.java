/*
 * Starts the number overlay service and looks at what it adds to the window manager: one view
 * showing the number from the intent's "number" extra, added as a system window. The view then
 * leaves by itself through stopSelf after 5 s of looper time. A second test starts it with a null
 * intent, as after a sticky restart, and the number shown falls back to 0. Robolectric's window
 * manager shadow records the added views, which is how they are read.
 */
package com.dorsazo.stepbysteplibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import com.dorsazo.stepbysteplibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowNumberServiceTest {

    @Test
    public void showsTheNumberItIsGivenThenGoesAfterFiveSeconds() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowNumberService.class).putExtra("number", 7);
        ServiceController<ShowNumberService> controller = Robolectric.buildService(ShowNumberService.class, intent)
                .create().startCommand(0, 1);
        // The view is added from a task on the main looper, so it only shows up in the window
        // manager after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        WindowManagerImpl windowManager = (WindowManagerImpl) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        assertEquals(1, views.size());
        assertEquals("7", ((TextView) views.get(0).findViewById(R.id.number_text)).getText().toString());
        // 2002 is WindowManager.LayoutParams.TYPE_PHONE, a window type drawn over other apps.
        assertEquals(2002, ((WindowManager.LayoutParams) views.get(0).getLayoutParams()).type);

        // Moves the looper clock 5 s ahead, which runs the delayed task that stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aStickyRestartWithoutAnIntentShowsZero() {
        // Built and created only, so onStartCommand can be called by hand with a null intent.
        ShowNumberService service = Robolectric.buildService(ShowNumberService.class).create().get();
        // the system restarts a sticky service with no intent
        service.onStartCommand(null, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerImpl windowManager = (WindowManagerImpl) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        View view = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        assertEquals("0", ((TextView) view.findViewById(R.id.number_text)).getText().toString());
    }
}
