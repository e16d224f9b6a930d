/*
 * Binder interface for two package manager calls, built the same way as the other module
 * interfaces. Stub.asInterface returns the local Stub or a Proxy. Proxy methods write the token
 * and arguments, then transact. Stub.onTransact reads the arguments back in the same order and
 * calls the service's implementation. Each call returns its boolean as an int in the reply.
 * setHomeActivity sends its component through ComponentName's static parcel helpers, which can
 * also carry null.
 */
package ashy.earl.magicshell.module;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Package manager calls that need a system uid: runtime permission grants and the default HOME.
 */
public interface IPackageManagerModule extends IInterface {
    boolean grantRuntimePermission(String packageName, String permission, int userId)
            throws RemoteException;

    boolean setHomeActivity(ComponentName component, int userId) throws RemoteException;

    public static abstract class Stub extends Binder implements IPackageManagerModule {
        private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IPackageManagerModule";

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order and must match the
         * numbering the service uses.
         */
        static final int TRANSACTION_grantRuntimePermission = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setHomeActivity = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPackageManagerModule asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A binder in this same process yields the Stub itself, so calls skip parcelling.
            if ((iInterface != null) && (iInterface instanceof IPackageManagerModule)) {
                return (IPackageManagerModule) iInterface;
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
                case TRANSACTION_grantRuntimePermission: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the values are read as package
                    // name, permission, then user id, the order Proxy.grantRuntimePermission
                    // writes them. Changing the order on one side only would swap the two strings.
                    boolean result = grantRuntimePermission(data.readString(), data.readString(),
                            data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setHomeActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    // Pairs with the static ComponentName.writeToParcel in Proxy.setHomeActivity.
                    // It gives null when null was written, so the implementation may receive a
                    // null component.
                    ComponentName component = ComponentName.readFromParcel(data);
                    // The user id follows the component in the parcel, so the component has to be
                    // read first.
                    boolean result = setHomeActivity(component, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPackageManagerModule {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean grantRuntimePermission(String packageName, String permission, int userId)
                    throws RemoteException {
                // Parcels are taken from the pool and recycled in finally, whether or not the call
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(permission);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_grantRuntimePermission, _data, _reply, 0);
                    // A SecurityException thrown by the service is rethrown here.
                    _reply.readException();
                    // Any non-zero int counts as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setHomeActivity(ComponentName component, int userId)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The static form writes a null marker for a null component rather than
                    // failing.
                    ComponentName.writeToParcel(component, _data);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_setHomeActivity, _data, _reply, 0);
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
