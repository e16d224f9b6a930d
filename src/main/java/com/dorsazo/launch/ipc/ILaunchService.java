/*
 * Binder service interface through which clients register a callback, send input events, get a
 * client id and report whether their activity is on top. Stub.onTransact decodes each incoming
 * parcel. It checks the interface token, reads the arguments in the order the caller wrote them,
 * then calls the matching abstract method, which a subclass implements. Only getNextClientId
 * writes into the reply; the other calls return without writing anything back.
 */
package com.dorsazo.launch.ipc;

public interface ILaunchService extends android.os.IInterface {
    void registerCallback(int uid, com.dorsazo.launch.ipc.ILaunchClient client) throws android.os.RemoteException;
    void invokeInputEvent(int clientId, com.dorsazo.launch.ipc.Params params) throws android.os.RemoteException;
    int getNextClientId() throws android.os.RemoteException;
    void registerCallback2(int uid, com.dorsazo.launch.ipc.ILaunchClient client, int sdkVersion) throws android.os.RemoteException;
    void activityStateChanged(boolean isTop) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements com.dorsazo.launch.ipc.ILaunchService {
        private static final String DESCRIPTOR = "com.dorsazo.launch.ipc.ILaunchService";
        /**
         * Offsets 0 to 4 from FIRST_CALL_TRANSACTION. Callers must use the same numbering, or a
         * call reaches the wrong method.
         */
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_invokeInputEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getNextClientId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerCallback2 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_activityStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface(DESCRIPTOR) on this
            // binder returns the object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the interface-name query with the descriptor, without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // Rejects a parcel whose interface token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    com.dorsazo.launch.ipc.ILaunchClient _arg1;
                    // A null binder in the parcel gives a null client, because asInterface returns
                    // null for null.
                    _arg1 = com.dorsazo.launch.ipc.ILaunchClient.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_invokeInputEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    com.dorsazo.launch.ipc.Params _arg1;
                    // A leading int marks presence: 0 passes null, and any other value means
                    // Params data follows. For example, a caller writes 1 and then the bundle, and
                    // CREATOR reads that bundle.
                    if ((0!=data.readInt())) {
                        _arg1 = com.dorsazo.launch.ipc.Params.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg1 = null;
                    }
                    this.invokeInputEvent(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_getNextClientId: {
                    data.enforceInterface(DESCRIPTOR);
                    // writeNoException goes before the result, so the caller first sees success
                    // and then reads the int.
                    int _result = this.getNextClientId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerCallback2: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    com.dorsazo.launch.ipc.ILaunchClient _arg1;
                    _arg1 = com.dorsazo.launch.ipc.ILaunchClient.Stub.asInterface(data.readStrongBinder());
                    int _arg2;
                    // sdkVersion comes after the client binder and must be read in that order.
                    _arg2 = data.readInt();
                    this.registerCallback2(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_activityStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Any nonzero int decodes as true.
                    _arg0 = (0!=data.readInt());
                    this.activityStateChanged(_arg0);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
