/*
 * Carries the notifications pushed to a package listener across processes with Android Binder. The
 * sender calls the Proxy, which writes the token and the arguments and sends them as one-way
 * transactions: no reply Parcel, and no waiting for the receiver. On the receiving side,
 * Stub.onTransact checks the token, reads the fields in the same order and calls the abstract
 * method. Because no reply is returned, an exception in the listener never reaches the sender.
 */
package com.dorsazo.module.pkg;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.dorsazo.data.AppInfo;
import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.data.WhiteList;
import java.util.List;

/**
 * Pushes from the "package" module; type is a PkgClient TYPE_ value.
 */
public interface IPkgCallback extends IInterface {
    /**
     * Both info and list may arrive as null, since null is kept as null on the wire.
     */
    void onNewAppInfo(int type, AppInfo info, List<AppInfo> list) throws RemoteException;
    void onNewUpdateInfo(int type, UpgradeInfo info, List<UpgradeInfo> list) throws RemoteException;
    void onNewWhiteList(WhiteList list) throws RemoteException;
    void onSwitchEnv(String stage, String stageDesc, String stageData) throws RemoteException;

    public static abstract class Stub extends Binder implements IPkgCallback {
        /**
         * Written first by every Proxy call and checked by enforceInterface, and also used to find
         * a local implementation.
         */
        private static final String DESCRIPTOR = "com.dorsazo.module.pkg.IPkgCallback";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_onNewAppInfo = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onNewUpdateInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onNewWhiteList = IBinder.FIRST_CALL_TRANSACTION + 2;
        /**
         * Last of the four codes; any further method should take the next offset so that these
         * stay the same.
         */
        static final int TRANSACTION_onSwitchEnv = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object so that in-process lookups with the descriptor return it
            // directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a binder from this process gives the local object, and any other binder
         * gives a Proxy.
         */
        public static IPkgCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPkgCallback) {
                return (IPkgCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Callbacks are one-way: nothing is written to the reply.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onNewAppInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    // The marker int decides whether an AppInfo follows; 0 yields null without
                    // reading it.
                    AppInfo info = data.readInt() != 0 ? AppInfo.CREATOR.createFromParcel(data) : null;
                    // createTypedArrayList reads a count and then each element with its own
                    // marker; a count of -1 gives a null list.
                    List<AppInfo> list = data.createTypedArrayList(AppInfo.CREATOR);
                    onNewAppInfo(type, info, list);
                    return true;
                }
                case TRANSACTION_onNewUpdateInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    // Same marker scheme as onNewAppInfo, with UpgradeInfo.
                    UpgradeInfo info = data.readInt() != 0 ? UpgradeInfo.CREATOR.createFromParcel(data) : null;
                    List<UpgradeInfo> list = data.createTypedArrayList(UpgradeInfo.CREATOR);
                    onNewUpdateInfo(type, info, list);
                    return true;
                }
                case TRANSACTION_onNewWhiteList: {
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 marker makes the listener receive null.
                    WhiteList list = data.readInt() != 0 ? WhiteList.CREATOR.createFromParcel(data) : null;
                    onNewWhiteList(list);
                    return true;
                }
                case TRANSACTION_onSwitchEnv: {
                    data.enforceInterface(DESCRIPTOR);
                    // The three strings are read in the Proxy's write order: stage, stageDesc,
                    // stageData.
                    String stage = data.readString();
                    String stageDesc = data.readString();
                    String stageData = data.readString();
                    onSwitchEnv(stage, stageDesc, stageData);
                    return true;
                }
            }
            // Unhandled codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sends each callback as a one-way transaction, so only a request Parcel is needed and
         * nothing is read back.
         */
        private static class Proxy implements IPkgCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onNewAppInfo(int type, AppInfo info, List<AppInfo> list) throws RemoteException {
                // Only one Parcel is taken, because a one-way call has no reply.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // writeTypedList writes the count and each element with a marker; a null list
                    // is written as -1.
                    data.writeTypedList(list);
                    // FLAG_ONEWAY with a null reply lets transact return without waiting for the
                    // receiver's onTransact.
                    mRemote.transact(Stub.TRANSACTION_onNewAppInfo, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The request Parcel is recycled even when transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onNewUpdateInfo(int type, UpgradeInfo info, List<UpgradeInfo> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The list follows the single info, matching the Stub's read order.
                    data.writeTypedList(list);
                    mRemote.transact(Stub.TRANSACTION_onNewUpdateInfo, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onNewWhiteList(WhiteList list) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (list != null) {
                        data.writeInt(1);
                        list.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The WhiteList uses the same 1/0 marker as the other nullable arguments.
                    mRemote.transact(Stub.TRANSACTION_onNewWhiteList, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSwitchEnv(String stage, String stageDesc, String stageData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(stage);
                    data.writeString(stageDesc);
                    data.writeString(stageData);
                    // The strings are written in the order the Stub reads them; reordering them on
                    // one side only would swap the values the listener sees.
                    mRemote.transact(Stub.TRANSACTION_onSwitchEnv, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
