/*
 * A hand-written Binder interface in the AIDL pattern: Stub decodes transactions on the serving
 * side and Proxy encodes them on the calling side. Both sides must agree on the descriptor, the
 * transaction codes, and the order in which each call writes and reads its parcel. Only the
 * getModuleVersion and getModule codes are dispatched by onTransact; every other code goes to
 * Binder's default handling.
 */
package ashy.earl.magicshell;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMagicShellService extends IInterface {
    int getModuleVersion() throws RemoteException;

    IBinder getModule(String type) throws RemoteException;

    abstract class Stub extends Binder implements IMagicShellService {

        /**
         * Written as the interface token by Proxy and checked by enforceInterface in Stub, so both
         * ends must use the same string.
         */
        private static final String DESCRIPTOR = "ashy.earl.magicshell.IMagicShellService";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION; changing their values breaks every peer
         * built with the old numbering.
         */
        static final int TRANSACTION_getModuleVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getModule = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setDebug = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_installModule = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setRootCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getLastCrashInfo = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Attaching the interface lets queryLocalInterface return this object to callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process, the Stub itself is returned and calls skip parceling; otherwise the
         * binder is wrapped in a Proxy. A null binder yields null.
         */
        public static IMagicShellService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (iin != null && iin instanceof IMagicShellService) {
                return (IMagicShellService) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without enforcing a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getModuleVersion: {
                    // enforceInterface throws SecurityException when the caller's token does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    int result = getModuleVersion();
                    // The no-exception status is written before the result, because Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getModule: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder result = getModule(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The client side: each method writes the token and its arguments, runs a synchronous
         * transact, and reads the reply in the order Stub wrote it.
         */
        private static class Proxy implements IMagicShellService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getModuleVersion() throws RemoteException {
                // Both parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getModuleVersion, _data, _reply, 0);
                    // readException rethrows an exception that the remote side wrote into the
                    // reply.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public IBinder getModule(String type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument is written after the token, matching the readString in Stub.
                    _data.writeString(type);
                    mRemote.transact(TRANSACTION_getModule, _data, _reply, 0);
                    _reply.readException();
                    // Null when the service returned a null binder.
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
