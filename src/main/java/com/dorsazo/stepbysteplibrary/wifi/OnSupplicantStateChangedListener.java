package com.dorsazo.stepbysteplibrary.wifi;

/**
 * Told the supplicant's state while a network connects; info is the SSID being connected.
 */
public interface OnSupplicantStateChangedListener {
    void onSupplicantDisConnected(String info);

    void onSupplicantInactive(String info);

    void onSupplicantGetIp(String info);

    void onSupplicantAssociating(String info);

    void onSupplicantUnAuthenticate(String info);

    void onSupplicanConnected(String info);
}
