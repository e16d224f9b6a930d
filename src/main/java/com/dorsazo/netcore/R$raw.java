/*
 * Android resource ID constant for a single raw resource; cannot be instantiated.
 */
package com.dorsazo.netcore;

public final class R$raw {
  public static final int isrgrootx1 = 0x7f0e0000;

  private R$raw() {
  }
}
