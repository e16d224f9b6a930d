/*
 * Checks that FloatService shows a small floating view while the settings flag floatbuttonflag is
 * "1", removes it once the flag becomes "0", and that destroying the service after that finds no
 * view left. The provider and FloatMenuApp singletons are cleared first. The flag is written
 * before the service starts, so it is already on when the service reads it. Each change is
 * delivered by idling the main looper, and the added views are read from Robolectric's shadow
 * window manager.
 */
package com.dorsazo.floatmenulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import ashy.earl.common.app.App;

import com.dorsazo.base.provider.SettingContentProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloatServiceTest {
    private static final Uri SETTINGS_URI = Uri.parse("content://com.dorsazo.LkSetContentProvider.set");

    @Test
    public void settingsFlagShowsAndHidesFloatingView() {
        Application app = RuntimeEnvironment.getApplication();
        App.appOnCreate(app);
        ReflectionHelpers.setStaticField(SettingContentProvider.class, "sSelf", null);
        // Clearing both singletons makes FloatMenuApp start again with a new provider for this
        // test.
        ReflectionHelpers.setStaticField(FloatMenuApp.class, "instance", null);
        FloatMenuApp.getInstance(app);
        ContentValues values = new ContentValues();
        values.put("key", "floatbuttonflag");
        values.put("value", "1");
        // The flag is set before the service exists, so the view should appear as soon as the
        // service starts.
        app.getContentResolver().insert(SETTINGS_URI, values);

        // Creates the service and delivers one start command with flags 0 and start id 1.
        ServiceController<FloatService> controller = Robolectric.buildService(FloatService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager windowManager = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        assertEquals(1, views.size());
        // the window wraps its content: a small button at the screen's edge, not a full-screen cover
        views.get(0).measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST));
        assertTrue(views.get(0).getMeasuredWidth() < 200);

        values.put("value", "0");
        // The update keeps "floatbuttonflag" in the values, changes the value to "0", and selects
        // that row by key.
        app.getContentResolver().update(SETTINGS_URI, values, "key=?", new String[]{"floatbuttonflag"});
        shadowOf(Looper.getMainLooper()).idle();
        // Delivering the change should remove the single view that was added.
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size());

        // closing again (service destroyed after the flag went off) leaves nothing to remove
        controller.destroy();
        // Destroy runs with no view attached, and the window manager still holds none.
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size());
    }
}
