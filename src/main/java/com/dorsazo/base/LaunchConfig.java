/*
 * Constants for a key/value table reached through a content provider URI: KEY and VALUE name its
 * columns, BaseColumns adds the _ID column, and the KEY_ constants hold key strings for its rows.
 */
package com.dorsazo.base;

import android.net.Uri;
import android.provider.BaseColumns;

public class LaunchConfig implements BaseColumns {
    /**
     * Authority and path of the provider table, parsed once when the class loads.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://com.dorsazo.launch.MContentProvider.set");

    public final static String KEY = "key";
    public final static String VALUE = "value";


    public static final String KEY_LAUNCH_DEFAULT = "launch_default";
    public static final String KEY_LAUNCH_LINK = "launch_links";
    public static final String KEY_LAUNCH_MODEL = "launch_model";

    public final static String KEY_WEL_SEARCH = "wel_search";
    public final static String KEY_WEL_PUSH = "wel_push";
    public final static String KEY_WEL_SAMPLING = "wel_sampling";

    public final static String KEY_BACK_MODE = "back_mode";

    public final static String KEY_CAMERA_ROTATE = "camera_dir";

    public final static String KEY_SEARCH_SHOP = "shopping-assistant";

    public final static String KEY_SEARCH_WEL = "welcome-";

    public final static String KEY_FACE_COUNT = "rt_report";

}
