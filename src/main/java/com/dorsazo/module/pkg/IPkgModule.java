/*
 * Declares the package module's Binder interface and both of its ends. Stub runs in the serving
 * process and maps each incoming transaction code to one of its own abstract methods. Proxy runs
 * in the caller and packs each call into a Parcel sent through an IBinder. asInterface picks
 * between them: an object in the same process is returned directly, any other binder is wrapped in
 * a Proxy. A Parcel carries no field names, so for each code both ends must write and read the
 * same values in the same order.
 */
package com.dorsazo.module.pkg;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.dorsazo.data.AppInfo;
import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.data.WhiteList;
import java.util.List;

/**
 * The server's "package" module: managed apps, upgrades and the app whitelist.
 */
public interface IPkgModule extends IInterface {
    /**
     * The proxy sends cb as a strong binder followed by version, and a null cb goes out as a null
     * binder.
     */
    void register(IPkgCallback cb, int version) throws RemoteException;
    List<AppInfo> getAppInfos() throws RemoteException;
    List<UpgradeInfo> getUpdateInfos() throws RemoteException;
    WhiteList getWhiteList() throws RemoteException;

    public static abstract class Stub extends Binder implements IPkgModule {
        /**
         * Token that each proxy call writes first and that each stub case checks with
         * enforceInterface. It is also the key passed to attachInterface, so a mismatch between
         * the two ends makes every call fail its check.
         */
        private static final String DESCRIPTOR = "com.dorsazo.module.pkg.IPkgModule";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getAppInfos = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getUpdateInfos = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getWhiteList = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Attaching under DESCRIPTOR lets queryLocalInterface in this process find the object, so
         * same-process callers skip marshalling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPkgModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // This is non-null only for a Binder in this process attached under this exact
            // DESCRIPTOR; calls on it then run as plain method calls on the caller's thread.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPkgModule) {
                return (IPkgModule) iin;
            }
            // Each call to asInterface with a binder from another process builds a fresh Proxy
            // around it.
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
                    // Reads the token the proxy wrote first and throws SecurityException on a
                    // mismatch, so it must run before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The binder is read before the int because Proxy.register writes them in that
                    // order.
                    IPkgCallback cb = IPkgCallback.Stub.asInterface(data.readStrongBinder());
                    int version = data.readInt();
                    register(cb, version);
                    // Writes the empty exception header that Proxy's readException consumes; if
                    // register throws, this line is never reached.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAppInfos: {
                    data.enforceInterface(DESCRIPTOR);
                    List<AppInfo> _result = getAppInfos();
                    reply.writeNoException();
                    // writeTypedList writes -1 for a null list, otherwise the count followed by
                    // each element. The proxy's createTypedArrayList turns -1 back into null, so
                    // an empty list stays an empty list.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getUpdateInfos: {
                    data.enforceInterface(DESCRIPTOR);
                    List<UpgradeInfo> _result = getUpdateInfos();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getWhiteList: {
                    data.enforceInterface(DESCRIPTOR);
                    WhiteList _result = getWhiteList();
                    reply.writeNoException();
                    // A leading int marks presence, 1 followed by the object or a lone 0 for null,
                    // and Proxy.getWhiteList reads this flag before it calls the creator.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which answers the framework's own
            // codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each method obtains its own pair of parcels and recycles them in finally, so none leak
         * when transact or readException throws.
         */
        private static class Proxy implements IPkgModule {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void register(IPkgCallback cb, int version) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(cb == null ? null : cb.asBinder());
                    data.writeInt(version);
                    // Flags 0 make this a blocking two-way call: the thread waits until the
                    // server's onTransact has returned.
                    mRemote.transact(Stub.TRANSACTION_register, data, reply, 0);
                    // Rethrows an exception the server wrote in place of the no-exception header;
                    // this must come before any result is read.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<AppInfo> getAppInfos() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAppInfos, data, reply, 0);
                    reply.readException();
                    // The list is fully built from reply before finally recycles it.
                    return reply.createTypedArrayList(AppInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<UpgradeInfo> getUpdateInfos() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUpdateInfos, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(UpgradeInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public WhiteList getWhiteList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getWhiteList, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag that the stub wrote: 0 yields null without touching
                    // the creator.
                    return reply.readInt() != 0 ? WhiteList.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
