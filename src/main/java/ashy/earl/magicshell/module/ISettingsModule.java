/*
 * Binder interface, with Stub and Proxy, for reading and writing one named settings value in one
 * table for one user. put sends user id, table number, name and value, and gets a boolean back as
 * an int. get sends user id, table number and name, and gets a string back. Both sides write and
 * read these fields in the same fixed order.
 */
package ashy.earl.magicshell.module;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Reads and writes the device settings tables. table: 1 system, 2 secure, 3 global.
 */
public interface ISettingsModule extends IInterface {
    /**
     * Neither Proxy nor Stub checks table against the three listed values; any int is passed
     * through to the implementation.
     */
    boolean put(int userId, int table, String name, String value) throws RemoteException;

    String get(int userId, int table, String name) throws RemoteException;

    public static abstract class Stub extends Binder implements ISettingsModule {
        private static final String DESCRIPTOR = "ashy.earl.magicshell.module.ISettingsModule";

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order and must match on
         * both ends.
         */
        static final int TRANSACTION_put = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_get = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISettingsModule asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof ISettingsModule)) {
                return (ISettingsModule) iInterface;
            }
            return new Proxy(binder);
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
                case TRANSACTION_put: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so they are read as user id, table,
                    // name, value, the order Proxy.put writes them.
                    boolean result = put(data.readInt(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_get: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as user id, table, then name, matching Proxy.get.
                    String result = get(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    // writeString carries null, so a null result from get reaches the caller as
                    // null.
                    reply.writeString(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISettingsModule {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean put(int userId, int table, String name, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeInt(table);
                    _data.writeString(name);
                    // A null value is written and read back as null.
                    _data.writeString(value);
                    mRemote.transact(TRANSACTION_put, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String get(int userId, int table, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeInt(table);
                    _data.writeString(name);
                    mRemote.transact(TRANSACTION_get, _data, _reply, 0);
                    _reply.readException();
                    // Returns the string exactly as the service wrote it, null included.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
