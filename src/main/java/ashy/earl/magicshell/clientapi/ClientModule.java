package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.magicshell.IMagicShellService;

/**
 * One module of the MagicShell service, reached by its type name. MagicShellClient hands each
 * registered module the service when it connects and null when it is lost.
 */
public abstract class ClientModule<I> {

    private static final String TAG = "MagicShell";

    private final String mType;
    protected volatile I mModule;

    protected ClientModule(String type) {
        this(type, true);
    }

    /**
     * With register false the subclass registers itself once its own fields are set up.
     */
    protected ClientModule(String type, boolean register) {
        mType = type;
        if (register) {
            MagicShellClient.get().registerModule(this);
        }
    }

    protected abstract I asInterfaceLocked(IBinder service);

    /**
     * Called under the client's lock after mModule changed; service is null when it was lost.
     */
    protected void onServiceChangeLocked(IMagicShellService service) {
    }

    /**
     * Called on the binder thread when the service process died.
     */
    protected void onServiceDiedBinderThread() {
    }

    void setServiceLocked(IMagicShellService service) {
        I module = null;
        if (service != null && mType != null) {
            try {
                IBinder binder = service.getModule(mType);
                if (binder != null) {
                    module = asInterfaceLocked(binder);
                }
            } catch (RemoteException e) {
                logError("setService", null, e);
            }
        }
        mModule = module;
        onServiceChangeLocked(service);
    }

    protected void logError(String method, String msg, Throwable e) {
        Log.e(TAG, getClass().getSimpleName() + "." + method + ": " + (msg == null ? "" : msg), e);
    }
}
