/*
 * Declares a Binder callback interface for the screen module, with a Stub that receives pushes and
 * a Proxy that sends them. Each Proxy method sends with FLAG_ONEWAY and a null reply, so the
 * sender does not wait and never sees an exception the receiver throws. Nullable parcelables
 * travel behind an int presence flag, 1 followed by the object or a lone 0. Each Stub case reads
 * the flag and the fields in the order its Proxy method writes them.
 */
package com.dorsazo.module.screen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;

/**
 * Pushes from the "screen" module.
 */
public interface IScreenCallback extends IInterface {
    void onScreenFetchStateChanged(ScreenFetchState state) throws RemoteException;
    void onScreenChanged(String screenStr, ScreenInfo info) throws RemoteException;
    void onConfigChanged(ConfigInfo info) throws RemoteException;
    /**
     * Both strings are sent as they are, and a null key or value arrives as null.
     */
    void onConfigExtraInfo(String key, String value) throws RemoteException;

    public static abstract class Stub extends Binder implements IScreenCallback {
        /**
         * Same token for both ends: it keys attachInterface and is checked by enforceInterface in
         * each case below.
         */
        private static final String DESCRIPTOR = "com.dorsazo.module.screen.IScreenCallback";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_onScreenFetchStateChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onScreenChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onConfigChanged = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onConfigExtraInfo = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Attaching makes asInterface return this very object in-process, so callbacks then run
         * synchronously on the sender's thread with no marshalling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IScreenCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IScreenCallback) {
                return (IScreenCallback) iin;
            }
            // Binders from another process get a Proxy, whose sends are one-way.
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
                case TRANSACTION_onScreenFetchStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The presence flag comes first: 0 yields a null state and skips the creator
                    // entirely.
                    ScreenFetchState state = data.readInt() != 0 ? ScreenFetchState.CREATOR.createFromParcel(data) : null;
                    onScreenFetchStateChanged(state);
                    return true;
                }
                case TRANSACTION_onScreenChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The string is read before the presence flag for info, matching the order in
                    // Proxy.onScreenChanged.
                    String screenStr = data.readString();
                    ScreenInfo info = data.readInt() != 0 ? ScreenInfo.CREATOR.createFromParcel(data) : null;
                    // Any exception thrown here is not delivered to the sender, because the call
                    // was sent one-way.
                    onScreenChanged(screenStr, info);
                    return true;
                }
                case TRANSACTION_onConfigChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    ConfigInfo info = data.readInt() != 0 ? ConfigInfo.CREATOR.createFromParcel(data) : null;
                    onConfigChanged(info);
                    return true;
                }
                case TRANSACTION_onConfigExtraInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Key is read before value, matching the proxy's write order.
                    String key = data.readString();
                    String value = data.readString();
                    onConfigExtraInfo(key, value);
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which returns false for codes it
            // does not know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Only a data parcel is obtained because one-way calls take no reply, and it is recycled
         * in finally.
         */
        private static class Proxy implements IScreenCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onScreenFetchStateChanged(ScreenFetchState state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (state != null) {
                        data.writeInt(1);
                        // Flag 0 writes the state as an argument, not as a return value.
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return once the call is queued; the framework can
                    // still throw RemoteException here, for example when the receiving process has
                    // died.
                    mRemote.transact(Stub.TRANSACTION_onScreenFetchStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onScreenChanged(String screenStr, ScreenInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The string goes before the presence flag, and the stub relies on that order.
                    data.writeString(screenStr);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onScreenChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onConfigChanged(ConfigInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Queued one-way like the other pushes, so the sender does not wait for
                    // onConfigChanged to run.
                    mRemote.transact(Stub.TRANSACTION_onConfigChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onConfigExtraInfo(String key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(value);
                    // One-way send of the two strings in key, value order.
                    mRemote.transact(Stub.TRANSACTION_onConfigExtraInfo, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
