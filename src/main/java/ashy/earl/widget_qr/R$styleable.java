/*
 * Attribute ID arrays for obtainStyledAttributes, with index constants that locate each attribute
 * in the TypedArray it returns.
 */
package ashy.earl.widget_qr;

public final class R$styleable {
  public static final int[] EarlOneDView=new int[]{
    0x7f0401b1, 0x7f0401b2, 0x7f0401b3, 0x7f0401b4,
    0x7f0401b5, 0x7f0401b6
  };
  /**
   * Array order sets the indices below: qrview_content is index 1 because its ID is the second
   * entry, so the two must change together.
   */
  public static final int[] EarlQRView=new int[]{
    0x7f0401d4, 0x7f0401d5, 0x7f0401d6
  };
  public static final int EarlOneDView_onedview_background_color=0x00000000;
  public static final int EarlOneDView_onedview_content=0x00000001;
  public static final int EarlOneDView_onedview_foreground_color=0x00000002;
  public static final int EarlOneDView_onedview_format=0x00000003;
  public static final int EarlOneDView_onedview_horizontal=0x00000004;
  public static final int EarlOneDView_onedview_line_size=0x00000005;
  public static final int EarlQRView_qrview_background_color=0x00000000;
  public static final int EarlQRView_qrview_content=0x00000001;
  public static final int EarlQRView_qrview_foreground_color=0x00000002;

  private R$styleable() {}
}
