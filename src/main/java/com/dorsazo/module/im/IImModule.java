/*
 * Lets a client read and drive the im module over Binder with blocking two-way calls. The client
 * calls a Proxy, which writes the interface token and the arguments, waits in transact and reads
 * the reply. The server subclasses Stub, whose onTransact checks the token, reads the arguments in
 * the same order, calls its implementation and writes an exception header followed by any result.
 * register hands the server an IImCallback binder, which the server turns back into a callable
 * interface so it can push state changes and messages later.
 */
package com.dorsazo.module.im;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The server's "im" module: login state (an ImClient STATE_ value) and messages.
 */
public interface IImModule extends IInterface {
    void register(IImCallback cb, int version) throws RemoteException;
    int getState() throws RemoteException;
    void sendMsg(String to, String msg) throws RemoteException;

    public static abstract class Stub extends Binder implements IImModule {
        private static final String DESCRIPTOR = "com.dorsazo.module.im.IImModule";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 1;
        /**
         * Codes follow declaration order, so sendMsg is +2. A new method goes after it so that
         * peers built earlier keep matching.
         */
        static final int TRANSACTION_sendMsg = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IImModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process Stub is used directly, and its calls run on the caller's thread
            // without parceling.
            if (iin != null && iin instanceof IImModule) {
                return (IImModule) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the client becomes a null cb here, because asInterface
                    // returns null for null.
                    IImCallback cb = IImCallback.Stub.asInterface(data.readStrongBinder());
                    // The version comes after the binder, matching the Proxy's write order.
                    int version = data.readInt();
                    register(cb, version);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getState();
                    reply.writeNoException();
                    // The state follows the exception header, and the Proxy reads it only after
                    // readException.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendMsg: {
                    data.enforceInterface(DESCRIPTOR);
                    String to = data.readString();
                    String msg = data.readString();
                    sendMsg(to, msg);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IImModule {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void register(IImCallback cb, int version) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder is sent. The server calls back through it, as a
                    // Proxy when the two ends are in different processes.
                    data.writeStrongBinder(cb == null ? null : cb.asBinder());
                    data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_register, data, reply, 0);
                    // Rethrows an exception the server reported, so the caller sees a failed
                    // registration rather than a silent one.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    // Read only after readException has consumed the header. Reading it first
                    // would return the header's value instead of the state.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMsg(String to, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The strings are written to first, then msg, which is the order the Stub
                    // reads them. A null string is carried as null.
                    data.writeString(to);
                    data.writeString(msg);
                    mRemote.transact(Stub.TRANSACTION_sendMsg, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both Parcels return to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
