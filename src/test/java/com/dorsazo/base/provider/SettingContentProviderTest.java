/*
 * Checks which callbacks SettingContentProvider's listeners receive as the settings app's flags
 * change through the app's content resolver. Each insert or update is followed by idling the main
 * looper, which delivers the change to the provider's observer before the recorded events are
 * compared. Each callback adds one string, so the event list shows both the order of callbacks and
 * how many there were.
 */
package com.dorsazo.base.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import ashy.earl.common.app.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingContentProviderTest {
    /**
     * The authority under which the settings app writes its key/value rows.
     */
    private static final Uri SETTINGS_URI = Uri.parse("content://com.dorsazo.LkSetContentProvider.set");

    @Test
    public void tellsListenersOfTheSettingsAppsFlags() {
        Application app = RuntimeEnvironment.getApplication();
        App.appOnCreate(app);
        // A new provider instance makes this listener the only one registered.
        ReflectionHelpers.setStaticField(SettingContentProvider.class, "sSelf", null);
        final List<String> events = new ArrayList<>();
        SettingContentProvider.get().addSettingContentProviderListener(
                new SettingContentProvider.SettingsContentProviderImpl() {
                    @Override
                    public void onFlowMenuState(boolean isOpen) {
                        // Records each callback as a short string, so one toString comparison
                        // checks both order and content.
                        events.add("float " + isOpen);
                    }

                    @Override
                    public void onLaunchAppResetState() {
                        events.add("reset");
                    }

                    @Override
                    public void onLaunchModeState(boolean mode) {
                        events.add("mode " + mode);
                    }
                });

        // the settings app writes its flags; each change makes the observer re-read every row,
        // so a launchReset still "1" is told again
        ContentValues values = new ContentValues();
        values.put("key", "floatbuttonflag");
        values.put("value", "1");
        app.getContentResolver().insert(SETTINGS_URI, values);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the float flag exists so far, so no reset event is reported.
        assertEquals("[float true]", events.toString());

        events.clear();
        // The same values object still holds "1", so this inserts launchReset=1.
        values.put("key", "launchReset");
        app.getContentResolver().insert(SETTINGS_URI, values);
        shadowOf(Looper.getMainLooper()).idle();
        // Reading every row again reports the float flag once more before the reset.
        assertEquals("[float true, reset]", events.toString());

        events.clear();
        ContentValues off = new ContentValues();
        off.put("value", "0");
        // The update selects the float flag's row by key and leaves launchReset at "1".
        app.getContentResolver().update(SETTINGS_URI, off, "key=?", new String[]{"floatbuttonflag"});
        shadowOf(Looper.getMainLooper()).idle();
        // The float flag now reads false, and the unchanged reset row is reported again.
        assertEquals("[float false, reset]", events.toString());
    }
}
