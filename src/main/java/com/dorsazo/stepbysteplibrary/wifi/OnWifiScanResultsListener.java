package com.dorsazo.stepbysteplibrary.wifi;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Told when the system has fresh scan results.
 */
public interface OnWifiScanResultsListener {
    void onScanResults(List<ScanResult> scanResults);
}
