/*
 * Error detail for a failed launch item: a numeric type, rendered by typeToString for debugMsg and
 * toString, plus an optional extra object printed as is.
 */
package com.dorsazo.launch.core;

public class ItemError implements LaunchItem.ErrorDetail {
    public static final int TYPE_UNINSTALL = 1;
    public static final int TYPE_DISABLE = 2;
    public static final int TYPE_DIRECT = 3;
    public static final int TYPE_TEMPLATE = 4;
    public static final int TYPE_DIED = 6;

    /**
     * A type with no constant, such as 5, renders as "unknow-5".
     */
    public static String typeToString(int type) {
        switch (type) {
            case TYPE_UNINSTALL: return "app-no-install";
            case TYPE_DISABLE: return "app-disable";
            case TYPE_DIRECT: return "direct-error";
            case TYPE_TEMPLATE: return "template-error";
            case TYPE_DIED: return "died";
        }
        return "unknow-" + type;
    }


    public final int type;
    /**
     * Printed through string concatenation in toString, so null appears as "null".
     */
    public final Object extraInfo;

    public ItemError(int type, Object extraInfo) {
        this.type = type;
        this.extraInfo = extraInfo;
    }

    @Override
    public String debugMsg() {
        return typeToString(type);
    }

    @Override
    public String toString() {
        return "ItemError{" +
                "type=" + typeToString(type) +
                ", extraInfo=" + extraInfo +
                '}';
    }
}
