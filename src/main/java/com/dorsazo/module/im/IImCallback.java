/*
 * Carries the im module's pushes, state changes and incoming messages, across Binder as one-way
 * calls. A sender holds a Proxy that parcels the arguments and fires the transaction without
 * waiting for it to finish. A receiver subclasses Stub, whose onTransact reads the arguments in
 * the same order and calls onStateChanged or onNewMsg. asInterface returns a same-process Stub
 * directly and wraps any other binder in a Proxy.
 */
package com.dorsazo.module.im;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Pushes from the "im" module.
 */
public interface IImCallback extends IInterface {
    void onStateChanged(int state) throws RemoteException;
    void onNewMsg(String from, String msg) throws RemoteException;

    public static abstract class Stub extends Binder implements IImCallback {
        private static final String DESCRIPTOR = "com.dorsazo.module.im.IImCallback";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * These codes depend on method order. A new method takes +2 at the end, because reordering
         * would make an older peer's calls land on the wrong method.
         */
        static final int TRANSACTION_onNewMsg = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IImCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Non-null only for a Stub in this process. Calls on it are then plain method calls
            // with no Parcel.
            if (iin != null && iin instanceof IImCallback) {
                return (IImCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Callbacks are one-way: nothing is written to the reply.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    onStateChanged(state);
                    return true;
                }
                case TRANSACTION_onNewMsg: {
                    data.enforceInterface(DESCRIPTOR);
                    // from is read before msg, the order in which the Proxy writes them. Changing
                    // either side alone would swap the sender and the text.
                    String from = data.readString();
                    String msg = data.readString();
                    onNewMsg(from, msg);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IImCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    // With FLAG_ONEWAY the caller doesn't wait for onStateChanged to run and gets
                    // no reply, so no reply Parcel is passed.
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onNewMsg(String from, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, and readString on the Stub side returns it as
                    // null, so a null from or msg survives the trip.
                    data.writeString(from);
                    data.writeString(msg);
                    mRemote.transact(Stub.TRANSACTION_onNewMsg, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The Parcel is recycled even if transact throws, for example when the
                    // receiving process has died.
                    data.recycle();
                }
            }
        }
    }
}
