/*
 * Holds the integer resource id of the app name string; the private constructor blocks instances.
 */
package ashy.earl.playerclient;

public final class R$string {
	public static final int app_name=0x7f0f0021;
	
	private R$string() {
	}
	
}
