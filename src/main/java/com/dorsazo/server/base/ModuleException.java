/*
 * Checked IOException whose int type records why a module call failed: the service cannot be
 * bound, is disabled, is not installed, or timed out.
 */
package com.dorsazo.server.base;

import java.io.IOException;

public class ModuleException extends IOException {
    public static final int TYPE_SERVER_CANT_BIND = 1;
    public static final int TYPE_SERVER_DISABLE = 2;
    public static final int TYPE_SERVER_NOT_INSTALL = 3;
    public static final int TYPE_TIMEOUT = 4;

    public final int type;

    public ModuleException(int type) {
        this.type = type;
    }

    public static String typeToString(int type) {
        switch (type) {
            case TYPE_SERVER_CANT_BIND:
                return "server-can't-bind";
            case TYPE_SERVER_DISABLE:
                return "server-disable";
            case TYPE_SERVER_NOT_INSTALL:
                return "server-not-install";
            case TYPE_TIMEOUT:
                return "timeout";
            default:
                // Unlisted codes still print, e.g. type 7 gives "unknow-7".
                return "unknow-" + type;
        }
    }

    @Override
    public String toString() {
        // A TYPE_TIMEOUT exception prints as ModuleException{type=timeout}.
        String msg = "ModuleException{" +
                "type=" +
                typeToString(type) +
                '}';

        return msg;
    }

}
