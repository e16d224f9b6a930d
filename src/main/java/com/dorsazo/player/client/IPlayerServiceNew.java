/*
 * Client-side binder interface for asking the player service to play a cached item. asInterface
 * turns a service IBinder into an IPlayerServiceNew. It returns the local object when the service
 * lives in the same process, and otherwise wraps the binder in Proxy. Proxy.playCachedItem
 * flattens a PlayInfo and the listener's binder into a Parcel and sends it as a one-way
 * transaction, so results come back only through the listener callbacks.
 */
package com.dorsazo.player.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorsazo.player.client.data.PlayInfo;

public interface IPlayerServiceNew extends IInterface {
    void playCachedItem(PlayInfo playInfo, IPlayCachedItemListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IPlayerServiceNew {
        private static final String DESCRIPTOR = "com.dorsazo.player.client.IPlayerServiceNew";

        static final int TRANSACTION_playCachedItem = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPlayTemplateLst = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getHistroyErrorInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCacheUsages = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getLinkMoveLayoutInfo = IBinder.FIRST_CALL_TRANSACTION + 4;

        /**
         * Returns null for a null binder, so callers must check the result.
         */
        public static IPlayerServiceNew asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPlayerServiceNew) {
                return (IPlayerServiceNew) iin;
            }
            return new Proxy(obj);
        }

        public static IPlayerServiceNew getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements IPlayerServiceNew {
            private IBinder mRemote;

            public static IPlayerServiceNew sDefaultImpl;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void playCachedItem(PlayInfo playInfo, IPlayCachedItemListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Presence marker: 1 followed by the PlayInfo fields, or 0 alone when playInfo
                    // is null, so the receiving side can tell the two cases apart.
                    if (playInfo != null) {
                        _data.writeInt(1);
                        playInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The listener travels as a binder reference so the service can call back into
                    // this process; a null listener is sent as a null binder.
                    _data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // With FLAG_ONEWAY and a null reply parcel, transact returns without waiting
                    // for the service to run the request.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_playCachedItem, _data, null, IBinder.FLAG_ONEWAY);
                    // Falls back to the default implementation only when transact reports failure
                    // and one has been set.
                    if (_status || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().playCachedItem(playInfo, listener);
                } finally {
                    // Recycled in finally, so the parcel goes back to the pool even if writing or
                    // transact throws.
                    _data.recycle();
                }
            }
        }

    }
}
