/*
 * Declares the report module's Binder interface, with a Stub that unpacks incoming calls in the
 * serving process and a Proxy that packs them in the caller. Both calls are two-way and return
 * nothing. The caller still blocks until the server method has run and any exception it wrote has
 * been rethrown. The second call adds an int policy between content and files, so its wire layout
 * differs from the first's and each code must keep its own read order.
 */
package com.dorsazo.module.report;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.dorsazo.data.EventFile;
import java.util.List;

/**
 * The server's "report" module: events with attached files, sent by the server under a policy.
 */
public interface IReportModule extends IInterface {
    /**
     * The proxy writes key, content and files in that order, and the stub reads them back in the
     * same order.
     */
    void reportEventWithFile(String key, String content, List<EventFile> files) throws RemoteException;
    void reportEventWithFile2(String key, String content, int policy, List<EventFile> files) throws RemoteException;

    public static abstract class Stub extends Binder implements IReportModule {
        private static final String DESCRIPTOR = "com.dorsazo.module.report.IReportModule";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_reportEventWithFile = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * This code's parcel has an int between content and files, so it is not interchangeable
         * with the first code.
         */
        static final int TRANSACTION_reportEventWithFile2 = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IReportModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IReportModule) {
                return (IReportModule) iin;
            }
            return new Proxy(obj);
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
                case TRANSACTION_reportEventWithFile: {
                    // Checks the token before any argument is read, and a mismatch throws
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String content = data.readString();
                    // Rebuilds the list with EventFile.CREATOR: a null list sent by the proxy
                    // arrives as null, and an empty one arrives as an empty list.
                    List<EventFile> files = data.createTypedArrayList(EventFile.CREATOR);
                    reportEventWithFile(key, content, files);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportEventWithFile2: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String content = data.readString();
                    // The policy int sits between content and files, matching the proxy's write
                    // order; reading it later would shift every following field.
                    int policy = data.readInt();
                    List<EventFile> files = data.createTypedArrayList(EventFile.CREATOR);
                    reportEventWithFile2(key, content, policy, files);
                    // Only the exception header is written because the method returns void; the
                    // proxy's readException still needs it.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder.onTransact, which returns false for codes it
            // does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IReportModule {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void reportEventWithFile(String key, String content, List<EventFile> files) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(content);
                    // writeTypedList writes -1 for a null list, otherwise a count followed by each
                    // EventFile.
                    data.writeTypedList(files);
                    // Flags 0 make the call two-way: the caller blocks until reportEventWithFile
                    // has finished on the server side.
                    mRemote.transact(Stub.TRANSACTION_reportEventWithFile, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportEventWithFile2(String key, String content, int policy, List<EventFile> files) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(content);
                    // The policy is written between content and files, matching the stub's read
                    // order for this code.
                    data.writeInt(policy);
                    data.writeTypedList(files);
                    mRemote.transact(Stub.TRANSACTION_reportEventWithFile2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
