package com.dorsazo.im;

/**
 * Holds the string resource id for app_name.
 */
public final class R$string {
    /**
     * Same id value as com.dorsazo.ipc.R$string.app_name.
     */
    public static final int app_name = 2131689505;
    private R$string() {
    }
}
