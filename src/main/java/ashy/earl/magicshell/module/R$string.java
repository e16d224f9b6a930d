/*
 * Holds the integer resource id of the app_name string and cannot be instantiated.
 */
package ashy.earl.magicshell.module;

public final class R$string {
    private R$string() {
        super();
    }

    public static final int app_name = 0x7f0f0021;
}
