/*
 * Carries the dispatch module's version pushes across Binder. The sender holds a Proxy, which
 * flattens each call into a Parcel and sends it without waiting. The receiver subclasses Stub,
 * whose onTransact reads the Parcel back in the same field order and calls its own
 * onVersionChanged or onSubVersionChanged. asInterface chooses between the two: a Stub living in
 * the caller's process is returned as is, and any other binder is wrapped in a Proxy. A
 * DispatchVersion travels behind an int flag, 1 followed by its fields or 0 for null, so both
 * sides must handle that flag before the object.
 */
package com.dorsazo.module.dispatch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.dorsazo.data.DispatchVersion;

/**
 * Pushes from the "dispatch" module; a null version means the sub-screen is gone.
 */
public interface IDispatchCallback extends IInterface {
    void onVersionChanged(DispatchVersion version) throws RemoteException;
    void onSubVersionChanged(long screenId, DispatchVersion version) throws RemoteException;

    public static abstract class Stub extends Binder implements IDispatchCallback {
        private static final String DESCRIPTOR = "com.dorsazo.module.dispatch.IDispatchCallback";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_onVersionChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * New methods must take the next code, +2, at the end. Inserting one before these shifts
         * every later code, and a peer built from the older order would then call the wrong
         * method.
         */
        static final int TRANSACTION_onSubVersionChanged = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDispatchCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface is non-null only when this binder is a Stub attached in the same
            // process. Calls on it then run directly on the caller's thread, with no parceling.
            if (iin != null && iin instanceof IDispatchCallback) {
                return (IDispatchCallback) iin;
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
                case TRANSACTION_onVersionChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int mirrors the Proxy's presence flag: 0 gives a null version,
                    // and no further bytes are read for it.
                    DispatchVersion version = data.readInt() != 0 ? DispatchVersion.CREATOR.createFromParcel(data) : null;
                    onVersionChanged(version);
                    return true;
                }
                case TRANSACTION_onSubVersionChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The read order must match the Proxy's write order: screenId first, then the
                    // flag, then the version.
                    long screenId = data.readLong();
                    DispatchVersion version = data.readInt() != 0 ? DispatchVersion.CREATOR.createFromParcel(data) : null;
                    onSubVersionChanged(screenId, version);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDispatchCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onVersionChanged(DispatchVersion version) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (version != null) {
                        data.writeInt(1);
                        version.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the receiver to run
                    // the method. No reply Parcel is passed, and an exception thrown by the
                    // receiver never reaches this caller.
                    mRemote.transact(Stub.TRANSACTION_onVersionChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSubVersionChanged(long screenId, DispatchVersion version) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(screenId);
                    if (version != null) {
                        data.writeInt(1);
                        // Flags 0 is used because this is an argument, not a return value, so the
                        // version is written in full.
                        version.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onSubVersionChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
