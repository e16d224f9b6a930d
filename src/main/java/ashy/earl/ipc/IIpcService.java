/*
 * Binder interface through which a client gets an id, registers a callback binder under that id,
 * and sends IpcClosure requests. Stub unpacks incoming transactions on the service side and calls
 * the matching method, while Proxy packs calls into parcels for a remote binder. IpcClient calls
 * getNextCientId first and passes that id to registerCallback and later to invoke.
 * registerCallback and invoke are one-way and return without waiting, while getNextCientId blocks
 * for a reply.
 */
package ashy.earl.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IIpcService extends IInterface {
    void registerCallback(int clientId, IpcCallback callback) throws RemoteException;

    void invoke(int clientId, IpcClosure closure) throws RemoteException;

    int getNextCientId() throws RemoteException;

    public static abstract class Stub extends Binder implements IIpcService {
        private static final String DESCRIPTOR = "ashy.earl.ipc.IIpcService";

        /**
         * Codes must match on both sides, since Proxy writes them and onTransact switches on them.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_invoke = 2;
        static final int TRANSACTION_getNextCientId = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub when the binder lives in this process, so calls skip parcelling;
         * otherwise it wraps the binder in a Proxy.
         */
        public static IIpcService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof IIpcService)) {
                return (IIpcService) iInterface;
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
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The incoming binder becomes an IpcCallback, so the service can call back
                    // into the client.
                    registerCallback(data.readInt(), IpcCallback.Stub.asInterface(data.readStrongBinder()));
                    // No reply is written because the call arrives one-way and the reply parcel is
                    // null.
                    return true;
                case TRANSACTION_invoke:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int marks whether a closure follows: 0 means null; otherwise the
                    // closure is read from the rest of the parcel, matching Proxy.invoke.
                    invoke(data.readInt(), data.readInt() != 0 ? IpcClosure.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_getNextCientId:
                    data.enforceInterface(DESCRIPTOR);
                    int result0 = getNextCientId();
                    // writeNoException must come before the result so that Proxy's readException
                    // finds its header before readInt.
                    reply.writeNoException();
                    reply.writeInt(result0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IIpcService {
            /**
             * Fallback used when transact returns false and this field is non-null.
             */
            public static IIpcService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerCallback(int clientId, IpcCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clientId);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // FLAG_ONEWAY returns as soon as the parcel is sent, with no reply parcel, so
                    // failures inside the service are not reported back.
                    if (mRemote.transact(TRANSACTION_registerCallback, data, null, FLAG_ONEWAY)
                            || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    getDefaultImpl().registerCallback(clientId, callback);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void invoke(int clientId, IpcClosure closure) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clientId);
                    // Writes the same 1/0 presence marker that onTransact reads before a closure.
                    if (closure != null) {
                        data.writeInt(1);
                        closure.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (mRemote.transact(TRANSACTION_invoke, data, null, FLAG_ONEWAY)
                            || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    getDefaultImpl().invoke(clientId, closure);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int getNextCientId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean tag = mRemote.transact(TRANSACTION_getNextCientId, _data, _reply, 0);
                    if (!tag && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getNextCientId();
                    }
                    // Rethrows any exception the service side wrote, then reads the id that
                    // followed writeNoException.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both pooled parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static IIpcService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
