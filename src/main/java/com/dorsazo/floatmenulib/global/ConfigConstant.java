/*
 * Holds table column names, the float view content URI and a shared preferences file name.
 */
package com.dorsazo.floatmenulib.global;

import android.net.Uri;

public class ConfigConstant {
    //数据表字段常量
    public static final String _ID = "id";
    public static final String KEY = "key";
    public static final String VALUE = "value";


    //MContentProvide uri 常量
    public static String FLOATVIEWURI = "content://com.dorsazo.launch.MContentProvider.set" ;

    /**
     * Parsed once at class load, so later changes to FLOATVIEWURI do not affect it.
     */
    public static Uri floatViewUri = Uri.parse(FLOATVIEWURI) ;

    //spf name 常量
    public static String SPFNAME = "floatbutton_config" ;

}
