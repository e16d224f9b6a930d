/*
 * Builds WifiConfigurations for access points and hands them to BaseWiFiManager.addNetwork, which
 * saves and enables them. It also relays the system's Wi-Fi broadcasts to up to three listeners.
 * The listener fields are static, so a setter on any instance replaces the listener for every
 * instance and for the receiver, and a remove call clears it for all of them. The receiver reads
 * the fields at each broadcast, so a listener hears only broadcasts that arrive while it is set.
 */
package com.dorsazo.stepbysteplibrary.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Connects access points and passes the system's Wi-Fi broadcasts on to the listeners. The
 * listeners are static, so the receiver, which the fragment creates with no arguments, reaches
 * them.
 */
public class AdolphWiFiManager extends BaseWiFiManager {

    private static final String TAG = "lk";

    private static OnWifiStateListener mOnWifiStateListener;
    private static OnWifiScanResultsListener mOnWifiScanResultsListener;
    private static OnSupplicantStateChangedListener mOnSupplicantStateChangedListener;

    public AdolphWiFiManager(Context context) {
        super(context);
    }

    /**
     * Connects an open network with the config from AccessPoint.generateOpenNetworkConfig.
     */
    public int connect(AccessPoint accessPoint) {
        // config stays null until generateOpenNetworkConfig has run on this point; the result is
        // the new network id, or -1 when adding fails.
        return addNetwork(accessPoint.config);
    }

    /**
     * Connects a network of the access point's security with this password (DHCP).
     */
    public int connect(AccessPoint accessPoint, String password) {
        // The SSID is quoted, as the platform stores it, so the saved config matches
        // getConfigBySSID lookups that use the same quoting.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = AccessPoint.convertToQuotedString(accessPoint.ssid);
        switch (accessPoint.security) {
            case AccessPoint.SECURITY_WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // A null password throws NullPointerException here and in the PSK branch; the
                // default branch ignores the password.
                int length = password.length();
                // 10, 26 or 58 hex digits are a hex key; anything else is an ASCII key.
                if ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*")) {
                    // Examples: "0123456789" (10 hex digits) is stored unquoted as a hex key,
                    // while "abcde" or the 10-character "password12" is stored quoted as ASCII.
                    config.wepKeys[0] = password;
                } else {
                    config.wepKeys[0] = AccessPoint.convertToQuotedString(password);
                }
                break;
            case AccessPoint.SECURITY_PSK:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // 64 hex digits are a raw key; anything else is a passphrase.
                if (password.matches("[0-9A-Fa-f]{64}")) {
                    // E.g. 64 hex digits go in unquoted as the raw key, while mypassword is stored
                    // wrapped in double quotes; 64 characters with one non-hex letter are quoted
                    // too.
                    config.preSharedKey = password;
                } else {
                    config.preSharedKey = AccessPoint.convertToQuotedString(password);
                }
                break;
            case AccessPoint.SECURITY_EAP:
                // EAP enables both WPA_EAP and IEEE8021X and puts the password into a new
                // WifiEnterpriseConfig.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.enterpriseConfig = new WifiEnterpriseConfig();
                config.enterpriseConfig.setPassword(password);
                break;
            default:
                // SECURITY_NONE and any unknown code end here as an open network; the password is
                // not used.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        // Returns the new network id, or -1 when the platform refuses the config; addNetwork also
        // enables the network and reconnects on success.
        return addNetwork(config);
    }

    public void setOnWifiStateListener(OnWifiStateListener listener) {
        mOnWifiStateListener = listener;
    }

    public void setOnWifiScanResultsListener(OnWifiScanResultsListener listener) {
        mOnWifiScanResultsListener = listener;
    }

    public void setOnSupplicantStateChangedListener(OnSupplicantStateChangedListener listener) {
        mOnSupplicantStateChangedListener = listener;
    }

    public void removeOnWifiStateListener() {
        mOnWifiStateListener = null;
    }

    public void removeOnWifiScanResultsListener() {
        mOnWifiScanResultsListener = null;
    }

    public void removeOnSupplicantStateChangedListener() {
        mOnSupplicantStateChangedListener = null;
    }

    /**
     * Register with SCAN_RESULTS_AVAILABLE, WIFI_STATE_CHANGED, NETWORK_STATE_CHANGED,
     * SUPPLICANT_STATE_CHANGED and SUPPLICANT_CONNECTION_CHANGE.
     */
    public static class NetworkBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "[NetworkBroadcastReceiver] " + action);
            // The application context's WifiManager serves the scan-results and supplicant
            // branches; the other actions read only intent extras.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                if (mOnWifiScanResultsListener != null) {
                    mOnWifiScanResultsListener.onScanResults(wifiManager.getScanResults());
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                if (mOnWifiStateListener == null) {
                    return;
                }
                // Wi-Fi on/off states map one-to-one onto the listener; a missing or unrecognised
                // EXTRA_WIFI_STATE reaches onWifiStateUnknown.
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                    case WifiManager.WIFI_STATE_ENABLING:
                        mOnWifiStateListener.onWifiStateEnabling();
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        mOnWifiStateListener.onWifiStateEnabled();
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        mOnWifiStateListener.onWifiStateDisabling();
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        mOnWifiStateListener.onWifiStateDisabled();
                        break;
                    default:
                        mOnWifiStateListener.onWifiStateUnknown();
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // Any network state change, connect or disconnect, triggers only onWifiStateChange
                // on the same listener that hears on/off changes.
                if (mOnWifiStateListener != null) {
                    mOnWifiStateListener.onWifiStateChange();
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                if (mOnSupplicantStateChangedListener == null) {
                    return;
                }
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // The SSID comes from the current connection, in the quoted form the platform
                // gives, not from the intent; it can be null.
                String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // The authentication error is checked before the state, so a failed password is
                // reported through onSupplicantUnAuthenticate even when the new state is
                // DISCONNECTED.
                if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                    mOnSupplicantStateChangedListener.onSupplicantUnAuthenticate(ssid);
                } else if (state == SupplicantState.DISCONNECTED) {
                    mOnSupplicantStateChangedListener.onSupplicantDisConnected(ssid);
                } else if (state == SupplicantState.INACTIVE) {
                    mOnSupplicantStateChangedListener.onSupplicantInactive(ssid);
                } else if (state == SupplicantState.AUTHENTICATING || state == SupplicantState.ASSOCIATING
                        || state == SupplicantState.ASSOCIATED) {
                    // AUTHENTICATING, ASSOCIATING and ASSOCIATED all map to
                    // onSupplicantAssociating; states not listed here, such as SCANNING, reach no
                    // callback.
                    mOnSupplicantStateChangedListener.onSupplicantAssociating(ssid);
                } else if (state == SupplicantState.FOUR_WAY_HANDSHAKE || state == SupplicantState.GROUP_HANDSHAKE) {
                    mOnSupplicantStateChangedListener.onSupplicantGetIp(ssid);
                } else if (state == SupplicantState.COMPLETED) {
                    mOnSupplicantStateChangedListener.onSupplicanConnected(ssid);
                }
            } else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
                // Only a lost supplicant connection is passed on, with a null SSID since none is
                // read here; a regained one is ignored.
                if (mOnSupplicantStateChangedListener != null
                        && !intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
                    mOnSupplicantStateChangedListener.onSupplicantDisConnected(null);
                }
            }
        }
    }
}
