/*
 * Client-side binding to a screen service: asInterface returns either the service object itself,
 * when it lives in this process, or a Proxy that turns registerClient and getScreenInfo into
 * binder transactions. Each Proxy call writes the interface token first, then its arguments, and
 * sends a blocking transaction. It then rethrows any exception the remote side reported before
 * reading a result. When the transaction returns false and a default implementation is stored in
 * sDefaultImpl, the call is handed to that implementation instead.
 */
package com.dorsazo.server.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScreenService extends IInterface {
    void registerClient(IScreenClient screenClient) throws RemoteException;
    String getScreenInfo() throws RemoteException;

    abstract class Stub extends Binder implements IScreenService {
        private static final String DESCRIPTOR = "com.dorsazo.server.aidl.IScreenService";
        /**
         * Transaction numbers must agree with the service's onTransact; the Proxy sends 1 for
         * registerClient and 9 for getScreenInfo.
         */
        static final int TRANSACTION_registerClient = 1;
        static final int TRANSACTION_getBaseScreenInfo = 2;
        static final int TRANSACTION_getConfigInfo = 3;
        static final int TRANSACTION_getDisplayInfo = 4;
        static final int TRANSACTION_getShopInfo = 5;
        static final int TRANSACTION_getPincardInfo = 6;
        static final int TRANSACTION_getScreenVeriyCode = 7;
        static final int TRANSACTION_getBindStatus = 8;
        static final int TRANSACTION_getScreenInfo = 9;
        public static IScreenService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IScreenService))) {
                return ((IScreenService) iin);
            }
            return new Proxy(obj);
        }

        public static IScreenService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IScreenService {
            /**
             * Fallback the Proxy uses only when transact reports the code was not handled;
             * getDefaultImpl reads it.
             */
            public static IScreenService sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerClient(IScreenClient screenClient) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The client's binder is sent so the service can call back into it; a null
                    // client is written as a null binder.
                    _data.writeStrongBinder((((screenClient != null)) ? (screenClient.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerClient, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerClient(screenClient);
                        return;
                    }
                    // Throws here if the service side reported a failure, so the caller sees it as
                    // an exception rather than a silent return.
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned in finally, including when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getScreenInfo() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getScreenInfo, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getScreenInfo();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
