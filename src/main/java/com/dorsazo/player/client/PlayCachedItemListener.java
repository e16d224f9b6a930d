/*
 * Client-side adapter that turns player-service playback callbacks into calls on a subclass's
 * onPlayStateChanged and onPlayError. The service calls the nested InnerBinder, which forwards to
 * the owning listener until destory detaches it. Each callback is posted to the MessageLoop that
 * was current when the listener was built, or run directly when there was none. Repeated identical
 * states are dropped, but every error is delivered.
 */
package com.dorsazo.player.client;

import android.os.RemoteException;

import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.task.MessageLoop;

/**
 * 列表缓存的播放状态观察
 */
public abstract class PlayCachedItemListener {
    /** 还没准备好 */
    public static final int STATE_IDLE = 0;
    /** 正在准备 */
    public static final int STATE_PREPARING = 1;
    /** 准备完毕 */
    public static final int STATE_PREPARED = 2;
    /** 开始播放 */
    public static final int STATE_STARTED = 3;
    /** 播放出错 */
    public static final int STATE_ERROR = 4;
    /** 播放完毕 */
    public static final int STATE_PLAY_END = 5;

    public static final int ERROR_NOT_CACHED = 1;
    public static final int ERROR_SERVICE_NOT_READY = 2;
    public static final int ERROR_REMOTE = 3;
    public static final int ERROR_PAUSED = 4;
    public static final int ERROR_PLAYER_NOT_IN_FRONT = 5;
    public static final int ERROR_PARAMS = 6;
    public static final int ERROR_BREAK_BY_NEW_TASK = 7;
    public static final int ERROR_WRONG_SCHEDULE = 8;
    public static final int ERROR_PLAY_ERROR = 9;
    public static final int ERROR_CANT_FIND = 10;

    /**
     * Maps an error code to a short label; codes outside 1..10 give "unknow-" plus the number, so
     * 42 gives "unknow-42".
     */
    public static String errorToString(int errorCode) {
        switch (errorCode) {
            case ERROR_NOT_CACHED:
                return "not-cached";
            case ERROR_SERVICE_NOT_READY:
                return "service-not-ready";
            case ERROR_REMOTE:
                return "remote";
            case ERROR_PAUSED:
                return "paused";
            case ERROR_PLAYER_NOT_IN_FRONT:
                return "player-not-in-front";
            case ERROR_PARAMS:
                return "params";
            case ERROR_BREAK_BY_NEW_TASK:
                return "break-by-new-task";
            case ERROR_WRONG_SCHEDULE:
                return "wrong-schedule";
            case ERROR_PLAY_ERROR:
                return "play-error";
            case ERROR_CANT_FIND:
                return "can't-find";
            default:
                return "unknow-" + errorCode;
        }
    }

    /**
     * Handed to the service through getBinder; it is the only link from remote callbacks back to
     * this object.
     */
    private InnerBinder mBinder;
    /**
     * Last state passed on, guarded by this object's lock. It starts at STATE_IDLE, so a first
     * report of STATE_IDLE is dropped.
     */
    private int mState;
    /**
     * Captured in the constructor, so the listener should be created on the thread whose loop is
     * to receive the callbacks.
     */
    private final MessageLoop mCallbackLoop;

    protected PlayCachedItemListener() {
        this.mBinder = new InnerBinder(this);
        this.mState = STATE_IDLE;
        this.mCallbackLoop = MessageLoop.current();
    }

    void playStateChanged(int state) {
        synchronized (this) {
            // The check and the update happen together under the lock, so two threads reporting
            // the same new state cannot both pass. For example, PREPARING, PREPARING, STARTED
            // yields two callbacks.
            if (this.mState == state) {
                return;
            }
            this.mState = state;
        }
        // Dispatch happens outside the lock, so a subclass callback never runs while holding it.
        MessageLoop loop = this.mCallbackLoop;
        if (loop == null) {
            onPlayStateChanged(state);
        } else {
            loop.postTask(Earl.bind(onPlayStateChanged, this, state).task());
        }
    }

    /**
     * No duplicate filtering here: each error report reaches onPlayError.
     */
    void playError(int errorCode, String err) {
        MessageLoop loop = this.mCallbackLoop;
        if (loop == null) {
            onPlayError(errorCode, err);
        } else {
            loop.postTask(Earl.bind(onPlayError, this, errorCode, err).task());
        }
    }

    public IPlayCachedItemListener getBinder() {
        return this.mBinder;
    }

    /**
     * Only detaches remote callbacks; direct calls to playStateChanged or playError from this
     * package still reach the subclass.
     */
    public void destory() {
        this.mBinder.destory();
    }

    public abstract void onPlayStateChanged(int state);

    public abstract void onPlayError(int errorCode, String err);

    private static final class InnerBinder extends IPlayCachedItemListener.Stub {
        private PlayCachedItemListener mListener;

        public InnerBinder(PlayCachedItemListener listener) {
            this.mListener = listener;
        }

        public synchronized void destory() {
            this.mListener = null;
        }

        @Override
        public void onPlayStateChanged(int state) throws RemoteException {
            PlayCachedItemListener listener;
            // The field is read under the same lock destory takes, and the call is made outside
            // it. A concurrent destory therefore either lets this one call through or drops it.
            synchronized (this) {
                listener = this.mListener;
            }
            if (listener == null) {
                return;
            }
            listener.playStateChanged(state);
        }

        @Override
        public void onPlayError(int errno, String err) throws RemoteException {
            PlayCachedItemListener listener;
            synchronized (this) {
                listener = this.mListener;
            }
            if (listener == null) {
                return;
            }
            listener.playError(errno, err);
        }
    }

    /**
     * Method object that Earl.bind captures together with the arguments, so playError can post the
     * call as a task. run passes the bound Integer through Method.u to the int parameter.
     */
    public static final Method2_0<PlayCachedItemListener,Void,Integer,String> onPlayError
            = new Method2_0<PlayCachedItemListener, Void, Integer, String>(PlayCachedItemListener.class, "onPlayError") {
        @Override
        public Void run(PlayCachedItemListener self, Params2<Integer, String> a) {
            self.onPlayError(Method.u(a.p1), a.p2);
            return null;
        }
    };

    /**
     * Same pattern for state changes; playStateChanged binds and posts it.
     */
    public static final Method1_0<PlayCachedItemListener,Void,Integer> onPlayStateChanged
            = new Method1_0<PlayCachedItemListener, Void, Integer>(PlayCachedItemListener.class, "onPlayStateChanged") {
        @Override
        public Void run(PlayCachedItemListener self, Params1<Integer> a) {
            self.onPlayStateChanged(Method.u(a.p1));
            return null;
        }
    };
}
