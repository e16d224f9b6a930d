/*
 * Defines a two-call Binder interface: getModule returns an IBinder looked up by name, and
 * getVersion returns an int. Stub is the receiving side; it decodes each transaction code and
 * calls the abstract methods. Proxy is the calling side and packs the same arguments in the same
 * order. asInterface returns the local Stub when the binder lives in this process and a Proxy
 * otherwise.
 */
package com.dorsazo.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDorsazoServer extends IInterface {

    static final String DESCRIPTOR = "com.dorsazo.server.IDorsazoServer";

    IBinder getModule(String name) throws RemoteException;

    int getVersion() throws RemoteException;

    public static abstract class Stub extends Binder implements IDorsazoServer {
        /**
         * Only these offsets travel across the binder, so Stub and Proxy must agree on them or a
         * call lands on the wrong method.
         */
        static final int TRANSACTION_getModule = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it and
            // same-process callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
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
                case TRANSACTION_getModule:
                    // Throws SecurityException if the caller's leading token is not DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder module = getModule(data.readString());
                    // The no-exception header has to come before the result, because Proxy calls
                    // readException before readStrongBinder and reads in the order things were
                    // written.
                    reply.writeNoException();
                    reply.writeStrongBinder(module);
                    return true;
                case TRANSACTION_getVersion:
                    data.enforceInterface(DESCRIPTOR);
                    int version = getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static IDorsazoServer asInterface(IBinder obj) {
            if (obj == null) return null;

            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface == null || !(iface instanceof IDorsazoServer)) {
                return new Proxy(obj);
            }

            return (IDorsazoServer) iface;
        }

        private static class Proxy implements IDorsazoServer {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IBinder getModule(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    mRemote.transact(TRANSACTION_getModule, data, reply, 0);
                    // Rethrows an exception the remote side recorded. The finally block recycles
                    // both parcels whether this call, transact or the read throws.
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getVersion, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
