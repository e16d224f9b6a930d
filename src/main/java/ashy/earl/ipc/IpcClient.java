/*
 * Connects to the IPC service of a fixed package and routes traffic in both directions through one
 * IpcInvoker. On connection it fetches a client id, registers its own callback binder under that
 * id, and builds a ClientIpcImpl that sends closures tagged with the id. Outgoing calls go through
 * invokeIpcMethod. Closures pushed by the service arrive at mIpcCallback, which points their reply
 * path at ClientIpcImpl before handing them to the invoker.
 */
package ashy.earl.ipc;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.common.closure.Closure;
import ashy.earl.common.util.Client;
import ashy.earl.task.closure.Params;

public class IpcClient extends Client<IIpcService> {
    private static final String TAG = "IpcClient";
    private static final String PLAYER_PKG = "com.dorsazo.player";

    private Context mAppContext;
    private boolean mEnabled;
    private int mClientId;
    private ClientIpcImpl mClientIpc;
    private IpcInvoker mIpcInvoker;
    private IpcCallback.Stub mIpcCallback = new IpcCallback.Stub() {
        @Override
        public void invoke(IpcClosure info) throws RemoteException {
            // Setting the callback impl lets postResult or postError on this closure travel back
            // through the service under this client's id.
            info.setIpcCallbackImpl(mClientIpc);
            mIpcInvoker.invokeByPeer(info);
        }
    };

    @Override
    protected IIpcService onServiceConnectedLocked(IBinder iBinder) throws RemoteException {
        IIpcService service = IIpcService.Stub.asInterface(iBinder);
        // The id must be fetched before registerCallback, which files the callback under it.
        mClientId = service.getNextCientId();
        service.registerCallback(mClientId, mIpcCallback);
        mClientIpc = new ClientIpcImpl(service, mClientId);
        return service;
    }

    @Override
    protected void onServiceDiedLocked() {
    }

    @Override
    protected void onStateChanged(int state) {
    }

    private static class ClientIpcImpl implements IpcInvoker.IpcImpl {
        private final IIpcService mIIpcService;
        private final int mClientId;

        private ClientIpcImpl(IIpcService iIpcService, int clientId) {
            mIIpcService = iIpcService;
            mClientId = clientId;
        }

        @Override
        public void invoke(IpcClosure closure) throws RemoteException {
            mIIpcService.invoke(mClientId, closure);
        }
    }

    public IpcClient(Intent intent) {
        super(PLAYER_PKG, intent.getComponent().getClassName(), "ipc", "");
    }

    public IpcInvoker getIpcInvoker() {
        return mIpcInvoker;
    }

    /**
     * Works only once: a second call just logs. getIpcInvoker returns null before the first call,
     * and mClientIpc is set only after the service connects.
     */
    public void setup(Context context, ServiceListener listener) {
        if (mEnabled) {
            Log.e(TAG, "setup ignored by already setuped!!!");
            return;
        }
        mIpcInvoker = new IpcInvoker();
        mAppContext = context.getApplicationContext();
        mEnabled = true;
        addServiceListener(listener);
        connectService(mAppContext);
    }

    public CallbackInfo invokeIpcMethod(int method, Params params, Closure callback) throws IpcException {
        return mIpcInvoker.invokeIpcMethod(mClientIpc, method, params, callback);
    }
}
