/*
 * Binder interface, with Stub and Proxy, for one call, dumpAsync. It sends a service name, an
 * argument array and an optional file descriptor for the output, and gets back a boolean. The
 * descriptor travels behind a leading int marker, 1 when present and 0 for null. Proxy.dumpAsync
 * writes that marker and onTransact reads it before reading the descriptor itself.
 */
package ashy.earl.magicshell.module;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Dumps a system service (as dumpsys does) into a descriptor the caller gives.
 */
public interface IServiceManagerModule extends IInterface {
    boolean dumpAsync(String name, String[] args, ParcelFileDescriptor to) throws RemoteException;

    public static abstract class Stub extends Binder implements IServiceManagerModule {
        private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IServiceManagerModule";

        /**
         * The single code, FIRST_CALL_TRANSACTION, must match on both ends.
         */
        static final int TRANSACTION_dumpAsync = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceManagerModule asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof IServiceManagerModule)) {
                return (IServiceManagerModule) iInterface;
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
                case TRANSACTION_dumpAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    // The name and args are read before the descriptor, matching the order
                    // Proxy.dumpAsync writes them.
                    String name = data.readString();
                    String[] args = data.createStringArray();
                    // The marker decides whether a descriptor follows; for 0 the implementation
                    // gets a null target.
                    ParcelFileDescriptor to = data.readInt() != 0
                            ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    boolean result = dumpAsync(name, args, to);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IServiceManagerModule {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean dumpAsync(String name, String[] args, ParcelFileDescriptor to)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeStringArray(args);
                    if (to != null) {
                        _data.writeInt(1);
                        // Flag 0 leaves the caller's descriptor open after writing, so the caller
                        // still owns it and closes it itself.
                        to.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_dumpAsync, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int counts as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
