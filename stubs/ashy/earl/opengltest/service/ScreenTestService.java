/* Stand-in for the screen-test app's ashy.earl.opengltest/.service.ScreenTestService (not available here): keeps the error callback each player registers, the play info uploaded to it, and reports a play error to a registered callback. */
package ashy.earl.opengltest.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ashy.earl.opengltest.IPlayErrorUpload;
import ashy.earl.opengltest.IPlayInfoUpload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenTestService extends Service {
    private static final String DESCRIPTOR = "ashy.earl.opengltest.IPlayInfoUpload";
    private static final String ERROR_DESCRIPTOR = "ashy.earl.opengltest.IPlayErrorUpload";

    /**
     * Error callbacks by the key they were registered under (the player package).
     */
    private static final Map<String, IBinder> sCallbacks = new HashMap<>();
    /**
     * Play info uploaded, oldest first.
     */
    public static final List<String> sUploadedInfos = new ArrayList<>();

    private final IPlayInfoUpload.Stub mBinder = new IPlayInfoUpload.Stub() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.FIRST_CALL_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    IBinder callback = data.readStrongBinder();
                    synchronized (sCallbacks) {
                        sCallbacks.put(key, callback);
                    }
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 1:
                    data.enforceInterface(DESCRIPTOR);
                    uploadPlayInfo(data.readString());
                    reply.writeNoException();
                    return true;
                case IBinder.FIRST_CALL_TRANSACTION + 2:
                    data.enforceInterface(DESCRIPTOR);
                    synchronized (sCallbacks) {
                        sCallbacks.remove(data.readString());
                    }
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void registerCallback(String key, IPlayErrorUpload callback) {
            synchronized (sCallbacks) {
                sCallbacks.put(key, callback == null ? null : callback.asBinder());
            }
        }

        @Override
        public void uploadPlayInfo(String playInfo) {
            synchronized (sUploadedInfos) {
                sUploadedInfos.add(playInfo);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Reports a play error (JSON text) to the callback registered under key; false when there is
     * none.
     */
    public static boolean reportError(String key, String errorJson) throws RemoteException {
        IBinder callback;
        synchronized (sCallbacks) {
            callback = sCallbacks.get(key);
        }
        if (callback == null) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(ERROR_DESCRIPTOR);
            data.writeString(errorJson);
            callback.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return true;
    }
}
