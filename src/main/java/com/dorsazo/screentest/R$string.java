package com.dorsazo.screentest;

public final class R$string {
    private R$string() {
    }

    /**
     * Same id value as app_name in com.dorsazo.screen.
     */
    public static final int app_name = 0x7f0f0021;
}
