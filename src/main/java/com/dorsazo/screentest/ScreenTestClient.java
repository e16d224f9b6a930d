/*
 * Provides one process-wide Client for an IPlayInfoUpload service in the ashy.earl.opengltest
 * package. setUp calls connectService. When onServiceConnectedLocked receives the binder, it wraps
 * it and registers whatever IPlayErrorUpload setIPlayErrorUpload stored, so that setter has to run
 * before the connection completes. uploadInfo forwards non-empty JSON strings over the connected
 * service.
 */
package com.dorsazo.screentest;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.util.Client;
import ashy.earl.opengltest.IPlayErrorUpload;
import ashy.earl.opengltest.IPlayInfoUpload;

public class ScreenTestClient extends Client<IPlayInfoUpload> {
    private static final String TAG = "ScreenTestClient";
    private static final String SCREEN_TEST_ACTION = "com.dorsazo.action.SCREEN_TEST";
    private static final String SCREEN_TEST_PKG = "ashy.earl.opengltest";
    private static final String pkgName = "com.dorsazo.player";
    private static volatile ScreenTestClient sSelf;
    private IPlayErrorUpload mIPlayErrorUpload;

    /**
     * Double-checked locking on a volatile field: once the instance exists, callers return without
     * taking the lock.
     */
    public static ScreenTestClient get() {
        if (sSelf != null) {
            return sSelf;
        }

        synchronized(ScreenTestClient.class) {
            if (sSelf == null) {
                sSelf = new ScreenTestClient();
            }
        }

        return sSelf;
    }

    private ScreenTestClient() {
        super(SCREEN_TEST_PKG, SCREEN_TEST_PKG + ".service.ScreenTestService", "test");
    }

    // 来自ashy.earl.opengltest 客户端，监听播放是否正常的接口。
    public void setIPlayErrorUpload(IPlayErrorUpload iPlayErrorUpload) {
        mIPlayErrorUpload = iPlayErrorUpload;
    }

    // 来自ashy.earl.opengltest 服务端，用于接收测试信息。
    public void uploadInfo(String uploadJsonInfo) {
        // Null or empty input is ignored without logging.
        if (!TextUtils.isEmpty(uploadJsonInfo)) {
            Log.e(TAG, "[uploadInfo]--uploadJsonInfo:" + uploadJsonInfo);
            IPlayInfoUpload client = service();
            // When service() yields null, the string is dropped. A RemoteException is printed and
            // swallowed.
            if (client == null) return;
            try {
                client.uploadPlayInfo(uploadJsonInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setUp(Context context) {
        connectService(context);
    }

    @Override
    protected void onServiceDiedLocked() {

    }

    @Override
    protected void onStateChanged(int newState) {

    }

    @Override
    protected IPlayInfoUpload onServiceConnectedLocked(IBinder binder) throws RemoteException {
        IPlayInfoUpload client = IPlayInfoUpload.Stub.asInterface(binder);
        // Registers under the fixed pkgName with the listener held at this moment, which is null
        // if none was set yet.
        client.registerCallback(pkgName, mIPlayErrorUpload);
        return client;
    }
}
