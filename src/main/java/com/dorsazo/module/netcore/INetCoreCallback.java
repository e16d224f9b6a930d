/*
 * Carries the netcore module's pushes across Binder as one-way calls: a change notice carrying an
 * int, or a FatalError. A sender holds a Proxy, which parcels the argument and sends it without
 * waiting. A receiver subclasses Stub, whose onTransact unpacks the argument and calls onChanged
 * or onFatalError. asInterface returns a Stub from the same process directly and wraps any other
 * binder in a Proxy. A FatalError crosses behind an int presence flag, so a null error arrives as
 * null.
 */
package com.dorsazo.module.netcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.dorsazo.data.FatalError;

/**
 * Pushes from the "netcore" module; what is a bit set of the changed parts.
 */
public interface INetCoreCallback extends IInterface {
    void onChanged(int what) throws RemoteException;
    void onFatalError(FatalError error) throws RemoteException;

    public static abstract class Stub extends Binder implements INetCoreCallback {
        private static final String DESCRIPTOR = "com.dorsazo.module.netcore.INetCoreCallback";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_onChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * The codes depend on method order. A new method takes +2 at the end so that an older
         * peer's codes still match.
         */
        static final int TRANSACTION_onFatalError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static INetCoreCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Non-null only when the binder is a Stub in this process. Calls on it then skip
            // parceling.
            if (iin != null && iin instanceof INetCoreCallback) {
                return (INetCoreCallback) iin;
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
                case TRANSACTION_onChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is passed through as sent. The Stub doesn't inspect or split its
                    // bits.
                    int what = data.readInt();
                    onChanged(what);
                    return true;
                }
                case TRANSACTION_onFatalError: {
                    data.enforceInterface(DESCRIPTOR);
                    // 0 means the Proxy sent a null error. Only a 1 leads to parsing a FatalError
                    // from the rest of the Parcel.
                    FatalError error = data.readInt() != 0 ? FatalError.CREATOR.createFromParcel(data) : null;
                    onFatalError(error);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INetCoreCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onChanged(int what) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(what);
                    // FLAG_ONEWAY returns without waiting for onChanged to run, so no reply Parcel
                    // is passed and the receiver's failures never reach this caller.
                    mRemote.transact(Stub.TRANSACTION_onChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFatalError(FatalError error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (error != null) {
                        data.writeInt(1);
                        // Flags 0 is used because the error is an argument, not a return value,
                        // and it is written after its presence flag.
                        error.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onFatalError, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The Parcel is recycled even if transact throws, for example when the
                    // receiving process has died.
                    data.recycle();
                }
            }
        }
    }
}
