/*
 * Reads and writes settings through the MagicShell "settings" module, using one lazily created
 * instance per process. Both calls return false or null when the service is not connected or the
 * remote call fails, logging through logError.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.magicshell.module.ISettingsModule;

public class SettingsModule extends ClientModule<ISettingsModule> {

    /**
     * Volatile so the double-checked locking in get() publishes a fully built instance.
     */
    private static volatile SettingsModule sSelf;

    private SettingsModule() {
        super("settings");
    }

    public static SettingsModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (SettingsModule.class) {
            if (sSelf == null) {
                sSelf = new SettingsModule();
            }
        }
        return sSelf;
    }
    
    @Override
    protected ISettingsModule asInterfaceLocked(IBinder service) {
        return ISettingsModule.Stub.asInterface(service);
    }

    public boolean put(int table, String name, String value) {
        ISettingsModule module = mModule;
        if (module == null) {
            logError("put", "service not available!", null);
            return false;
        }
        try {
            // Every call passes 0 as the first argument and forwards the caller's table unchanged.
            return module.put(0, table, name, value);
        } catch (RemoteException e) {
            logError("put", null, e);
        }
        return false;
    }

    public String get(int table, String name) {
        ISettingsModule module = mModule;
        if (module == null) {
            logError("get", "service not available!", null);
            return null;
        }
        try {
            // Same fixed 0 first argument as in put; a failure gives null, indistinguishable from
            // a missing setting.
            return module.get(0, table, name);
        } catch (RemoteException e) {
            logError("get", null, e);
        }
        return null;
    }

}
