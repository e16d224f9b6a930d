/*
 * One-way binder callback that reports a started process has ended, with a Stub for the receiving
 * side and a Proxy for the sender. Proxy.onProcessExit sends one int with FLAG_ONEWAY and no reply
 * parcel. The sender therefore does not wait for the receiver and gets no exception back from it.
 * Stub.onTransact checks the token and passes the int to the implementation.
 */
package ashy.earl.magicshell.module;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told by the runtime module when a process it started has ended.
 */
public interface IProcessCallback extends IInterface {
    void onProcessExit(int value) throws RemoteException;

    public static abstract class Stub extends Binder implements IProcessCallback {
        private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IProcessCallback";

        /**
         * The only code, FIRST_CALL_TRANSACTION; sender and receiver must agree on it.
         */
        static final int TRANSACTION_onProcessExit = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when it lives in this process, and a
         * Proxy otherwise.
         */
        public static IProcessCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof IProcessCallback)) {
                return (IProcessCallback) iInterface;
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
                case TRANSACTION_onProcessExit:
                    data.enforceInterface(DESCRIPTOR);
                    // One-way call: no reply is written.
                    onProcessExit(data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IProcessCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onProcessExit(int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    // With FLAG_ONEWAY the transaction returns without waiting for the receiver,
                    // which is why the reply parcel is null and nothing is read back.
                    mRemote.transact(TRANSACTION_onProcessExit, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
