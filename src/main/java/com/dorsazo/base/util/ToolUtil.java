package com.dorsazo.base.util;

public class ToolUtil {

    /**
     * "pkg/cls" gives "pkg". A name without '/' is returned whole.
     */
    public static String parseComponentNameGetPackageName(String componentName) {
        int index = componentName.indexOf('/');
        return index < 0 ? componentName : componentName.substring(0, index);
    }
}
