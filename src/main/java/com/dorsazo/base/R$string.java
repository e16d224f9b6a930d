/*
 * Holds the integer resource ID of the app_name string.
 */
package com.dorsazo.base;

public final class R$string {
  public static final int app_name=0x7f0f0021;

  private R$string() {}
}
