/*
 * Client for the service's package module. A lazily created singleton registers itself with
 * MagicShellClient, which hands it the module binder when the service connects. Each call reads
 * the volatile mModule once; when it is null the call logs and returns false, otherwise it
 * forwards to the remote interface, where a RemoteException is logged and false returned.
 */
package ashy.earl.magicshell.clientapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import ashy.earl.magicshell.module.IPackageManagerModule;

public class PackageManagerModule extends ClientModule<IPackageManagerModule> {

    /**
     * Volatile with double-checked locking, so only one instance is created and registered with
     * the client.
     */
    private static volatile PackageManagerModule sSelf;

    public static PackageManagerModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (PackageManagerModule.class) {
            if (sSelf == null) {
                sSelf = new PackageManagerModule();
            }
        }
        return sSelf;
    }

    private PackageManagerModule() {
        // The type string picks the package module from the service; the super constructor
        // registers this instance at once.
        super("package");
    }

    @Override
    protected IPackageManagerModule asInterfaceLocked(IBinder service) {
        return IPackageManagerModule.Stub.asInterface(service);
    }

    /**
     * Returns false when the service is absent or the call fails. A SecurityException from the
     * service reaches the caller.
     */
    public boolean grantRuntimePermission(String packageName, String permission, int userId) {
        // Reading the field once into a local means a disconnect between the null check and the
        // call cannot null it mid-method.
        IPackageManagerModule module = mModule;
        if (module == null) {
            logError("grantRuntimePermission", "service not available!", null);
            return false;
        }
        try {
            return module.grantRuntimePermission(packageName, permission, userId);
        } catch (RemoteException e) {
            logError("grantRuntimePermission", null, e);
        }
        return false;
    }

    /**
     * Makes the activity the preferred HOME of the current user.
     */
    public boolean helperSetDefaultHome(Context context, Class<? extends Activity> activity) {
        IPackageManagerModule module = mModule;
        if (module == null) {
            logError("helperSetDefaultHome", "service not available!", null);
            return false;
        }
        try {
            // The component is built from the caller's context and activity class; the user id is
            // that of the calling process.
            return module.setHomeActivity(new ComponentName(context, activity),
                    UserHandle.myUserId());
        } catch (RemoteException e) {
            logError("helperSetDefaultHome", null, e);
        }
        return false;
    }

    /**
     * Told when a package's data was cleared.
     */
    public static class PackageDataObserver extends IPackageDataObserver.Stub {

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {
        }
    }
}
