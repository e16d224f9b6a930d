/*
 * Callback contract a screen service uses to push config, shop, pincard, status, display and
 * screen-info changes to a client. The client subclasses Stub, whose constructor registers it
 * under the descriptor so an in-process lookup returns the object itself. Remote calls arrive in
 * onTransact, which checks the interface token, reads the arguments in the order the caller wrote
 * them and calls the matching abstract method. Nothing is written to the reply for these calls, so
 * callers get no result back.
 */
package com.dorsazo.server.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScreenClient extends IInterface {

    void onConfigInfoChange(Bundle info) throws RemoteException;

    void onShopInfoChange(Bundle info) throws RemoteException;

    void onPincardInfoChange(Bundle info) throws RemoteException;

    void onScreenStatuschange(Bundle status) throws RemoteException;

    void onBaseScreenInfoChange(Bundle info) throws RemoteException;

    void onDisplayInfoChange(Bundle info) throws RemoteException;

    /**
     * Carries a key/value pair as two strings, read in that order: key first, then value.
     */
    void onScreenKeyChange(String key, String value) throws RemoteException;

    void onGetScreenVerifyCode(String verifyCode) throws RemoteException;

    void onScreenInfoChange(String screenInfo) throws RemoteException;

    abstract class Stub extends Binder implements IScreenClient {
        private static final String DESCRIPTOR = "com.dorsazo.server.aidl.IScreenClient";
        static final int TRANSACTION_onConfigInfoChange = 4;
        static final int TRANSACTION_onShopInfoChange = 5;
        static final int TRANSACTION_onPincardInfoChange = 6;
        static final int TRANSACTION_onScreenStatuschange = 7;
        static final int TRANSACTION_onBaseScreenInfoChange = 2;
        static final int TRANSACTION_onDisplayInfoChange = 3;
        static final int TRANSACTION_onScreenKeyChange = 1;
        static final int TRANSACTION_onGetScreenVerifyCode = 8;
        static final int TRANSACTION_onScreenInfoChange = 9;

        /**
         * Attaching itself under DESCRIPTOR lets queryLocalInterface on this binder return the
         * Stub, so same-process callers skip parceling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Case labels 1, 2 and 3 are the literal values of TRANSACTION_onScreenKeyChange,
         * TRANSACTION_onBaseScreenInfoChange and TRANSACTION_onDisplayInfoChange. A sender must
         * use the same numbers, since a mismatch delivers the parcel to the wrong callback.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle _arg0;
            String key;
            switch(code) {
                case 1:
                    // enforceInterface throws SecurityException if the parcel's leading token is
                    // not this DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.onScreenKeyChange(data.readString(), data.readString());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = null;

                    // Bundles are sent with a presence flag: an int of 0 means null and nothing
                    // follows, and any other value means a Bundle is parceled next.
                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }

                    this.onBaseScreenInfoChange(_arg0);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = null;

                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }

                    this.onDisplayInfoChange(_arg0);
                    return true;
                case TRANSACTION_onConfigInfoChange:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = null;

                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }

                    this.onConfigInfoChange(_arg0);
                    return true;
                case TRANSACTION_onShopInfoChange:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = null;

                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }

                    this.onShopInfoChange(_arg0);
                    return true;
                case TRANSACTION_onPincardInfoChange:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = null;

                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }

                    this.onPincardInfoChange(_arg0);
                    return true;
                case TRANSACTION_onScreenStatuschange:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = null;

                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }

                    this.onScreenStatuschange(_arg0);
                    return true;
                case TRANSACTION_onGetScreenVerifyCode:
                    data.enforceInterface(DESCRIPTOR);
                    key = data.readString();
                    this.onGetScreenVerifyCode(key);
                    return true;
                case TRANSACTION_onScreenInfoChange:
                    data.enforceInterface(DESCRIPTOR);
                    key = data.readString();
                    this.onScreenInfoChange(key);
                    return true;
                // Answers the framework's descriptor query with this interface's name; unknown
                // codes fall through to Binder.onTransact.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
