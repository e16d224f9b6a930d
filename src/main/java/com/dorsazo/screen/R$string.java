/*
 * Holds one int resource id constant, app_name, in a class that cannot be instantiated.
 */
package com.dorsazo.screen;

public final class R$string {
    private R$string() {
    }

    public static final int app_name = 0x7f0f0021;
}
