/*
 * Declares a binder interface with no methods of its own, plus a Stub whose asInterface turns an
 * IBinder into an IReportService. A same-process binder registered under DESCRIPTOR is returned as
 * is, and any other binder is wrapped in a Proxy that only exposes that binder.
 */
package com.dorsazo.server.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IReportService extends IInterface {

    abstract class Stub extends Binder implements IReportService {
        private static final String DESCRIPTOR = "com.dorsazo.server.aidl.IReportService";
        static final int TRANSACTION_registerClient = 1;
        static final int TRANSACTION_reportMStatus = 2;

        public static IReportService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IReportService) {
                return (IReportService) iin;
            }
            // Reached for a binder from another process, or one with no local interface under
            // DESCRIPTOR.
            return new Proxy(obj);
        }

        private static class Proxy implements IReportService {
            private  android.os.IBinder mRemote;

             Proxy(IBinder obj) {
                mRemote = obj;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
