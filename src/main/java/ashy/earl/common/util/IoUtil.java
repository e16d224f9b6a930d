package ashy.earl.common.util;

import java.io.Closeable;

public final class IoUtil {
    private IoUtil() {
    }

    /**
     * Closes c if it is not null, ignoring any error.
     */
    public static void closeQuitly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }
}
