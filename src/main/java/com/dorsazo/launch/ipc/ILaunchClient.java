/*
 * Binder interface for the client side of the launch IPC. Stub holds the interface descriptor and
 * transaction codes. asInterface turns a received IBinder into an ILaunchClient, either the local
 * object or a Proxy around the remote binder.
 */
package com.dorsazo.launch.ipc;

public interface ILaunchClient extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.dorsazo.launch.ipc.ILaunchClient {
        private static final String DESCRIPTOR = "com.dorsazo.launch.ipc.ILaunchClient";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, so both processes must number the calls
         * in the same order.
         */
        static final int TRANSACTION_invokeAction = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_fireKeyBack = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getLastInputEventTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Wraps a binder from another process; asBinder returns that binder unchanged.
         */
        private static class Proxy implements com.dorsazo.launch.ipc.ILaunchClient {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override public android.os.IBinder asBinder() {
                return mRemote;
            }
        }

        /**
         * A null binder gives null. A binder whose local interface under DESCRIPTOR is an
         * ILaunchClient is returned directly, with no marshalling. Anything else is wrapped in a
         * Proxy.
         */
        public static com.dorsazo.launch.ipc.ILaunchClient asInterface(android.os.IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.dorsazo.launch.ipc.ILaunchClient))) {
                return ((com.dorsazo.launch.ipc.ILaunchClient)iin);
            }
            return new com.dorsazo.launch.ipc.ILaunchClient.Stub.Proxy(obj);
        }
    }
}
