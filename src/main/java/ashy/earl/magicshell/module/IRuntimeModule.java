/*
 * Binder interface, with Stub and Proxy, for starting processes and releasing them. exec sends an
 * optional IProcessCallback binder, the command and environment arrays, a working directory and a
 * flag, and gets back a ProcessInfo or null. destory sends an int token and waits for the reply.
 * The parcel holds values only in sequence, so Proxy and Stub.onTransact must keep the same
 * argument order and null markers.
 */
package ashy.earl.magicshell.module;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Starts processes in the service's process and hands back their pipes.
 */
public interface IRuntimeModule extends IInterface {
    ProcessInfo exec(IProcessCallback callback, String[] progArray, String[] envp, String dir,
            boolean redirectErrorStream) throws RemoteException;

    void destory(int token) throws RemoteException;

    public static abstract class Stub extends Binder implements IRuntimeModule {
        private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IRuntimeModule";

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order and must match on
         * both ends.
         */
        static final int TRANSACTION_exec = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_destory = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRuntimeModule asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof IRuntimeModule)) {
                return (IRuntimeModule) iInterface;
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
                case TRANSACTION_exec: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read left to right in the order Proxy.exec writes them:
                    // callback binder, program array, environment array, directory, then the flag
                    // as an int. createStringArray gives null wherever a null array was written.
                    ProcessInfo result = exec(IProcessCallback.Stub.asInterface(data.readStrongBinder()),
                            data.createStringArray(), data.createStringArray(), data.readString(),
                            data.readInt() != 0);
                    reply.writeNoException();
                    // The same null marker as Proxy.exec reads: 0 means no process.
                    if (result != null) {
                        reply.writeInt(1);
                        // The flag marks this as a return value, the case in which a parcelable
                        // holding descriptors may close its own copies once written.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_destory:
                    data.enforceInterface(DESCRIPTOR);
                    destory(data.readInt());
                    // destory returns nothing, but writeNoException is still needed because
                    // Proxy.destory calls readException and expects the marker.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRuntimeModule {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public ProcessInfo exec(IProcessCallback callback, String[] progArray, String[] envp,
                    String dir, boolean redirectErrorStream) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder and arrives as null on the service
                    // side.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    _data.writeStringArray(progArray);
                    _data.writeStringArray(envp);
                    _data.writeString(dir);
                    // Booleans travel as an int: 1 for true, 0 for false.
                    _data.writeInt(redirectErrorStream ? 1 : 0);
                    mRemote.transact(TRANSACTION_exec, _data, _reply, 0);
                    _reply.readException();
                    // Reads the marker written by onTransact. A 0 gives null; anything else means
                    // a ProcessInfo follows and its CREATOR builds it.
                    return _reply.readInt() != 0 ? ProcessInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void destory(int token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(token);
                    // Not one-way: the call waits for the service's reply, so readException can
                    // rethrow any exception the service reports.
                    mRemote.transact(TRANSACTION_destory, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
