/*
 * Reads system properties directly through android.os.SystemProperties in the calling process,
 * with no service name passed to the base class; its binder hook throws instead of converting. A
 * static list of Runnables is run together by sChangeRunnable.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.SystemProperties;

import java.util.ArrayList;

public class SystemPropertiesModule extends ClientModule<Object> {

    public static final int PROP_NAME_MAX = 31;
    public static final int PROP_VALUE_MAX = 91;

    /**
     * Static, so it works without an instance or a service connection.
     */
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    private static final ArrayList<Runnable> sChangeCallbacks = new ArrayList<Runnable>();
    /**
     * Iterates a copy so a callback that adds or removes callbacks on the same thread cannot
     * disturb the loop (the lock is reentrant); such changes take effect on the next run. Every
     * callback runs while the lock is held.
     */
    private static Runnable sChangeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (sChangeCallbacks) {
                if (sChangeCallbacks.size() == 0) {
                    return;
                }
                ArrayList<Runnable> clone = new ArrayList<Runnable>(
                        sChangeCallbacks);
                for (int i = 0; i < clone.size(); i++) {
                    clone.get(i).run();
                }
            }
        }
    };

    protected SystemPropertiesModule() {
        super(null);
    }

    @Override
    protected Object asInterfaceLocked(IBinder service) {
        // Any attempt to turn a binder into an interface for this module fails with
        // AbstractMethodError.
        throw new AbstractMethodError();
    }

}
