package com.dorsazo.stepbysteplibrary.wifi;

/**
 * Told when Wi-Fi is switched on or off, and when the connection changes (onWifiStateChange).
 */
public interface OnWifiStateListener {
    void onWifiStateEnabling();

    void onWifiStateEnabled();

    void onWifiStateDisabling();

    void onWifiStateDisabled();

    void onWifiStateUnknown();

    void onWifiStateChange();
}
