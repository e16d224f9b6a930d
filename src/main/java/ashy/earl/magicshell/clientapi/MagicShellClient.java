package ashy.earl.magicshell.clientapi;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import ashy.earl.common.util.Client;
import ashy.earl.magicshell.IMagicShellService;

import java.util.ArrayList;

/**
 * Connection to the privileged MagicShell service. Modules register here and get the service
 * each time it connects.
 */
public class MagicShellClient extends Client<IMagicShellService> {

    public static final String SERVICE_PKG = "ashy.earl.magicshell";
    public static final String SERVICE_CLASS = "ashy.earl.magicshell.MagicShellService";

    private static volatile MagicShellClient sSelf;

    private final ArrayList<ClientModule<?>> mModules = new ArrayList<ClientModule<?>>();
    /**
     * Runnables queued on the main thread before the service connected.
     */
    private final ArrayList<Runnable> mPendingRunnables = new ArrayList<Runnable>();
    /**
     * Open while connected; background callers of runWhenReady wait on it.
     */
    private final ConditionVariable mReady = new ConditionVariable(false);

    public static MagicShellClient get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (MagicShellClient.class) {
            if (sSelf == null) {
                sSelf = new MagicShellClient();
            }
        }
        return sSelf;
    }

    private MagicShellClient() {
        super(SERVICE_PKG, SERVICE_CLASS, "MagicShell");
    }

    /**
     * Starts connecting to the service; later calls do nothing. Main thread only.
     */
    public void installMagicShell(Context context) {
        connectService(context);
    }

    /**
     * Runs the runnable once the service is connected. When it already is, it runs now on the
     * calling thread. Otherwise a main-thread caller has it queued and run on the main thread at
     * connection, and a background caller is blocked until then and runs it itself.
     */
    public static void runWhenReady(Runnable runnable) {
        MagicShellClient client = get();
        if (client.getState() == STATE_CONNECTED) {
            runnable.run();
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            client.mPendingRunnables.add(runnable);
            return;
        }
        client.mReady.block();
        runnable.run();
    }

    public synchronized void registerModule(ClientModule<?> module) {
        mModules.add(module);
        // Modules are made lazily and used at once, so a connected service is handed over now.
        IMagicShellService service = service();
        if (service != null) {
            module.setServiceLocked(service);
        }
    }

    @Override
    protected IMagicShellService onServiceConnectedLocked(IBinder binder) throws RemoteException {
        IMagicShellService service = IMagicShellService.Stub.asInterface(binder);
        for (ClientModule<?> module : mModules) {
            module.setServiceLocked(service);
        }
        return service;
    }

    @Override
    protected void onServiceDiedLocked() {
        for (ClientModule<?> module : mModules) {
            module.setServiceLocked(null);
        }
    }

    @Override
    protected void onServiceDiedBinderThread() {
        synchronized (this) {
            for (ClientModule<?> module : mModules) {
                module.onServiceDiedBinderThread();
            }
        }
    }

    /**
     * Called on the main thread.
     */
    @Override
    protected void onStateChanged(int state) {
        if (state != STATE_CONNECTED) {
            mReady.close();
            return;
        }
        mReady.open();
        ArrayList<Runnable> pending = new ArrayList<Runnable>(mPendingRunnables);
        mPendingRunnables.clear();
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }
}
