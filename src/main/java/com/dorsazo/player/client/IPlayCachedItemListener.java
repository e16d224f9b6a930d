/*
 * Binder receiving side of the playback-listener callback interface. The player service calls into
 * it, and onTransact checks the interface token, unpacks the arguments and dispatches to
 * onPlayStateChanged or onPlayError, which a subclass implements. The argument order on the wire
 * is fixed: an int state, or an int error code followed by a string.
 */
package com.dorsazo.player.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlayCachedItemListener extends IInterface {
    void onPlayStateChanged(int state) throws RemoteException;
    void onPlayError(int errno, String err) throws RemoteException;

    abstract class Stub extends Binder implements IPlayCachedItemListener {
        private static final String DESCRIPTOR = "com.dorsazo.player.client.IPlayCachedItemListener";

        static final int TRANSACTION_onPlayStateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onPlayError = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * attachInterface registers this object under DESCRIPTOR, so a same-process
         * queryLocalInterface finds it directly instead of going through a proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onPlayStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    onPlayStateChanged(data.readInt());
                    return true;
                }
                case TRANSACTION_onPlayError: {
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are read in the order the caller wrote them: first the int
                    // code, then the string.
                    onPlayError(data.readInt(), data.readString());
                    return true;
                }
                // Answers interface-descriptor queries; codes not handled here fall to Binder's
                // default handling.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
