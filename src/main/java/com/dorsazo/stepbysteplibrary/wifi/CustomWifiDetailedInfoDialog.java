package com.dorsazo.stepbysteplibrary.wifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.os.Bundle;

import com.dorsazo.stepbysteplibrary.R;

import java.util.Locale;

/**
 * Dialog for the connected network: shows its IP address, signal and link speed; disconnects or
 * forgets it.
 */
public class CustomWifiDetailedInfoDialog extends DialogFragment {
    /**
     * Static like CustomWifiConnectDialog's: getIntance must run before the dialog is shown.
     */
    private static Context mContext;
    private static AccessPoint accessPoint;
    /**
     * Told after disconnect or forget, so the list refreshes.
     */
    public static OnWifiStateListener onWifiStateChange;

    public static CustomWifiDetailedInfoDialog getIntance(Context context, AccessPoint accessPoint) {
        mContext = context;
        CustomWifiDetailedInfoDialog.accessPoint = accessPoint;
        return new CustomWifiDetailedInfoDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system after the process died, the dialog has lost its network, so it
        // closes instead of showing.
        if (accessPoint == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AdolphWiFiManager manager = new AdolphWiFiManager(mContext);
        WifiInfo wifiInfo = manager.getWifiInfo();
        int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        // getIpAddress holds the address little-endian.
        String message = String.format(Locale.US, "IP: %d.%d.%d.%d\n信号强度: %d/4\n连接速度: %dMbps",
                ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff,
                accessPoint.getLevel(), wifiInfo == null ? 0 : wifiInfo.getLinkSpeed());
        return new AlertDialog.Builder(getActivity(), R.style.MyFloatDialog)
                .setTitle(accessPoint.ssid)
                .setMessage(message)
                .setPositiveButton(R.string.wifi_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        manager.disconnect();
                        notifyChange();
                    }
                })
                .setNegativeButton(R.string.wifi_forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        manager.removeNetwork(accessPoint.networkId);
                        notifyChange();
                    }
                })
                .create();
    }

    private void notifyChange() {
        if (onWifiStateChange != null) {
            onWifiStateChange.onWifiStateChange();
        }
    }
}
