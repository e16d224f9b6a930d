/*
 * Defines the calling side of a Binder service that hands out an environment name in two forms,
 * base urls by type, a device id, an api key, an auth token, a user id and a chat token. It also
 * accepts an IDorsazoClient callback and a request to fetch the token again. asInterface returns
 * the local object in-process or wraps the binder in Proxy. Each Proxy method writes the
 * DESCRIPTOR token and any argument, runs a blocking transact, calls readException and reads the
 * result, recycling both parcels in a finally block.
 */
package com.dorsazo.server.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDorsazoService extends IInterface {
    String DESCRIPTOR = "com.dorsazo.server.aidl.IDorsazoService";

    /**
     * The client crosses the binder as a strong binder, so the remote side receives a handle
     * through which it can call IDorsazoClient methods back.
     */
    void registerTestCall(IDorsazoClient client) throws RemoteException;

    // 获取地区环境
    String getEnvNameEn() throws RemoteException;

    String getEnvNameCn() throws RemoteException;

    // baseUrls
    String getBaseurls(String typ) throws RemoteException;

    // 获取deviceId
    String getDid() throws RemoteException;

    // 获取apiKey
    String getApiKey() throws RemoteException ;

    // 获取Token
    String getAuthToken() throws RemoteException ;

    //获取UserId
    String getUserId() throws RemoteException ;

    //获取ChatToken
    String getChatToken() throws RemoteException ;

    // 重新鉴权
    void retryGetToken() throws RemoteException;
    public static abstract class Stub extends Binder implements IDorsazoService {
        /**
         * Only the numeric offset travels with a call, so these values must match the ones the
         * receiving service uses. Changing one routes that Proxy call to a different remote
         * method. For example, getEnvNameEn sends FIRST_CALL_TRANSACTION + 3 and getDid sends
         * FIRST_CALL_TRANSACTION + 7.
         */
        static final int TRANSACTION_registerTestCall = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unRegisterTestCall = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getErrorCode = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getEnvNameEn = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getEnvNameCn = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCsNodes = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getBaseurls = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getDid = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getApiKey = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getAuthToken = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getUserId = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getChatToken = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_retryGetToken = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_isNtpSyncSucess = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getTime = IBinder.FIRST_CALL_TRANSACTION + 14;
        /**
         * A null binder yields null. A binder owned by this process returns its own
         * IDorsazoService, and any other binder gets a new Proxy.
         */
        public static IDorsazoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDorsazoService) {
                return (IDorsazoService) iin;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements IDorsazoService {
            /**
             * This is the only state: Proxy caches no answers, so every getter makes a fresh round
             * trip.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerTestCall(IDorsazoClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface writes client.asBinder(), or a null binder when client
                    // is null.
                    data.writeStrongInterface(client);
                    // Flags 0 make the call synchronous, so it waits until the remote side has
                    // returned and filled reply.
                    mRemote.transact(Stub.TRANSACTION_registerTestCall, data, reply, 0);
                    // No return value is expected, so the reply is read only for a remote
                    // exception.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getEnvNameEn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Declared outside try so the string is copied out of reply before the finally
                // block recycles it, and returned afterwards.
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getEnvNameEn, data, reply, 0);
                    reply.readException();
                    // May be null if the remote side wrote a null string.
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // Reached only when readException did not throw. A RemoteException or a recorded
                // remote failure propagates after the parcels are recycled.
                return _result;
            }

            @Override
            public String getEnvNameCn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getEnvNameCn, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public String getBaseurls(String typ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // typ goes right after the token, and the receiving side has to read it at
                    // that position before anything else.
                    data.writeString(typ);
                    mRemote.transact(TRANSACTION_getBaseurls, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getDid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDid, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getApiKey() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getApiKey, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getAuthToken() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAuthToken, data, reply, 0);
                    reply.readException();
                    // The string getters share one body and differ only in their transaction code.
                    // An offset mismatch would therefore return another getter's string with no
                    // error.
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getUserId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getUserId, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getChatToken() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getChatToken, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public void retryGetToken() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks like the getters even though nothing is returned; only a remote
                    // exception is read back.
                    mRemote.transact(TRANSACTION_retryGetToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
