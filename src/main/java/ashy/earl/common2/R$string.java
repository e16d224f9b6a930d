/*
 * Holds the generated integer id of the app_name string resource.
 */
package ashy.earl.common2;

public final class R$string {
    public static final int app_name = 0x7f0f0021;
    private R$string() {}
}
