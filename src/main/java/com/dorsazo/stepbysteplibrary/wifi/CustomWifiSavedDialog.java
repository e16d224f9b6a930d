package com.dorsazo.stepbysteplibrary.wifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;

import com.dorsazo.stepbysteplibrary.R;

/**
 * Dialog for a saved network that is not connected: connect it, or forget it.
 */
public class CustomWifiSavedDialog extends DialogFragment {
    /**
     * Static like CustomWifiConnectDialog's: getIntance must run before the dialog is shown.
     */
    private static Context mContext;
    private static AccessPoint accessPoint;
    /**
     * Told after connect or forget, so the list refreshes.
     */
    public static OnWifiStateListener onWifiStateChange;

    public static CustomWifiSavedDialog getIntance(Context context, AccessPoint accessPoint) {
        mContext = context;
        CustomWifiSavedDialog.accessPoint = accessPoint;
        return new CustomWifiSavedDialog();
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
        final WifiConfiguration config = manager.getConfigBySSID(accessPoint.ssid);
        return new AlertDialog.Builder(getActivity(), R.style.MyFloatDialog)
                .setTitle(accessPoint.ssid)
                .setPositiveButton(R.string.wifi_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (config != null) {
                            manager.enableNetwork(config.networkId);
                        }
                        notifyChange();
                    }
                })
                .setNegativeButton(R.string.wifi_forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (config != null) {
                            manager.removeNetwork(config.networkId);
                        }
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
