/* Stand-in for the player app's com.dorsazo.player/.server.PlayerServiceNew (not available here): plays a section cached through PlayerService, or the next, previous or current one, and tells the listener the play states. */
package com.dorsazo.player.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorsazo.player.client.IPlayCachedItemListener;
import com.dorsazo.player.client.IPlayerServiceNew;
import com.dorsazo.player.client.data.PlayInfo;

import java.util.List;

public class PlayerServiceNew extends Service {
    private static final String DESCRIPTOR = "com.dorsazo.player.client.IPlayerServiceNew";
    private static final String LISTENER_DESCRIPTOR = "com.dorsazo.player.client.IPlayCachedItemListener";

    private final IPlayerServiceNew.Stub mBinder = new IPlayerServiceNew.Stub() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            PlayInfo playInfo = data.readInt() != 0 ? PlayInfo.CREATOR.createFromParcel(data) : null;
            play(playInfo, data.readStrongBinder());
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void playCachedItem(PlayInfo playInfo, IPlayCachedItemListener listener) throws RemoteException {
            play(playInfo, listener == null ? null : listener.asBinder());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void play(PlayInfo playInfo, IBinder listener) throws RemoteException {
        List<String> cached = PlayerService.cachedKeys();
        String target;
        synchronized (PlayerService.class) {
            int current = cached.indexOf(PlayerService.sPlaying);
            switch (playInfo == null ? 0 : playInfo.playType) {
                case PlayInfo.PLAY_TYPE_SPEC:
                    PlayInfo.ItemInfo item = playInfo.extraItemInfo;
                    target = item == null ? null : PlayerService.key(item.sectionType, item.sectionId);
                    if (target != null && !cached.contains(target)) {
                        error(listener, 1, "not cached: " + target);
                        return;
                    }
                    break;
                case PlayInfo.PLAY_TYPE_NEXT:
                case PlayInfo.PLAY_TYPE_LINKMOVE_NEXT:
                    target = cached.isEmpty() ? null : cached.get((current + 1) % cached.size());
                    break;
                case PlayInfo.PLAY_TYPE_PRE:
                    target = cached.isEmpty() ? null
                            : cached.get(current <= 0 ? cached.size() - 1 : current - 1);
                    break;
                case PlayInfo.PLAY_TYPE_RESUME:
                    target = PlayerService.sPlaying;
                    break;
                default:
                    error(listener, 6, "params: " + playInfo);
                    return;
            }
            if (target == null) {
                error(listener, 10, "can't find a section to play");
                return;
            }
            PlayerService.sPlaying = target;
        }
        PlayerService.show(this, target);
        state(listener, 1);
        state(listener, 2);
        state(listener, 3);
    }

    private static void state(IBinder listener, int state) throws RemoteException {
        if (listener == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(LISTENER_DESCRIPTOR);
            data.writeInt(state);
            listener.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    private static void error(IBinder listener, int errno, String err) throws RemoteException {
        state(listener, 4);
        if (listener == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(LISTENER_DESCRIPTOR);
            data.writeInt(errno);
            data.writeString(err);
            listener.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
