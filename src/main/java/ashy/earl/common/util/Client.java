/*
 * Keeps one bound connection to a remote Android service and rebuilds it when it breaks.
 * connectService checks that the server package is installed and correctly signed, binds to it and
 * posts a 5000 ms timeout. onServiceConnected turns the binder into the interface through the
 * subclass hook and watches it for death. Process death, a disconnect callback, any package change
 * and the timeout each lead to reconnectServerIfNeed, which rebinds only while a connection is
 * requested. State and the service object are guarded by the instance monitor. setState notifies
 * the subclass and then the listeners outside that lock, and connect, release and the listener
 * methods must run on the main thread.
 */
package ashy.earl.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;

/**
 * 该类用于简化service链接的建立、断开、重连接等操作
 *
 * @see {@link Client#connectService(android.content.Context)}
 * @see {@link Client#release()}
 *
 * 该类提供了 {@link Client#service} 接口，用于在子类获取 service.
 * 该方法是线程安全的，但是如果此时链接断开，该方法会返回null.
 * 因此使用的时候需要在监听到service链接后使用。（{@link Client#STATE_CONNECTED}）
 *
 * @see {@link Client#service()} 谨记每次使用该对象的时候，先将该对象赋值给一个局部变量，然后判断非null，之后使用局部变量，而非该对象。
 */

public abstract class Client < I extends IInterface> {

    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_SERVIER_NOT_INSTALL = 4;
    public static final int STATE_SERVIER_DISABLED = 5;
    public static final int STATE_SERVIER_CANT_BIND = 6;
    public static final int STATE_SIGNATURE_ERROR = 7;

    /**
     * Milliseconds the bind may stay CONNECTING; after that didConnectServiceTimeout resets the
     * state and rebinds.
     */
    private static final long BIND_SERVICE_TIMEOUT = 5000;

    protected final MessageLoop mMainLoop = App.getMainLoop();

    /**
     * setState opens this only on entering CONNECTED and closes it on every other state it sets.
     */
    private final ConditionVariable mConnectCondition = new ConditionVariable(false);

    private final String mLogTag;
    private final String mLogPrefix;
    private final String mServicePkg;

    private int mState = STATE_DISCONNECTED;

    private final Intent mServiceIntent;
    private final Signature mCheckSignature;

    /**
     * Static wrapper so a task posted to the main loop can call the private serviceDied on a given
     * Client.
     */
    private static final Method0_0<Client, Void> serviceDied = new Method0_0<Client, Void>(Client.class, "serviceDied") {
        public Void run(Client client, Params0 params) {
            client.serviceDied();
            return null;
        }
    };

