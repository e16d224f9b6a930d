/*
 * A bound service that is the server end of the IPC channel. Each client first obtains an id from
 * getNextCientId, then registers a callback binder under that id, and then sends invoke calls.
 * Each invoke is stamped with the Binder caller uid and passed to this service's IpcInvoker, bound
 * to a ServerIpcImpl so that replies travel back through that client's callback. When a callback
 * binder dies, its client is removed and onClientGone is called; mClients is guarded by its own
 * monitor.
 */
package ashy.earl.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.Locale;

public abstract class IpcService extends Service {
    private static final String TAG = "IpcService";
    private SparseArray<CallbackInfo> mRequestInfos = new SparseArray<>();

    /**
     * Created in onCreate, so it is null until the service has been created.
     */
    private IpcInvoker mIpcInvoker;

    public IpcInvoker getIpcInvoker() {
        return mIpcInvoker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIpcInvoker = new IpcInvoker();
    }

    private IIpcService.Stub mIpcServiceBinder = new IIpcService.Stub() {

        // Client ids start at 1 and are advanced under the stub's own lock, since binder calls can
        // arrive on several threads at once.
        private int mClientId = 1;

        @Override
        public void registerCallback(int clientId, IpcCallback cb) throws RemoteException {
            Client client = new Client(clientId, cb);
            // linkToDeath throws RemoteException if the binder is already dead, so a dead client
            // is never stored. A repeated clientId replaces the earlier Client in the map.
            cb.asBinder().linkToDeath(client, 0);

            synchronized (mClients) {
                mClients.put(clientId, client);
            }
        }

        @Override
        public void invoke(int clientId, IpcClosure invokeInfo) throws RemoteException {
            Client client;
            synchronized (mClients) {
                client = mClients.get(clientId);
            }

            // An invoke from an id that never registered a callback is logged and dropped.
            if (client == null) {
                Log.w(IpcInvoker.IPC, String.format(Locale.CHINA,
                        "%s~ invoke ignored by client[%d] not registed!", TAG, clientId));

                return;
            }

            if (invokeInfo != null) {
                // The caller uid is taken from Binder rather than from whatever value arrived in
                // the parcel.
                invokeInfo.callerUid = Binder.getCallingUid();
            }
            client.invoke(invokeInfo);
        }

        @Override
        public int getNextCientId() throws RemoteException {
            synchronized (this) {
                return mClientId++;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mIpcServiceBinder;
    }

    private final SparseArray<Client> mClients = new SparseArray<>();

    private static class ServerIpcImpl implements IpcInvoker.IpcImpl {
        private final IpcCallback mIpcCallback;
        private final int mCallerUid;

        private ServerIpcImpl(IpcCallback ipcCallback) {
            mIpcCallback = ipcCallback;
            // The object is built inside registerCallback during the binder call, so this is the
            // uid of the registering process.
            mCallerUid = Binder.getCallingUid();
        }

        @Override
        public void invoke(IpcClosure closure) throws RemoteException {
            mIpcCallback.invoke(closure);
        }
    }

    private class Client implements IBinder.DeathRecipient {
        public final int clientId;
        private final ServerIpcImpl mServerIpc;

        private Client(int clientId, IpcCallback ipcCallback) {
            this.clientId = clientId;
            mServerIpc = new ServerIpcImpl(ipcCallback);
        }

        @Override
        public void binderDied() {
            clientGone(clientId);
        }

        private void invoke(IpcClosure invokeInfo) throws RemoteException {
            if (invokeInfo == null) {
                return;
            }

            // Binding the closure to this client's ServerIpcImpl routes any reply the handler
            // posts back through the same callback.
            invokeInfo.setIpcCallbackImpl(mServerIpc);
            getIpcInvoker().invokeByPeer(invokeInfo);
        }
    }

    /**
     * The lookup, the liveness check and the removal all happen under one lock, so a dying old
     * registration cannot remove a newer Client stored under the same id.
     */
    private void clientGone(int clientId) {
        Client client;
        synchronized (mClients) {
            client = mClients.get(clientId);
            if (client != null && client.mServerIpc.mIpcCallback.asBinder().isBinderAlive()) {
                // The stored Client belongs to a later registration whose binder still lives.
                return;
            }
            mClients.remove(clientId);
        }

        if (client != null) {
            onClientGone(client.mServerIpc, client.mServerIpc.mCallerUid);
        }
    }

    /**
     * Called outside the mClients lock, after the client has been removed, with the departed
     * client's transport and uid.
     */
    protected abstract void onClientGone(IpcInvoker.IpcImpl serverIpc, int callerUid);
}
