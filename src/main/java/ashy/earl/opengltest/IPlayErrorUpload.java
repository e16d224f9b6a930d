/*
 * Binder interface with a single uploadError call, where Stub is the receiving side. onTransact
 * answers INTERFACE_TRANSACTION with the descriptor. For TRANSACTION_uploadError it checks the
 * interface token, reads one string, calls uploadError and writes a no-exception reply. Any other
 * code goes to Binder.onTransact.
 */
package ashy.earl.opengltest;

import android.os.IBinder;
import android.os.IInterface;

public interface IPlayErrorUpload extends IInterface {
    void uploadError(String s) throws android.os.RemoteException;
    public static abstract class  Stub extends android.os.Binder implements IPlayErrorUpload {
        private static final java.lang.String DESCRIPTOR = "ashy.earl.opengltest.IPlayErrorUpload";
        /**
         * The sender must use this same code, the first call transaction, for uploadError.
         */
        static final int TRANSACTION_uploadError = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_uploadError:
                    // Rejects a parcel whose interface token was written for another descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    uploadError(data.readString());
                    reply.writeNoException();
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
