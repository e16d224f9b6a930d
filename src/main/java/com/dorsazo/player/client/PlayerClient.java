/*
 * Process-wide client for the player service, kept as a lazily created singleton. The Client base
 * class handles connecting. This subclass wraps the connected binder with
 * IPlayerServiceNew.Stub.asInterface and resets a cached player version when the service dies.
 * Each public play method builds a PlayInfo of one play type and funnels into playCachedItem,
 * which reports failures straight to the listener when the service is absent or the call throws.
 */
package com.dorsazo.player.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.common.util.Client;

import com.dorsazo.player.client.data.AnimationInfo;
import com.dorsazo.player.client.data.PlayInfo;

public class PlayerClient extends Client<IPlayerServiceNew> {
    public static final String LOG_TAG = "PlayerClient";

    private static final String SERVICE_PKG = "com.dorsazo.player";
    private static final String SERVICE_NAME = "com.dorsazo.player.server.PlayerServiceNew";

    /**
     * Volatile so that the unlocked read in get sees a fully built instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile PlayerClient sSelf;

    /**
     * -1 until set; it is also restored to -1 when the service dies.
     */
    private int mPlayerVersion;

    private PlayerClient() {
        super(SERVICE_PKG, SERVICE_NAME, LOG_TAG);
        this.mPlayerVersion = -1;
    }

    @Override
    protected void onStateChanged(int state) {
    }

    @Override
    protected IPlayerServiceNew onServiceConnectedLocked(IBinder remote) throws RemoteException {
        return IPlayerServiceNew.Stub.asInterface(remote);
    }

    @Override
    protected void onServiceDiedLocked() {
        this.mPlayerVersion = -1;
    }

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the
     * second null check inside the lock stops two racing threads from building two instances.
     */
    public static PlayerClient get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (PlayerClient.class) {
            if (sSelf == null) {
                sSelf = new PlayerClient();
            }
            return sSelf;
        }
    }

    public void initPlayerClient(Context context) {
        this.connectService(context);
    }

    /**
     * Resume, previous and next carry only animation info; item info and play control stay null.
     */
    public void resumePlay(AnimationInfo animationInfo, PlayCachedItemListener listener) {
        this.playCachedItem(new PlayInfo(PlayInfo.PLAY_TYPE_RESUME, null, animationInfo, null), listener);
    }

    public void playPre(AnimationInfo animationInfo, PlayCachedItemListener listener) {
        this.playCachedItem(new PlayInfo(PlayInfo.PLAY_TYPE_PRE, null, animationInfo, null), listener);
    }

    public void playNext(AnimationInfo animationInfo, PlayCachedItemListener listener) {
        this.playCachedItem(new PlayInfo(PlayInfo.PLAY_TYPE_NEXT, null, animationInfo, null), listener);
    }

    /**
     * 指定播放
     *
     * @param itemInfo      指定播放的item的信息
     * @param animationInfo 动画信息
     */
    public void playSection(PlayInfo.ItemInfo itemInfo, AnimationInfo animationInfo, PlayInfo.PlayControl playControl, PlayCachedItemListener listener) {
        this.playCachedItem(new PlayInfo(PlayInfo.PLAY_TYPE_SPEC, itemInfo, animationInfo, playControl), listener);
    }

    private void playCachedItem(PlayInfo playInfo, PlayCachedItemListener listener) {
        // When no service is connected the request is not sent. The listener gets STATE_ERROR and
        // then ERROR_SERVICE_NOT_READY with the text "service-not-ready", in that order.
        IPlayerServiceNew svc = this.service();
        if (svc == null) {
            if (listener != null) {
                listener.playStateChanged(PlayCachedItemListener.STATE_ERROR);
                listener.playError(PlayCachedItemListener.ERROR_SERVICE_NOT_READY, PlayCachedItemListener.errorToString(PlayCachedItemListener.ERROR_SERVICE_NOT_READY));
            }
            return;
        }
        try {
            svc.playCachedItem(playInfo, listener == null ? null : listener.getBinder());
        } catch (RemoteException e) {
            if (listener != null) {
                listener.playStateChanged(PlayCachedItemListener.STATE_ERROR);
                // The exception's message is passed on as-is and may be null.
                listener.playError(PlayCachedItemListener.ERROR_REMOTE, e.getMessage());
            }
        }
    }
}
