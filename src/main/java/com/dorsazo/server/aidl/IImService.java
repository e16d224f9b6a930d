/*
 * Calling side of a Binder service for instant messages: it registers an IImClient, queries the
 * status string and sends a message to a jid. asInterface returns the in-process object or a
 * Proxy. Each Proxy method sends the token and arguments. When transact returns false and a
 * default implementation is set, the method repeats the call on that object instead of reading the
 * reply.
 */
package com.dorsazo.server.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IImService extends IInterface {
    void registerClient(IImClient client) throws RemoteException;
    String getImStatus() throws RemoteException;
    void sendMessage(String jid, String message) throws RemoteException;
    public static abstract class Stub extends Binder implements IImService {
        private static final String DESCRIPTOR = "com.dorsazo.server.aidl.IImService";
        static final int TRANSACTION_registerClient = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getImStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
        /**
         * Returns Proxy.sDefaultImpl, which stays null until assigned; while it is null the
         * fallback branches never run.
         */
        public static IImService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
        public static IImService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IImService) {
                return (IImService) iin;
            }
            return new Proxy(obj);
        }
        private static class Proxy implements IImService {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            @Override
            public IBinder asBinder() {
                return mRemote;
            }
            @Override
            public void registerClient(IImClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null client is sent as a null binder. Otherwise the client's binder
                    // travels, so the service holds a handle for calling back.
                    IBinder $client = null;
                    if (client != null) {
                        $client = client.asBinder();
                    }
                    data.writeStrongBinder($client);
                    // transact returns false when the remote side did not handle the code. With a
                    // default implementation set, the call is then repeated locally and returns
                    // without reading reply, while the finally block still recycles both parcels.
                    boolean __status = mRemote.transact(Stub.TRANSACTION_registerClient, data, reply, 0);
                    if (!__status && getDefaultImpl() != null) {
                        getDefaultImpl().registerClient(client);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public String getImStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean __status = mRemote.transact(TRANSACTION_getImStatus, data, reply, 0);
                    if (!__status && getDefaultImpl() != null) {
                        // The default implementation's answer is returned directly, and nothing is
                        // read from reply.
                        return getDefaultImpl().getImStatus();
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
            @Override
            public void sendMessage(String jid, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // jid goes first, then message, and the receiving side must read them in this
                    // order.
                    data.writeString(jid);
                    data.writeString(message);
                    boolean __status = mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);

                    if (!__status && getDefaultImpl() != null) {
                        getDefaultImpl().sendMessage(jid, message);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            /**
             * Public, static and mutable, so a single value serves every Proxy in the process.
             */
            public static IImService sDefaultImpl;
        }
    }
}