    /**
     * 是否已请求连接服务
     */
    private volatile boolean mConnectRequested;
    private boolean mDisableLog = false;
    private I mService;
    private Task mTimoutTask;
    private ModifyList<ServiceListener> mListeners = new ModifyList<ServiceListener>();

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (Client.this) {
                // Drops connections that arrive when no bind is pending, for example after release
                // or after the timeout has already reset the state.
                if(mState != STATE_CONNECTING) {
                    return;
                }
                // If the subclass conversion or linkToDeath throws, the state drops straight to
                // DISCONNECTED without notifying anyone, and a rebind is tried.
                try {
                    mService = onServiceConnectedLocked(service);
                    service.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    mService = null;
                    mState = STATE_DISCONNECTED;
                    reconnectServerIfNeed();
                    return;
                }
            }
            // 到这里就意味着链接成功，mService != null
            setState(STATE_CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Goes through serviceDied, which ignores the call while the binder is still alive or
            // a bind is pending.
            serviceDied();
        }
    };

    private PackageChangeHelper.PackageListener mPackageListener = new PackageChangeHelper.PackageListener(125) {

        @Override
        protected void onPackageChagned(PackageChangeHelper.ExtraInfo info) {
            // A no-op unless a connection was requested and the client is neither connected nor
            // connecting, so a missing, disabled or wrongly signed server is retried when packages
            // change.
            reconnectServerIfNeed();
        }

    };

    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            // Runs on a binder thread; the cleanup is posted to the main loop so serviceDied runs
            // on the same thread as connect and release.
            onServiceDiedBinderThread();
            mMainLoop.postTask(Earl.bind(serviceDied, Client.this).task());
        }
    };

    /**
     * @param servicePkg 远程服务的pkg
     * @param serviceClassName 远程服务类
     * @param logTag 要用tag
     */
    protected Client(String servicePkg, String serviceClassName, String logTag,
                     String logPrefix, Signature signature) {
        mServicePkg = servicePkg;
        mLogTag = logTag;
        mLogPrefix = logPrefix;
        mServiceIntent = new Intent();
        // Explicit component intent, so the bind targets exactly this package and class.
        mServiceIntent.setClassName(servicePkg, serviceClassName);
        mCheckSignature = signature;
    }

    protected Client(String servicePkg, String serviceClassName, String logTag) {
        this(servicePkg, serviceClassName, logTag, "", null);
    }

    protected Client(String servicePkg, String serviceClassName, String logTag, String logPrefix) {
        this(servicePkg, serviceClassName, logTag, logPrefix, null);
    }

    /**
     * 该方法只能在主线程调用
     */
    public void connectService(Context context) {
        Util.throwIfNotMainThread();

        // Repeated calls do nothing until release clears the flag, even if the first bind failed;
        // later retries then come from package changes.
        if (mConnectRequested) {
            return;
        }

        App.appOnCreate(context.getApplicationContext());

        PackageChangeHelper.get(context).addListener(mPackageListener);

        connectServiceInner();

        // Set only after the first attempt, so retries driven by death, timeout or package change
        // are allowed from then on.
        mConnectRequested = true;
    }

    /**
     * 该方法只能在主线程调用
     */
    public void release() {

        Util.throwIfNotMainThread();

        // Cleared first so death or timeout callbacks that arrive afterwards do not rebind.
        mConnectRequested = false;

        // In the failure states no bind is active, so only the package listener is removed and
        // unbindService is not called.
        if (mState != STATE_CONNECTED && mState != STATE_CONNECTING) {
            PackageChangeHelper.get(App.getAppContext()).removeListener(mPackageListener);
            return;
        }

        Context context = App.getAppContext();

        context.unbindService(mConnection);

        setState(STATE_DISCONNECTED);

        PackageChangeHelper.get(context).removeListener(mPackageListener);

        if(mTimoutTask != null) {
            mTimoutTask.cancel();
            mTimoutTask = null;
        }

        synchronized (this) {
            if (mService == null) {
                return;
            }

            try {
                // Failures here are ignored because the binder may already be dead.
                mService.asBinder().unlinkToDeath(mDeathRecipient, 0);
            } catch (Throwable e) {
                // do nothing
            }
            mService = null;
        }
    }

    /**
     * 链接过程一定在主线程进行
     */
    public boolean isConnectRequested() {
        return mConnectRequested;
    }

    /**
     * Unknown values keep their number, e.g. 9 gives "unknow-9".
     */
    public static String stateToString(int state) {
        switch (state) {
            case STATE_DISCONNECTED:
                return "disconnected";
            case STATE_CONNECTING:
                return "connecting";
            case STATE_CONNECTED:
                return "connected";
            case STATE_SERVIER_DISABLED:
                return "server-disabled";
            case STATE_SERVIER_NOT_INSTALL:
                return "server-not-install";
            case STATE_SERVIER_CANT_BIND:
                return "server-cant-bind";
            case STATE_SIGNATURE_ERROR:
                return "signature-error";
            default:
                return "unknow-" + state;
        }
    }

    protected abstract I onServiceConnectedLocked(IBinder binder) throws RemoteException;

    /**
     * May return null at any moment after death or release, which is why callers copy it to a
     * local and check it first.
     */
    protected synchronized I service() {
        return mService;
    }

    /**
     * Three guards: nothing to clear, a new bind still pending, or a binder that is still alive
     * (both onServiceDisconnected and binderDied can fire for one death, and the second call finds
     * mService null).
     */
    private void serviceDied() {
        synchronized (this) {
            if (mService == null) {
                return;
            }

            if (mState == STATE_CONNECTING) {
                return;
            }

            if (mService.asBinder().isBinderAlive()) {
                return;
            }

            mService = null;
            // Called while holding the lock, before listeners hear DISCONNECTED.
            onServiceDiedLocked();
        }
        setState(STATE_DISCONNECTED);
        reconnectServerIfNeed();
    }

    /**
     * 服务端进程死亡时在binder线程中回调
     */
    protected void onServiceDiedBinderThread() { }

    protected abstract void onServiceDiedLocked();

    protected abstract void onStateChanged(int state);

    /**
     * Compares and writes the state under the lock; repeated states are ignored, and the
     * condition, the subclass and the listeners are told outside the lock.
     */
    private void setState(int state) {
        synchronized (this) {
            if (mState == state) {
                return;
            }

            if(!mDisableLog && L.loggable(mLogTag, L.DEBUG)) {
                L.d(mLogTag, "%s~ state changed: %s -> %s", mLogPrefix, stateToString(mState), stateToString(state));
            }

            mState = state;
        }
        if(state == STATE_CONNECTED) {
            mConnectCondition.open();
        } else {
            mConnectCondition.close();
        }
        onStateChanged(state);

        // Listeners hear the change after the subclass hook.
        for (ServiceListener serviceListener: mListeners) {
            serviceListener.onStateChanged(state);
        }
    }


    public synchronized int getState() {
        return mState;
    }

    private void reconnectServerIfNeed() {
        if (!mConnectRequested) {
            return;
        }

        // A bind already in flight or established is not restarted.
        if (mState == STATE_CONNECTED || mState == STATE_CONNECTING) {
            return;
        }

        connectServiceInner();
    }

    /**
     * Checks run in order: installed, signature, then bind. A false result from bindService
     * becomes DISABLED or CANT_BIND depending on the application's enabled flag, and a thrown
     * exception becomes CANT_BIND. These failure states stay until a package change triggers
     * another try.
     */
    private void connectServiceInner() {
        if(!isServerInstalled()) {
            setState(STATE_SERVIER_NOT_INSTALL);
            return;
        }

        if (!isServerSignatureOk()) {
            setState(STATE_SIGNATURE_ERROR);
            return;
        }

        try {
            if (!App.getAppContext().bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
                if(isServerDisabled()) {
                    setState(STATE_SERVIER_DISABLED);
                    return;
                }
                setState(STATE_SERVIER_CANT_BIND);
                return;
            }
        } catch (Throwable e) {
            setState(STATE_SERVIER_CANT_BIND);
            return;
        }

        setState(STATE_CONNECTING);

        // Only one timeout is pending at a time; each new bind replaces the earlier one.
        if(mTimoutTask != null) {
            mTimoutTask.cancel();
        }

        mTimoutTask = Earl.bind(didConnectServiceTimeout, this).task();
        mMainLoop.postTaskDelayed(mTimoutTask, BIND_SERVICE_TIMEOUT);

    }

    private static final Method0_0<Client, Void> didConnectServiceTimeout = new Method0_0<Client, Void>(Client.class, "didConnectServiceTimeout") {
        public Void run(Client client, Params0 params) {
            client.didConnectServiceTimeout();
            return null;
        }
    };

    /**
     * Writes mState directly rather than through setState, so listeners and onStateChanged miss
     * this DISCONNECTED step and only see the state that the retry produces.
     */
    private void didConnectServiceTimeout() {
        mTimoutTask = null;

        if(mState != STATE_CONNECTING) {
            return;
        }

        mState = STATE_DISCONNECTED;
        if(L.loggable(mLogTag, L.DEBUG)) {
            L.d(mLogTag, "%s~ didConnectServiceTimeout, may be reconnect...", mLogPrefix);
        }

        reconnectServerIfNeed();
    }

    public interface ServiceListener {
        public void onStateChanged(int state);
    }

    public void addServiceListener(ServiceListener listener) {
        Util.throwIfNotMainThread();
        mListeners.add(listener);
    }

    public void removeServiceListener(ServiceListener listener) {
        Util.throwIfNotMainThread();
        mListeners.remove(listener);
    }

    /**
     * Returns null when the package is not installed.
     */
    public PackageInfo getServerInfo(int flag) {
        try {
            return App.getAppContext().getPackageManager().getPackageInfo(mServicePkg, flag);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isServerInstalled() {
        return getServerInfo(0) != null;
    }

    /**
     * With no expected signature, the check always passes. Otherwise the package must exist and
     * have exactly one signature equal to the expected one.
     */
    public boolean isServerSignatureOk() {
        if(mCheckSignature == null) {
            // 如果该签名没有传进来，说明我们不想做签名校验，那么默认为true
            return true;
        }
        PackageInfo info = getServerInfo(PackageManager.GET_SIGNATURES);
        boolean ok = false;
        do {
            if(info == null) {
                break;
            }
            if(info.signatures == null) {
                break;
            }
            // Packages with several signers are rejected even if one of them matches.
            if(info.signatures.length != 1) {
                break;
            }
            if(!mCheckSignature.equals(info.signatures[0])) {
                break;
            }
            ok = true;
        } while(false);
        return ok;
    }

    /**
     * A missing package counts as not disabled, so the caller falls through to CANT_BIND.
     */
    public boolean isServerDisabled() {
        boolean disabled = false;
        try {
            disabled = !App.getAppContext().getPackageManager().getApplicationInfo(mServicePkg, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return disabled;
    }

}
