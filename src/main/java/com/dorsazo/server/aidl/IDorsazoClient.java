/*
 * Receives four kinds of callback from a remote caller: a basic-info key and value, three token
 * strings, a Bundle of server nodes and an int error code. Stub decodes each transaction code into
 * arguments and calls the matching abstract method on the implementing object. _Parcel supplies
 * the typed-object decoding used for the Bundle.
 */
package com.dorsazo.server.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDorsazoClient extends IInterface {
    static final String DESCRIPTOR = "com.dorsazo.server.aidl.IDorsazoClient";
    void onBasicInfoChange(String key, String value) throws RemoteException;

    void onTokenChange(String deviceToken, String apiKey, String chatToken) throws RemoteException;

    void onServerNodeChange(Bundle services) throws RemoteException;

    void onServerError(int errorCode) throws RemoteException;

    public static abstract class Stub extends Binder implements IDorsazoClient {
        static final int TRANSACTION_onBasicInfoChange = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onTokenChange = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onServerNodeChange = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onServerError = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every call transaction carries the interface token
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_onBasicInfoChange: {
                    // Arguments are read in the order the sender wrote them, and swapping two
                    // reads would swap the values without any error.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.onBasicInfoChange(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onTokenChange: {
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.onTokenChange(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_onServerNodeChange: {
                    // A null Bundle arrives when the sender wrote a zero flag.
                    Bundle _arg0 = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    this.onServerNodeChange(_arg0);
                    return true;
                }
                case TRANSACTION_onServerError: {
                    int _arg0 = data.readInt();
                    this.onServerError(_arg0);
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    public class _Parcel {
        /**
         * Reads the leading int flag written with a typed object. Zero means the sender wrote
         * null; any other value means the object's body follows, and the creator rebuilds it from
         * the same parcel position.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }
    }
}
