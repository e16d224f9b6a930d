/*
 * Client side of an IPC link to a separate player service. setup binds to that service by explicit
 * component name, then registers three callback handlers that the service can invoke, each
 * dispatched on the main thread's MessageLoop. The two async methods send section lists and play
 * requests by numeric method code from PlayerMethods, and results reach the supplied closure. The
 * static initializer hands PlayerMethods, which maps method codes to names, to IpcClosure. setup
 * must run before either async call, since both use the IpcClient it creates.
 */
package com.dorsazo.player.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ashy.earl.common.closure.Closure2_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.util.Client;
import ashy.earl.ipc.IpcClient;
import ashy.earl.ipc.IpcClosure;
import ashy.earl.ipc.IpcException;
import ashy.earl.task.closure.P1;
import ashy.earl.task.closure.P2;

import com.dorsazo.player.data.IpcScreenInfo;
import com.dorsazo.player.data.IpcSection;
import com.dorsazo.player.data.IpcSectionState;

import java.util.List;

public class PlayerIpcClient {

    /**
     * Play-type values meant for the type argument of startPlayAsync.
     */
    public static final int TYPE_SHOW_PAD = 1;
    public static final int TYPE_NORMAL = 2;
    public static final int TYPE_SHOW_PAD_REPEAT_PLAY = 3;

    /**
     * Package and service class of the target component; the intent names them explicitly.
     */
    private static final String PLAYER_PKG = "com.dorsazo.player";
    private static final String PLAYER_IPC_SERVICE = "com.dorsazo.player.server.PlayerService";

    static {
        IpcClosure.addMethodNameImpl(new PlayerMethods());
    }

    public void setup(Context context, Client.ServiceListener listener) {
        // The main loop is resolved only once per instance; later setup calls reuse it.
        if (mMainLoop == null) {
            mMainLoop = obtainMainLoop();
        }
        Intent intent = new Intent();
        intent.setClassName(PLAYER_PKG, PLAYER_IPC_SERVICE);
        // Each setup call creates a new IpcClient and replaces any earlier one in mIpcClient.
        mIpcClient = new IpcClient(intent);
        mIpcClient.setup(context, listener);
        // Each callback code is bound to a static Method2_0 wrapper plus this instance, so an
        // incoming call runs the matching private handler on mMainLoop.
        mIpcClient.getIpcInvoker().registIpcMethod(PlayerMethods.C_CACHE_CHANGED,
                ipcCacheChanged, this, mMainLoop);
        mIpcClient.getIpcInvoker().registIpcMethod(PlayerMethods.C_SCREEN_INFO_CHANGED,
                ipcScreenInfoChanged, this, mMainLoop);
        mIpcClient.getIpcInvoker().registIpcMethod(PlayerMethods.C_PLAY_END,
                ipcPlayEnd, this, mMainLoop);
    }

    // Blocks until the main thread's MessageLoop is available.
    private MessageLoop obtainMainLoop() {
        // On the main thread MessageLoop.current() can be read directly; from any other thread a
        // task is posted to the main looper and the caller waits for it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mMainLoop = MessageLoop.current();
        } else {
            // The posted task sets mMainLoop and then notifies under the class lock, the same
            // monitor the wait loop below uses.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mMainLoop = MessageLoop.current();
                    synchronized (PlayerIpcClient.class) {
                        PlayerIpcClient.class.notifyAll();
                    }
                }
            });
        }
        synchronized (PlayerIpcClient.class) {
            // Rechecking mMainLoop after each wake covers both a spurious wakeup and a task that
            // finished before waiting began; an interrupt is swallowed and waiting continues.
            while (mMainLoop == null) {
                try {
                    PlayerIpcClient.class.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
        return mMainLoop;
    }

    public void setShowpadSectionsAsync(List<IpcSection> sections,
                                        Closure2_0<?, ?, Boolean, IpcException> callback) {
        // Sends the list as the single parameter of S_SET_SHOWPAD_SECTIONS; the callback gets a
        // Boolean result or an IpcException.
        mIpcClient.invokeIpcMethod(PlayerMethods.S_SET_SHOWPAD_SECTIONS,
                new P1<>(sections), callback);
    }

    public void startPlayAsync(IpcSectionState sectionState, int type,
                               Closure2_0<?, ?, Boolean, IpcException> callback) {
        // Packs the section state and a play type such as TYPE_NORMAL into a two-parameter
        // S_START_PLAY call.
        mIpcClient.invokeIpcMethod(PlayerMethods.S_START_PLAY,
                new P2<>(sectionState, type), callback);
    }

    private void ipcCacheChanged(IpcClosure ipcClosure, List<IpcSectionState> sectionStates){

    }

    private void ipcScreenInfoChanged(IpcClosure ipcClosure, IpcScreenInfo screenInfo){

    }

    private void ipcPlayEnd(IpcClosure ipcClosure, IpcSectionState sectionState){

    }

    /**
     * Static wrappers let the IPC invoker call a private handler on a given instance: run unpacks
     * the two parameters and forwards them, and the name given to the superclass matches the
     * handler's name.
     */
    private static final Method2_0<PlayerIpcClient, Void, IpcClosure, List<IpcSectionState>> ipcCacheChanged
            = new Method2_0<PlayerIpcClient, Void, IpcClosure, List<IpcSectionState>>(
            PlayerIpcClient.class, "ipcCacheChanged") {

        @Override
        public Void run(PlayerIpcClient object, Params2<IpcClosure, List<IpcSectionState>> params) {
            object.ipcCacheChanged(params.p1, params.p2);
            return null;
        }
    };

    private static final Method2_0<PlayerIpcClient, Void, IpcClosure, IpcScreenInfo> ipcScreenInfoChanged
            = new Method2_0<PlayerIpcClient, Void, IpcClosure, IpcScreenInfo>(
            PlayerIpcClient.class, "ipcScreenInfoChanged") {

        @Override
        public Void run(PlayerIpcClient object, Params2<IpcClosure, IpcScreenInfo> params) {
            object.ipcScreenInfoChanged(params.p1, params.p2);
            return null;
        }
    };

    private static final Method2_0<PlayerIpcClient, Void, IpcClosure, IpcSectionState> ipcPlayEnd
            = new Method2_0<PlayerIpcClient, Void, IpcClosure, IpcSectionState>(
            PlayerIpcClient.class, "ipcPlayEnd") {

        @Override
        public Void run(PlayerIpcClient object, Params2<IpcClosure, IpcSectionState> params) {
            object.ipcPlayEnd(params.p1, params.p2);
            return null;
        }
    };

    /**
     * Set by setup; the async methods need it to be non-null.
     */
    private IpcClient mIpcClient;

    /**
     * The main thread's loop, on which all registered callbacks are delivered.
     */
    private MessageLoop mMainLoop;
}
