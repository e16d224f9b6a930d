/*
 * Wraps one scan result for the Wi-Fi list. The constructor reads SSID, signal and security from
 * the ScanResult and looks up a saved network id through BaseWiFiManager. update later folds in
 * the live connection's WifiInfo and NetworkInfo, and compareTo orders the list from that state.
 * generateOpenNetworkConfig fills the package-private config that
 * AdolphWiFiManager.connect(AccessPoint) adds, so it has to run before that call.
 */
package com.dorsazo.stepbysteplibrary.wifi;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * One network of the scan list: its SSID, security, saved network id and connection state.
 * Sorted active first, then by signal, then by SSID.
 */
public class AccessPoint implements Comparable<AccessPoint> {

    /**
     * Codes for the security field, chosen by getSecurity and read by the list adapter and by
     * AdolphWiFiManager's password connect.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    public enum ConnectState {
        DISCONNECTED, GROUP_HANDSHAKE, ASSOCIATING, UNAUTHENTICATION, COMPLETED
    }

    public String ssid;
    public int security;
    /**
     * The saved network's id, -1 when the network is not saved.
     */
    public int networkId = WifiConfiguration.INVALID_NETWORK_ID;
    public ConnectState connectState = ConnectState.DISCONNECTED;
    public int rssi;
    /**
     * The config connect(AccessPoint) adds, made by generateOpenNetworkConfig.
     */
    WifiConfiguration config;
    private NetworkInfo mNetworkInfo;

    public AccessPoint(Context context, ScanResult result) {
        ssid = result.SSID;
        security = getSecurity(result);
        rssi = result.level;
        // Each point builds its own BaseWiFiManager and searches the saved configs by quoted SSID;
        // no match leaves networkId at -1.
        WifiConfiguration saved = new BaseWiFiManager(context).getConfigBySSID(ssid);
        if (saved != null) {
            networkId = saved.networkId;
        }
    }

    private static int getSecurity(ScanResult result) {
        // Checked in this order, so capabilities naming both PSK and EAP give SECURITY_PSK; e.g.
        // "[WPA2-PSK-CCMP][ESS]" gives SECURITY_PSK and "[ESS]" alone gives SECURITY_NONE.
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    public static String convertToQuotedString(String string) {
        // Null or empty gives an empty string, not a pair of quotes.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        return "\"" + string + "\"";
    }

    /**
     * Signal level 0..4.
     */
    public int getLevel() {
        return WifiManager.calculateSignalLevel(rssi, 5);
    }

    /**
     * True while this network connects or is connected.
     */
    public boolean isActive() {
        return mNetworkInfo != null && mNetworkInfo.getState() != NetworkInfo.State.DISCONNECTED;
    }

    public NetworkInfo.DetailedState getState() {
        return mNetworkInfo == null ? null : mNetworkInfo.getDetailedState();
    }

    /**
     * Takes the current connection's info; callers pass it only when it is this network's.
     */
    public void update(WifiInfo wifiInfo, NetworkInfo networkInfo) {
        // A null wifiInfo keeps the old id and signal, but networkInfo is still replaced, so
        // passing null for it makes the point inactive again.
        if (wifiInfo != null) {
            networkId = wifiInfo.getNetworkId();
            rssi = wifiInfo.getRssi();
        }
        mNetworkInfo = networkInfo;
    }

    public void generateOpenNetworkConfig() {
        config = new WifiConfiguration();
        config.SSID = convertToQuotedString(ssid);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }

    @Override
    public int compareTo(AccessPoint other) {
        // Active points sort first, then stronger signal first: for -40 and -70 dBm, other.rssi -
        // rssi is -70 - (-40) = -30, so the -40 point comes first; equal signals fall back to
        // case-insensitive SSID order.
        if (isActive() != other.isActive()) {
            return isActive() ? -1 : 1;
        }
        if (rssi != other.rssi) {
            return other.rssi - rssi;
        }
        return ssid.compareToIgnoreCase(other.ssid);
    }

    @Override
    public String toString() {
        return "AccessPoint{" + ssid + ", security=" + security + ", networkId=" + networkId + "}";
    }
}
