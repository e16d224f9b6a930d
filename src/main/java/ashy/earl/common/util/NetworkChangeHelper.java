/*
 * Tracks whether an active network exists, along with its type name and extra info, and tells
 * registered listeners when any of the three changes. A connectivity broadcast, the
 * package-prefixed self-check action and a delayed main-thread message all lead into
 * networkChange. That method compares against the last recorded state, stores the new one and
 * notifies listeners. The receiver is registered only while the listener list is non-empty, and
 * losing the network schedules one recheck 30 seconds later.
 */
package ashy.earl.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ashy.earl.common.app.App;

import java.util.Objects;

/**
 * 网络变化监听类
 * @hide
 */
public class NetworkChangeHelper {

    public interface NetworkListener {

        void onNetworkChanged(boolean hasNetwork, String type, String extraInfo);
    }

    private static final String TAG = "networkHelper";
    /** 同Tag日志的等级控制 */
    private static final int TAG_LLOG_LEVEL = L.DEBUG;
    private static final int MSG_CHECK_NETWORK = 1;
    private static final String ACTION_SELF_NETWORK_CHECK = ".action_self_network_check";
    private static volatile NetworkChangeHelper sSelf;

    private Context mAppContext;
    private ConnectivityManager mConnectivityManager;
    /**
     * "unset" and true can't match what networkChange reads, so the constructor's first call
     * records the real state, with no listeners yet to notify.
     */
    private String mLastNetworkType = "unset";
    private String mLastNetworkName = "unset";
    private boolean mLastHasActiveNetwork = true;
    /**
     * A ModifyList lets a listener add or remove listeners from inside onNetworkChanged without
     * disturbing the loop that is notifying them.
     */
    private ModifyList<NetworkListener> mNetworkListeners;
    private boolean mEnabled;
    /**
     * True while a MSG_CHECK_NETWORK recheck is queued, so a newer change can cancel it before
     * scheduling again.
     */
    private boolean mHasDelayCheck;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any received action triggers a full re-read; the intent's contents are ignored.
            networkChange();
        }
    };

    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The queued recheck has just fired, so the flag is cleared before reading the network
            // again.
            mHasDelayCheck = false;
            networkChange();
            return true;
        }

    });

    /**
     * 获取网络变化监听实例
     * @return 网络变化监听帮助类
     */
    public static NetworkChangeHelper get() {

        if (sSelf != null) {
            return sSelf;
        }

        synchronized (NetworkChangeHelper.class) {
            if (sSelf == null) {
                sSelf = new NetworkChangeHelper(App.getAppContext());
            }
            return sSelf;
        }
    }

    private NetworkChangeHelper(Context context) {
        mNetworkListeners = new ModifyList<>();
        mAppContext = context.getApplicationContext();
        mConnectivityManager = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        initNetworkInfo();

        // 初始值
        networkChange();
    }

    private synchronized void networkChange() {
        boolean hasNetwork;
        String name, type;

        NetworkInfo activateInfo = mConnectivityManager.getActiveNetworkInfo();

        hasNetwork = activateInfo != null;
        // With no active network, the name keeps its last value and the type becomes null, so a
        // loss shows up through hasNetwork and type.
        name = hasNetwork ? activateInfo.getExtraInfo() : mLastNetworkName;
        type = hasNetwork ? activateInfo.getTypeName() : null;

        // Example: Wi-Fi drops, so false differs from true and null differs from the old type
        // name. The new state is stored, listeners hear hasNetwork false, and a recheck is queued.
        // If the network is still gone 30 s later, nothing differs, and the method returns without
        // queuing another recheck.
        if (mLastHasActiveNetwork != hasNetwork ||
                !equal(type, mLastNetworkType) ||
                !equal(name, mLastNetworkName)) {
            if (L.loggable("network", TAG_LLOG_LEVEL)) {
                L.d("network", "%s~network change, lastActive:%b, nowActive:%b, lastType:%s, nowType:%s, lastName:%s, nowName:%s",
                    TAG,
                    mLastHasActiveNetwork, hasNetwork,
                    mLastNetworkType, type,
                    mLastNetworkName, name);
            }
            mLastHasActiveNetwork = hasNetwork;
            mLastNetworkType = type;
            mLastNetworkName = name;
        } else {
            if (L.loggable("network", TAG_LLOG_LEVEL)) {
                L.d("network", "%s~network change - we don't care.", TAG);
            }
            return;
        }

        // 无网络时延迟30秒再检测一次
        if (mHasDelayCheck) {
            // Any earlier recheck is cancelled, so at most one is queued at a time.
            mHasDelayCheck = false;
            mHandler.removeMessages(MSG_CHECK_NETWORK);
        }
        if (!hasNetwork) {
            mHasDelayCheck = true;
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 30 * 1000);
        }

        for (NetworkListener listener : mNetworkListeners) {
            listener.onNetworkChanged(hasNetwork, type, name);
        }
    }

    public synchronized boolean hasActiveNetwork() {
        return mLastHasActiveNetwork;
    }

    public synchronized String getNetworkType() {
        return mLastNetworkType;
    }

    public synchronized void addNetworkListener(NetworkListener listener) {
        mNetworkListeners.add(listener);
        // Registers the receiver on the first listener only. A null or duplicate listener isn't
        // stored, so if the list is still empty nothing is registered.
        if (!mNetworkListeners.isEmpty() && !mEnabled) {
            mEnabled = true;

            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // The package-prefixed action lets a broadcast of it force a re-read of the network
            // state.
            filter.addAction(App.getPkg() + ACTION_SELF_NETWORK_CHECK);
            mAppContext.registerReceiver(mReceiver, filter);

            if (L.loggable("network", TAG_LLOG_LEVEL)) {
                L.d("network", "%s~enable network change listener.", TAG);
            }
        }
    }

    public synchronized void removeNetworkListener(NetworkListener listener) {
        if (listener == null) {
            return;
        }
        mNetworkListeners.remove(listener);
        // Unregisters only when the last listener leaves; mEnabled keeps this from unregistering a
        // receiver that was never registered.
        if (mNetworkListeners.isEmpty() && mEnabled) {
            mEnabled = false;
            mAppContext.unregisterReceiver(mReceiver);

            if (L.loggable("network", TAG_LLOG_LEVEL)) {
                L.d("network", "%s~disable network change listener.", TAG);
            }
        }
    }

    private void initNetworkInfo() {
        if (mLastNetworkType != null) {
            return;
        }

        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        mLastHasActiveNetwork = ni != null;
        if (ni != null) {
            mLastNetworkType = ni.getTypeName();
            mLastNetworkName = ni.getExtraInfo();
        }
    }

    /**
     * Null-safe comparison in which two nulls count as equal.
     */
    static boolean equal(Object obj1, Object obj2) {
        return Objects.equals(obj1, obj2);
    }
}
