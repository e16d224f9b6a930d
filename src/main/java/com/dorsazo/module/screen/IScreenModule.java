/*
 * Declares the screen module's Binder interface, with a Stub that serves calls and a Proxy that
 * sends them. All calls are blocking two-way transactions: the proxy writes the token and
 * arguments, then waits. It rethrows any server exception through readException before reading a
 * result. register passes an IScreenCallback binder, which the stub wraps with
 * IScreenCallback.Stub.asInterface. Nullable results travel behind an int presence flag, except
 * the String, which Parcel encodes as nullable itself. openConfigFile returns a file descriptor
 * across processes, and the caller owns the descriptor it receives.
 */
package com.dorsazo.module.screen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;

/**
 * The server's "screen" module: screen identity, its API JSON string, config and config files.
 */
public interface IScreenModule extends IInterface {
    /**
     * The stub rebuilds cb from the strong binder via IScreenCallback.Stub.asInterface, so a
     * callback object from the same process is used directly and not through a one-way Proxy.
     */
    void register(IScreenCallback cb, int version) throws RemoteException;
    ScreenFetchState getScreenFetchState() throws RemoteException;
    ScreenInfo getScreenInfo() throws RemoteException;
    String getScreenStr() throws RemoteException;
    /**
     * The result is a descriptor passed through the Parcel, and the receiving side must close the
     * ParcelFileDescriptor it gets.
     */
    ParcelFileDescriptor openConfigFile(String url) throws RemoteException;
    ConfigInfo getConfigInfo() throws RemoteException;

    public static abstract class Stub extends Binder implements IScreenModule {
        /**
         * Interface token checked by enforceInterface in each case; it must be identical on both
         * ends.
         */
        private static final String DESCRIPTOR = "com.dorsazo.module.screen.IScreenModule";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getScreenFetchState = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getScreenInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getScreenStr = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_openConfigFile = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getConfigInfo = IBinder.FIRST_CALL_TRANSACTION + 5;

        /**
         * The attached descriptor lets asInterface in the same process return this object
         * directly.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IScreenModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IScreenModule) {
                return (IScreenModule) iin;
            }
            // Other binders get a new Proxy, which turns each method into a blocking transact.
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
                    // A null binder from a null cb reaches register as null, because
                    // readStrongBinder yields null.
                    IScreenCallback cb = IScreenCallback.Stub.asInterface(data.readStrongBinder());
                    int version = data.readInt();
                    register(cb, version);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getScreenFetchState: {
                    data.enforceInterface(DESCRIPTOR);
                    ScreenFetchState _result = getScreenFetchState();
                    reply.writeNoException();
                    // The presence flag precedes the object, and Proxy.getScreenFetchState reads
                    // this flag before it calls the creator.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getScreenInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ScreenInfo _result = getScreenInfo();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getScreenStr: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getScreenStr();
                    reply.writeNoException();
                    // writeString handles null itself, so no presence flag is needed and the
                    // proxy's readString returns null for it.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_openConfigFile: {
                    data.enforceInterface(DESCRIPTOR);
                    // The url is the single argument, read after the token check.
                    String url = data.readString();
                    ParcelFileDescriptor _result = openConfigFile(url);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // With PARCELABLE_WRITE_RETURN_VALUE, ParcelFileDescriptor closes the
                        // server's own copy after writing it, so the server must not use _result
                        // afterwards.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getConfigInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ConfigInfo _result = getConfigInfo();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which returns false for codes it does not
            // know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each method obtains a data and a reply parcel and recycles both in finally, even when
         * transact or readException throws.
         */
        private static class Proxy implements IScreenModule {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void register(IScreenCallback cb, int version) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The binder is written before version, matching the stub's read order.
                    data.writeStrongBinder(cb == null ? null : cb.asBinder());
                    data.writeInt(version);
                    // Flags 0 block until register has returned on the server side.
                    mRemote.transact(Stub.TRANSACTION_register, data, reply, 0);
                    // Rethrows a server-side exception, if one was written, before returning.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ScreenFetchState getScreenFetchState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getScreenFetchState, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag: 0 gives null, 1 is followed by the object that the
                    // creator reads.
                    return reply.readInt() != 0 ? ScreenFetchState.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ScreenInfo getScreenInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getScreenInfo, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ScreenInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getScreenStr() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getScreenStr, data, reply, 0);
                    reply.readException();
                    // Returns null when the server returned null, since writeString encoded it
                    // that way.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ParcelFileDescriptor openConfigFile(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The url is written after the token, the order in which the stub reads it.
                    data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_openConfigFile, data, reply, 0);
                    reply.readException();
                    // The rebuilt ParcelFileDescriptor belongs to the caller, who must close it;
                    // null comes back when the presence flag is 0.
                    return reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ConfigInfo getConfigInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getConfigInfo, data, reply, 0);
                    reply.readException();
                    // Same presence-flag decoding as the other parcelable getters; the object is
                    // fully read before finally recycles reply.
                    return reply.readInt() != 0 ? ConfigInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
