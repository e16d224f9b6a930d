/*
 * Binder interface, with a hand-written Stub and Proxy, for two activity manager calls. A client
 * wraps a binder with Stub.asInterface. Each Proxy method writes the interface token and its
 * arguments into a Parcel, transacts with a fixed code, then reads an exception marker and the
 * result. The service subclasses Stub, whose onTransact checks the token, reads the arguments in
 * the same order and calls the implementation. The parcel holds bare values in sequence, so
 * argument order and transaction codes must match exactly in Proxy and onTransact.
 */
package ashy.earl.magicshell.module;

import android.app.ActivityManager;
import android.content.pm.IPackageDataObserver;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Activity manager calls that need a system uid: the running tasks of every app and clearing
 * another app's data.
 */
public interface IActivityManagerModule extends IInterface {
    List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) throws RemoteException;

    boolean clearApplicationUserData(String packageName, IPackageDataObserver observer, int userId)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IActivityManagerModule {
        private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IActivityManagerModule";

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order. Both ends must use
         * the same numbering, so reordering or inserting a code breaks callers built with the old
         * values.
         */
        static final int TRANSACTION_getRunningTasks = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_clearApplicationUserData = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IActivityManagerModule asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // When the binder lives in this process, queryLocalInterface returns the Stub itself
            // and calls reach it directly without parcelling; otherwise a Proxy marshals every
            // call.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof IActivityManagerModule)) {
                return (IActivityManagerModule) iInterface;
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
                // INTERFACE_TRANSACTION lets the other side ask which interface this binder
                // implements; it is answered before any token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getRunningTasks: {
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // if it is not DESCRIPTOR, so a parcel meant for another interface is rejected
                    // before its arguments are read.
                    data.enforceInterface(DESCRIPTOR);
                    List<ActivityManager.RunningTaskInfo> result = getRunningTasks(data.readInt());
                    reply.writeNoException();
                    // Pairs with createTypedArrayList in Proxy.getRunningTasks; a null result is
                    // written as a null list and read back as null.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_clearApplicationUserData: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the order Proxy.clearApplicationUserData writes: package name,
                    // observer binder, user id. A null binder makes asInterface return a null
                    // observer.
                    boolean result = clearApplicationUserData(data.readString(),
                            IPackageDataObserver.Stub.asInterface(data.readStrongBinder()),
                            data.readInt());
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; Proxy treats any
                    // non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    // Unknown codes go to Binder.onTransact, which handles the system transactions
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IActivityManagerModule {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum)
                    throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(maxNum);
                    mRemote.transact(TRANSACTION_getRunningTasks, _data, _reply, 0);
                    // If the service wrote an exception instead of writeNoException, readException
                    // rethrows it here, so the result is read only after a successful call.
                    _reply.readException();
                    return _reply.createTypedArrayList(ActivityManager.RunningTaskInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean clearApplicationUserData(String packageName,
                    IPackageDataObserver observer, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // A null observer is sent as a null binder, which the Stub turns back into
                    // null.
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_clearApplicationUserData, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
