/*
 * Sends calls to a peer process and dispatches calls and replies coming back from it. An outgoing
 * call gets a fresh request id and is recorded with its callback and the caller's MessageLoop
 * before it is handed to an IpcImpl. invokeByPeer then receives incoming closures: packageType 1
 * runs a handler registered by method id through registIpcMethod, and types 2 and 3 deliver a
 * (result, error) pair to the pending request with the same id. A reply goes either to the
 * recorded loop as an async callback, or into the CallbackInfo fields, after which threads waiting
 * on that object are woken. Both maps are guarded by the instance lock, and request ids come from
 * one static counter.
 */
package ashy.earl.ipc;

import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import ashy.earl.common.closure.Closure;
import ashy.earl.common.closure.Closure1_0;
import ashy.earl.common.closure.Closure2;
import ashy.earl.common.closure.Closure2_0;
import ashy.earl.common.closure.Closure3_0;
import ashy.earl.common.closure.Closure4_0;
import ashy.earl.common.closure.Closure5_0;
import ashy.earl.common.closure.Method;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Method3_0;
import ashy.earl.common.closure.Method4_0;
import ashy.earl.common.closure.Method5_0;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.task.closure.P1;
import ashy.earl.task.closure.P2;
import ashy.earl.task.closure.P3;
import ashy.earl.task.closure.P4;
import ashy.earl.task.closure.Params;

import java.util.Locale;

public class IpcInvoker {
    public static final String IPC = "IPC";
    private static final String TAG = "IpcInvoker";
    /**
     * Shared by every IpcInvoker in the process and advanced only under the class lock in
     * nextRequestId, so ids stay unique across instances; the first id handed out is 0.
     */
    private static int sRequestId;
    /**
     * Pending outgoing requests keyed by request id; an entry is removed once its reply has been
     * posted to an async callback.
     */
    private SparseArray<CallbackInfo> mRequestInfos = new SparseArray<>();
    /**
     * Handlers keyed by method id; registering the same id again replaces the earlier entry, since
     * SparseArray.put overwrites.
     */
    private SparseArray<IpcMethodInfo> mIpcMethodInfos = new SparseArray<>();

    /**
     * Returns the recorded CallbackInfo, or null when sending failed; in that case the callback
     * instead receives an IpcException, with code -4 when there is no peer and -2 when the
     * transport throws RemoteException.
     */
    public CallbackInfo invokeIpcMethod(IpcImpl ipc , final int method, final Params params, final Closure callback) {
        if(ipc == null) {
            postException(callback, new IpcException(-4, "Peer lost"));
            return null;
        }

        IpcClosure closure = new IpcClosure(method, nextRequestId(),
                1, params);

        closure.setIpcCallbackImpl(ipc);

        // The loop captured here is where the reply is later posted; if the calling thread has no
        // loop, the reply takes the branch that fills in result and error and notifies waiters.
        CallbackInfo info = new CallbackInfo(callback, closure, MessageLoop.current());
        // The entry is stored before ipc.invoke, so a reply that arrives on another thread before
        // invoke returns still finds its CallbackInfo.
        synchronized (this) {
            mRequestInfos.put(closure.requestId, info);
        }

        if(Log.isLoggable(IPC, Log.DEBUG)) {
            Log.d(IPC, String.format(Locale.CHINA, "%s~ invokeIpcMethod:%s", TAG, closure));
        }

        try {
            ipc.invoke(closure);

            return info;
        } catch (RemoteException e) {
            postException(callback, new IpcException(-2, e));
            return null;
        }
    }

    /**
     * The callback must be a Closure2, given (null, error) in the same (result, error) shape that
     * replies use. It runs inline when the current thread has no MessageLoop, and any Throwable it
     * raises is rethrown wrapped in a RuntimeException.
     */
    private void postException(final Closure callback, final IpcException e){
        if(callback != null) {
            MessageLoop loop = MessageLoop.current();

            ((Closure2) callback).setParams(null, e);
            if(loop == null) {
                try {
                    callback.run();
                } catch (Throwable throwable) {
                    throw new RuntimeException(throwable);
                }
            } else {
                loop.postTask(callback);
            }
        }
    }

    /**
     * Returns null for an id that was never recorded or has already been removed.
     */
    private synchronized CallbackInfo getCallbackInfo(final int requestId){
        return mRequestInfos.get(requestId);
    }

