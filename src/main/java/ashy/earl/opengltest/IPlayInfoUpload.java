/*
 * Binder interface for registering an IPlayErrorUpload callback under a key and for uploading a
 * play-info string. Stub.asInterface returns the local object when the binder lives in the same
 * process and otherwise wraps it in Proxy. Each Proxy call writes the interface token and its
 * arguments, transacts with its code and then calls readException so that a remote failure is
 * thrown here.
 */
package ashy.earl.opengltest;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlayInfoUpload extends IInterface {
    public void registerCallback(java.lang.String key, IPlayErrorUpload callback) throws android.os.RemoteException;
    public static abstract class Stub extends android.os.Binder implements IPlayInfoUpload {

        private static final String DESCRIPTOR = "ashy.earl.opengltest.IPlayInfoUpload";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * The codes follow the order registerCallback, uploadPlayInfo, unRegisterCallback, and the
         * receiving side must use the same numbers.
         */
        static final int TRANSACTION_uploadPlayInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unRegisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;

        public static IPlayInfoUpload asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface gives a non-null result only for an in-process binder that has
            // attached this descriptor, and the call then skips marshalling.
            return i != null && i instanceof IPlayInfoUpload ? (IPlayInfoUpload) i : new Proxy(binder);
        }

        private static class Proxy implements ashy.earl.opengltest.IPlayInfoUpload {

            private IBinder mRemote;

            Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerCallback(String key, IPlayErrorUpload callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    // A null callback is sent as a null binder; otherwise its binder is passed so
                    // the remote side can call uploadError back.
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void uploadPlayInfo(String playInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(playInfo);
                    // Flags 0 makes the call synchronous, so it waits for the reply that
                    // readException checks.
                    mRemote.transact(TRANSACTION_uploadPlayInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
    /**
     * Declared after Stub, and Proxy implements it.
     */
    void uploadPlayInfo(String playInfo) throws android.os.RemoteException;

}
