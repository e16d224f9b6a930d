/*
 * Bit flags that choose which shell traffic is logged, with helpers that test single bits or all
 * bits and that render a flag set as readable text.
 */
package ashy.earl.magicshell;

import androidx.annotation.Keep;

@Keep
public class Debug {
    public static final int FLAG_DISABLE = 0;
    public static final int FLAG_LOG_HOST_REQUEST = 1;
    public static final int FLAG_LOG_HOST_RESPONSE = 2;
    public static final int FLAG_LOG_CALLBACK = 4;
    public static final int FLAG_ALL = FLAG_LOG_HOST_REQUEST | FLAG_LOG_HOST_RESPONSE | FLAG_LOG_CALLBACK;

    @Keep
    public static String flagToString(int flag) {
        // A negative flag counts as disabled even though its bits are set. Otherwise each set bit
        // adds a label, so 5 yields "host-request, callback".
        if (flag == FLAG_DISABLE || flag < 0) {
            return "disabled";
        } else {
            StringBuilder sb = new StringBuilder();
            if ((flag & FLAG_LOG_HOST_REQUEST) != 0) {
                sb.append("host-request, ");
            }
            if ((flag & FLAG_LOG_HOST_RESPONSE) != 0) {
                sb.append("host-response, ");
            }
            if ((flag & FLAG_LOG_CALLBACK) != 0) {
                sb.append("callback, ");
            }
            // strip the trailing ", " separator
            if (sb.length() > 0) {
                // Removes the final ", ". A positive flag with no known bits, such as 8, leaves
                // the builder empty and returns "".
                sb.delete(sb.length() - 2, sb.length());
            }
            return sb.toString();
        }
    }

    @Keep
    public static boolean logHostAll(int flag) {
        // True only when all three bits are set: 7 or 15 pass, while 3 fails.
        return (flag & FLAG_LOG_HOST_REQUEST) != 0 && (flag & FLAG_LOG_HOST_RESPONSE) != 0 && (flag & FLAG_LOG_CALLBACK) != 0;
    }

    @Keep
    public static boolean logHostCallback(int flag) {
        return (flag & FLAG_LOG_CALLBACK) != 0;
    }

    @Keep
    public static boolean logHostRequest(int flag) {
        return (flag & FLAG_LOG_HOST_REQUEST) != 0;
    }

    @Keep
    public static boolean logHostResponse(int flag) {
        return (flag & FLAG_LOG_HOST_RESPONSE) != 0;
    }
}
