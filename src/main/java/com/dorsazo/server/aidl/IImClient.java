/*
 * Receiving side for two instant-message callbacks: a status change for a client id, and an
 * incoming message with its sender id. For each call, Stub checks the token, reads the two strings
 * and hands them to the abstract method.
 */
package com.dorsazo.server.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IImClient extends IInterface {
    void onImStatusChange(String clientId, String status) throws RemoteException;
    void onReceiveMessage(String msg, String fromClientId) throws RemoteException;

    public static abstract class Stub extends Binder implements IImClient {
        /**
         * Private to Stub, but a sender must still write exactly this string as its interface
         * token or the calls below fail.
         */
        private static final String DESCRIPTOR = "com.dorsazo.server.aidl.IImClient";
        static final int TRANSACTION_onImStatusChange = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onReceiveMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onImStatusChange:
                    // Throws SecurityException on a token mismatch before the strings are read.
                    data.enforceInterface(DESCRIPTOR);
                    String clientId = data.readString();
                    String status = data.readString();
                    onImStatusChange(clientId, status);
                    return true;
                case TRANSACTION_onReceiveMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // The read order, message then sender id, has to match the order the sender
                    // wrote them.
                    String message = data.readString();
                    String fromClientId = data.readString();
                    onReceiveMessage(message, fromClientId);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
