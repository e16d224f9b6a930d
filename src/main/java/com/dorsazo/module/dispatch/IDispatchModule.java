/*
 * Lets a client query the dispatch module and subscribe to it over Binder. The client calls a
 * Proxy, which parcels the arguments, blocks in transact until the reply arrives, and unparcels
 * the result. The server subclasses Stub, whose onTransact decodes the same layout, calls its
 * implementation and writes the reply. Every call here is two-way, so each reply starts with an
 * exception header that readException checks before any result is read. Callbacks travel as raw
 * binders, and the server turns them back into IDispatchCallback with that interface's
 * asInterface, which gives it a handle to push versions through later.
 */
package com.dorsazo.module.dispatch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.dorsazo.data.DispatchVersion;
import java.util.List;

/**
 * The server's "dispatch" module: the dispatched data versions of this screen and its sub-screens.
 */
public interface IDispatchModule extends IInterface {
    void registCallback(IDispatchCallback cb) throws RemoteException;
    DispatchVersion getVersion() throws RemoteException;
    void registCallback2(IDispatchCallback cb, int version) throws RemoteException;
    List<DispatchVersion> getVersions() throws RemoteException;

    public static abstract class Stub extends Binder implements IDispatchModule {
        private static final String DESCRIPTOR = "com.dorsazo.module.dispatch.IDispatchModule";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_registCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registCallback2 = IBinder.FIRST_CALL_TRANSACTION + 2;
        /**
         * getVersions is last at +3, so new methods go after it. Existing codes then keep their
         * meaning for peers built from the earlier order.
         */
        static final int TRANSACTION_getVersions = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDispatchModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A Stub in this process is returned directly, so calls skip parceling and run on the
            // caller's thread.
            if (iin != null && iin instanceof IDispatchModule) {
                return (IDispatchModule) iin;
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
                case TRANSACTION_registCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder can yield null, and asInterface then passes null on to
                    // registCallback unchanged.
                    IDispatchCallback cb = IDispatchCallback.Stub.asInterface(data.readStrongBinder());
                    registCallback(cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    DispatchVersion _result = getVersion();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // The leading 1 or 0 tells the Proxy whether a version follows.
                        // PARCELABLE_WRITE_RETURN_VALUE marks this write as a return value rather
                        // than an argument.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registCallback2: {
                    data.enforceInterface(DESCRIPTOR);
                    IDispatchCallback cb = IDispatchCallback.Stub.asInterface(data.readStrongBinder());
                    // The version is read after the binder because the Proxy writes them in that
                    // order.
                    int version = data.readInt();
                    registCallback2(cb, version);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVersions: {
                    data.enforceInterface(DESCRIPTOR);
                    List<DispatchVersion> _result = getVersions();
                    reply.writeNoException();
                    // writeTypedList writes a count and then each element with its own null flag.
                    // A null list is written as count -1, which createTypedArrayList on the Proxy
                    // side reads back as null.
                    reply.writeTypedList(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDispatchModule {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registCallback(IDispatchCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the binder crosses processes. The server sees this callback as a Proxy
                    // unless both ends share a process.
                    data.writeStrongBinder(cb == null ? null : cb.asBinder());
                    mRemote.transact(Stub.TRANSACTION_registCallback, data, reply, 0);
                    // Rethrows an exception the server wrote into the reply, so a failed
                    // registration surfaces here instead of passing silently.
                    reply.readException();
                } finally {
                    // Both Parcels go back to the pool even when transact or readException throws,
                    // so no path leaks them.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DispatchVersion getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVersion, data, reply, 0);
                    reply.readException();
                    // readException must run first, because the result sits after the exception
                    // header. The flag then decides between null and a parsed version.
                    return reply.readInt() != 0 ? DispatchVersion.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registCallback2(IDispatchCallback cb, int version) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(cb == null ? null : cb.asBinder());
                    data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_registCallback2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<DispatchVersion> getVersions() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVersions, data, reply, 0);
                    reply.readException();
                    // Gives null when the server returned a null list, and an empty list when it
                    // returned an empty one.
                    return reply.createTypedArrayList(DispatchVersion.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
