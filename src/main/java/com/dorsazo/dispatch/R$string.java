/*
 * Holds one int string resource id; the private constructor prevents instances.
 */
package com.dorsazo.dispatch;

public final class R$string {
    public static final int app_name=0x7f0f0021;
    private R$string() {}
}
