package com.dorsazo.stepbysteplibrary.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Thin layer over Android's WifiManager: scan, look up saved networks, add, enable and forget
 * them.
 */
public class BaseWiFiManager {

    protected final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;

    BaseWiFiManager(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Keeps one result per SSID, the one with the strongest signal, in first-seen order. A null
     * list gives an empty one.
     */
    public static List<ScanResult> excludeRepetition(List<ScanResult> scanResults) {
        LinkedHashMap<String, ScanResult> bySsid = new LinkedHashMap<>();
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                ScanResult kept = bySsid.get(result.SSID);
                if (kept == null || kept.level < result.level) {
                    bySsid.put(result.SSID, result);
                }
            }
        }
        return new ArrayList<>(bySsid.values());
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return mWifiManager.getScanResults();
    }

    public WifiInfo getWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public NetworkInfo getNetworkInfo() {
        return mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when the current Wi-Fi connection is to this SSID (the platform gives it quoted).
     */
    public boolean isConnectedBySSID(Context context, String ssid) {
        WifiInfo wifiInfo = getWifiInfo();
        return wifiInfo != null && !TextUtils.isEmpty(ssid)
                && AccessPoint.convertToQuotedString(ssid).equals(wifiInfo.getSSID());
    }

    /**
     * The saved network with this SSID, or null.
     */
    public WifiConfiguration getConfigBySSID(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            String quoted = AccessPoint.convertToQuotedString(ssid);
            for (WifiConfiguration config : configs) {
                if (quoted.equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    public boolean judgeExistConfigs(String ssid) {
        return getConfigBySSID(ssid) != null;
    }

    /**
     * Saves the network and starts connecting to it. Returns its network id, or -1 (a null config
     * gives -1 too).
     */
    public int addNetwork(WifiConfiguration config) {
        int networkId = mWifiManager.addNetwork(config);
        if (networkId != -1) {
            enableNetwork(networkId);
        }
        return networkId;
    }

    public int updateNetwork(WifiConfiguration config) {
        return mWifiManager.updateNetwork(config);
    }

    /**
     * Connects to a saved network.
     */
    public boolean enableNetwork(int networkId) {
        boolean enabled = mWifiManager.enableNetwork(networkId, true);
        mWifiManager.reconnect();
        return enabled;
    }

    public boolean disconnect() {
        return mWifiManager.disconnect();
    }

    /**
     * Forgets a saved network.
     */
    public boolean removeNetwork(int networkId) {
        boolean removed = mWifiManager.removeNetwork(networkId);
        mWifiManager.saveConfiguration();
        return removed;
    }
}
