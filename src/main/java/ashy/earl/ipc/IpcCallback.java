/*
 * Binder interface the service uses to push IpcClosure packets back to a client through a single
 * one-way invoke. Stub unpacks incoming transactions in the client, and Proxy parcels calls for a
 * remote binder. Both use the same presence marker before the closure as IIpcService.
 */
package ashy.earl.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IpcCallback extends IInterface {
    void invoke(IpcClosure info) throws RemoteException;

    public static abstract class Stub extends Binder implements IpcCallback {
        private static final String DESCRIPTOR = "ashy.earl.ipc.IpcCallback";

        /**
         * The only transaction code; Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_invoke = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process yields the local Stub; a remote one is wrapped in a Proxy.
         */
        public static IpcCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof IpcCallback)) {
                return (IpcCallback) iInterface;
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
                case TRANSACTION_invoke:
                    data.enforceInterface(DESCRIPTOR);
                    // Marker 0 yields a null closure; otherwise the closure is read from the rest
                    // of the parcel. Nothing is written to reply because the call is one-way.
                    invoke(data.readInt() != 0 ? IpcClosure.CREATOR.createFromParcel(data) : null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IpcCallback {
            /**
             * Fallback used when transact returns false and this field is set.
             */
            public static IpcCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void invoke(IpcClosure info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way: the call returns once the parcel is sent, and no reply is read.
                    if (mRemote.transact(TRANSACTION_invoke, _data, null, FLAG_ONEWAY)
                            || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    getDefaultImpl().invoke(info);
                } finally {
                    // The pooled parcel is recycled even when writing or transact throws.
                    _data.recycle();
                }
            }
        }

        public static IpcCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
