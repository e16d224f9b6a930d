/*
 * Android resource ID constant for the app_name string; cannot be instantiated.
 */
package com.dorsazo.netcore;

public final class R$string {
  public static final int app_name = 0x7f0f0021;

  private R$string() {
  }
}
