/*
 * Integer resource IDs named after one-dimensional barcode formats, held as constants in a class
 * that cannot be instantiated.
 */
package ashy.earl.widget_qr;

public final class R$id {
  public static final int Codabar=0x7f090002;
  public static final int Code128=0x7f090003;
  public static final int Code39=0x7f090004;
  public static final int Code93=0x7f090005;
  public static final int EAN13=0x7f090006;
  public static final int EAN8=0x7f090007;
  public static final int ITF=0x7f090009;
  public static final int UPCA=0x7f090011;
  public static final int UPCE=0x7f090012;

  private R$id() {}
}
