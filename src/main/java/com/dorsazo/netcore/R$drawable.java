/*
 * Android resource ID constants for three drawables; the private constructor blocks instantiation.
 */
package com.dorsazo.netcore;

public final class R$drawable {
  public static final int selector_poweroff_btn = 0x7f0800c3;

  public static final int shape_poweroff_bg = 0x7f0800c6;

  public static final int shape_poweroff_text_bg = 0x7f0800c7;

  private R$drawable() {
  }
}