    void invokeByPeer(IpcClosure invokeInfo) throws RemoteException {
        if(Log.isLoggable(IPC, Log.DEBUG)) {
            Log.d(IPC, String.format(Locale.CHINA, "%s~ invokeByPeer:%s", TAG, invokeInfo));
        }

        if(invokeInfo == null) {
            return;
        }

        // 1: call from peer, 2/3: result or error of our own request
        switch (invokeInfo.packageType) {
            case 1:
                IpcMethodInfo info;
                synchronized (this) {
                    info = mIpcMethodInfos.get(invokeInfo.method);
                }

                // An unregistered method id is answered on the incoming closure with an
                // IpcException of code -1.
                if (info == null) {
                    invokeInfo.postError(new IpcException(-1, ""));
                    return;
                }

                Closure closure = pack(invokeInfo, info.method, info.target);

                MessageLoop invokeLoop = info.invokeLoop;
                // With no loop registered, the handler runs on the thread that delivered the
                // incoming call, and its failures are rethrown as RuntimeException.
                if (invokeLoop == null) {
                    try {
                        closure.run();
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                }
                else {
                    invokeLoop.postTask(closure);
                }
                break;
            case 2:
            case 3: {
                CallbackInfo callbackInfo = getCallbackInfo(invokeInfo.requestId);

                // The async path needs both a loop and a callback; params.p1 is the result and
                // params.p2 the error.
                if (callbackInfo.callbackLoop != null && callbackInfo.callback != null) {
                    P2 params = (P2) invokeInfo.params;
                    ((Closure2) callbackInfo.callback).setParams(params.p1, params.p2);
                    callbackInfo.callbackLoop.postTask(callbackInfo.callback);
                    synchronized (this) {
                        mRequestInfos.remove(invokeInfo.requestId);
                    }
                } else {
                    // 不需要通知异步回调，则直接通知同步回调
                    P2 params = (P2) invokeInfo.params;
                    // Both fields are set before notifyAll, and notifyAll runs under the
                    // CallbackInfo monitor, which a waiting thread must also hold.
                    callbackInfo.result = params.p1;
                    callbackInfo.error = (IpcException) params.p2;
                    synchronized (callbackInfo) {
                        callbackInfo.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * The incoming IpcClosure is always passed as the first argument and the param values follow
     * it, so a handler takes one argument more than the param count. For example, a P2 builds a
     * Closure3_0 called with (closure, p1, p2), while null params build a Closure1_0. Any other
     * Params type logs an error and returns null.
     */
    private Closure pack(IpcClosure closure , final Method method, final Object target) {
        Params params = closure.params;

        if(params == null) {
            return new Closure1_0((Method1_0)method, target,closure);
        }

        if (params instanceof P1) {
            P1 p = ((P1)params);
            return new Closure2_0((Method2_0)method, target, closure, p.p1);
        }

        if (params instanceof P2) {
            P2 p = ((P2)params);
            return new Closure3_0((Method3_0)method, target, closure, p.p1 , p.p2);
        }

        if (params instanceof P3) {
            P3 p = ((P3)params);
            return new Closure4_0((Method4_0)method, target, closure, p.p1 , p.p2 , p.p3);
        }

        if (params instanceof P4) {
            P4 p = ((P4)params);
            return new Closure5_0((Method5_0)method, target, closure, p.p1 , p.p2 , p.p3 , p.p4);
        }

        Log.e(TAG, "Method not support!");

        return null;
    }

    private static synchronized int nextRequestId() {
        // Post-increment, so the id returned is the value before the bump.
        return sRequestId++;
    }

    /**
     * The transport that carries an IpcClosure to the peer; IpcService supplies one for each
     * connected client.
     */
    public interface IpcImpl {
        void invoke(IpcClosure closure) throws RemoteException;
    }

    private static class IpcMethodInfo {
        public final int methodId;
        public final Method method;
        public final Object target;
        public final MessageLoop invokeLoop;

        private IpcMethodInfo(int id , Method method , Object target ,MessageLoop invokeLoop){
            this.methodId = id;
            this.method = method;
            this.target = target;
            this.invokeLoop = invokeLoop;
        }
    }

    /**
     * The handler later receives the incoming IpcClosure followed by its params, as pack arranges,
     * and runs on invokeLoop, or inline when invokeLoop is null.
     */
    public synchronized <T> void registIpcMethod(final int methodId, final Method<T,?,?,?> method, T target, MessageLoop invokeLoop){
        IpcMethodInfo info = new IpcMethodInfo(methodId, method, target, invokeLoop);
        mIpcMethodInfos.put(methodId, info);
    }
}
