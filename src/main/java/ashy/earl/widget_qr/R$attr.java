/*
 * Integer IDs of the custom XML attributes for the QR view and a one-dimensional barcode view; the
 * qrview values are the ones listed in R$styleable.EarlQRView.
 */
package ashy.earl.widget_qr;

public final class R$attr {
  public static final int onedview_background_color=0x7f0401b1;
  public static final int onedview_content=0x7f0401b2;
  public static final int onedview_foreground_color=0x7f0401b3;
  public static final int onedview_format=0x7f0401b4;
  public static final int onedview_horizontal=0x7f0401b5;
  public static final int onedview_line_size=0x7f0401b6;
  public static final int qrview_background_color=0x7f0401d4;
  public static final int qrview_content=0x7f0401d5;
  public static final int qrview_foreground_color=0x7f0401d6;

  private R$attr() {}
}
