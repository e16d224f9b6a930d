/*
 * Checks ContentResolverHelper's launch-config records end to end. Two keys are inserted and one
 * of them is updated. All rows are then read back as a map, a single key is queried through the
 * app's content resolver at LaunchConfig.CONTENT_URI, and everything is deleted.
 */
package com.dorsazo.base.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.dorsazo.base.LaunchConfig;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MContentProviderTest {
    @Test
    public void keepsLaunchSettingsForOtherApps() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolverHelper helper = new ContentResolverHelper(app);
        helper.insertRecord(LaunchConfig.KEY_BACK_MODE, "back_next");
        helper.insertRecord(LaunchConfig.KEY_LAUNCH_LINK, "player--");
        // The update replaces the value for the existing key; the map read below shows the new
        // value rather than the first one.
        helper.updateRecord(LaunchConfig.KEY_BACK_MODE, "back_launch");

        HashMap<String, String> rows = helper.getLaunchConfigRecord();
        assertEquals("back_launch", rows.get(LaunchConfig.KEY_BACK_MODE));
        assertEquals("player--", rows.get(LaunchConfig.KEY_LAUNCH_LINK));

        // another app reads one key through the exported provider
        Cursor cursor = app.getContentResolver().query(LaunchConfig.CONTENT_URI,
                new String[]{LaunchConfig.VALUE}, "key=?", new String[]{LaunchConfig.KEY_BACK_MODE}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("back_launch", cursor.getString(0));
        // A count of one shows that the update changed the row instead of adding a second one.
        assertEquals(1, cursor.getCount());
        cursor.close();

        // After the delete, no launch-config rows remain for the helper to read.
        helper.deleteLaunchConfigRecord();
        assertTrue(helper.getLaunchConfigRecord().isEmpty());
    }
}
