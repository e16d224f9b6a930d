/*
 * Robolectric tests of the library's Wi-Fi wizard page and of its connect, saved and detail
 * dialogs, run against the shadowed WifiManager and ConnectivityManager. setUp gives each test a
 * bare Activity to host the dialogs, and the application's WifiManager, whose shadow feeds in scan
 * results and records the networks the code saves and enables. Tests fill dialog forms through the
 * helpers, click, then read back getConfiguredNetworks. The main looper is idled wherever posted
 * work or a broadcast must have run before an assertion.
 */
package com.dorsazo.stepbysteplibrary.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ashy.earl.common.app.App;

import com.dorsazo.stepbysteplibrary.R;
import com.dorsazo.stepbysteplibrary.activity.MainActivity;
import com.dorsazo.stepbysteplibrary.activity.StepByStepModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    private Activity mActivity;
    private WifiManager mWifiManager;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mWifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The BSSID is derived from the SSID length: "Office" (6) gives 00:11:22:33:44:16 and "" gives
     * 00:11:22:33:44:10, so two scans of the same SSID share a BSSID.
     */
    private static ScanResult scanResult(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:" + (10 + ssid.length());
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /** Opens the connect dialog for the network, as a tap on a secured unsaved one does. */
    private View openConnectDialog(ScanResult result) {
        // The dialog classes have static accessPoint and mContext fields, which
        // aDialogRecreatedAfterTheProcessDiedCloses empties by reflection.
        CustomWifiConnectDialog dialog = CustomWifiConnectDialog.getIntance(mActivity, new AccessPoint(mActivity, result));
        dialog.show(mActivity.getFragmentManager().beginTransaction(), "connectdialog");
        mActivity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // Any view of the dialog leads to its root, the whole form, where the helpers and tests
        // then look up the later ids.
        return dialog.getDialog().findViewById(R.id.custom_mWifi_RadioGroup).getRootView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void wizardWifiPageListsScanResultsAndConnectsAnOpenNetwork() {
        // Office is scanned twice, at -70 and -45 dBm; its stronger -45 beats Cafe's -75, which is
        // why Office is expected at row 0; the entry with SSID "" at -30 is the hidden one.
        shadowOf(mWifiManager).setScanResults(Arrays.asList(scanResult("Office", "[WPA2-PSK-CCMP][ESS]", -70),
                scanResult("Cafe", "[ESS]", -75), scanResult("Office", "[WPA2-PSK-CCMP][ESS]", -45),
                scanResult("", "[ESS]", -30)));
        // no network: Start leads to the Wi-Fi page
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        App.appOnCreate(RuntimeEnvironment.getApplication());
        // what StepByStepModule.init sets at app start, before any wizard page opens
        StepByStepModule.mContext = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mImageButton).performClick();
        // Lets the click's posted work run before the pager is read; page 1 is the Wi-Fi page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        ListView list = main.findViewById(R.id.wifi_ListView);
        // The cast also checks that the list is backed by the library's WifiListAdapter, whose
        // items carry ssid and connectState fields.
        WifiListAdapter adapter = (WifiListAdapter) list.getAdapter();
        // one row per SSID, the hidden one left out, strongest first
        assertEquals(2, adapter.getCount());
        assertEquals("Office", adapter.getItem(0).ssid);
        assertEquals("Cafe", adapter.getItem(1).ssid);
        View row = adapter.getView(1, null, list);
        // Cafe's capabilities "[ESS]" name no security, so its state text must be the label for an
        // open network.
        assertEquals("开放", ((TextView) row.findViewById(R.id.wifi_item_state)).getText().toString());

        // Tapping the open, unsaved Cafe is expected to save and enable it straight away, with no
        // dialog in between.
        list.performItemClick(row, 1, 1);
        List<WifiConfiguration> saved = mWifiManager.getConfiguredNetworks();
        assertEquals(1, saved.size());
        assertEquals("\"Cafe\"", saved.get(0).SSID);
        // getLastEnabledNetwork gives a Pair whose first is the enabled network id, so the saved
        // Cafe must be the network being joined.
        assertEquals(saved.get(0).networkId, (int) shadowOf(mWifiManager).getLastEnabledNetwork().first);

        // the radio associates with Cafe: its row tells so, not the first one
        shadowOf(mWifiManager.getConnectionInfo()).setSSID("Cafe");
        // The shadow's connection info now names Cafe; the broadcast tells the page's receiver
        // that the supplicant is associating.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.ASSOCIATING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccessPoint.ConnectState.ASSOCIATING, adapter.getItem(1).connectState);
        // Office at row 0 must keep a different state: only the row whose SSID matches the
        // connection info may change.
        assertNotEquals(AccessPoint.ConnectState.ASSOCIATING, adapter.getItem(0).connectState);
    }

    @Test
    public void connectsASecuredNetworkWithItsPassword() {
        View form = openConnectDialog(scanResult("Office", "[WPA2-PSK-CCMP][ESS]", -50));
        type(form, R.id.custom_password, "secret123");
        form.findViewById(R.id.custom_mConnect_Button).performClick();

        List<WifiConfiguration> saved = mWifiManager.getConfiguredNetworks();
        assertEquals(1, saved.size());
        assertEquals("\"Office\"", saved.get(0).SSID);
        // A passphrase is stored wrapped in double quotes, as WifiConfiguration expects for an
        // ASCII key.
        assertEquals("\"secret123\"", saved.get(0).preSharedKey);
        // and it is the network being connected
        assertEquals(saved.get(0).networkId, (int) shadowOf(mWifiManager).getLastEnabledNetwork().first);
    }

    /**
     * A prefix length is valid only from 0 to 32: with 33 the click must save nothing, and a fresh
     * form for the same network filled with 24 must save the static settings.
     */
    @Test
    public void staticIpFormRefusesAPrefixLengthOutside0To32() {
        View form = openConnectDialog(scanResult("Lab", "[WPA2-PSK-CCMP][ESS]", -60));
        form.findViewById(R.id.custom_mStaticIP_RadioButton).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.custom_staticip).getVisibility());
        type(form, R.id.custom_password, "labpass99");
        type(form, R.id.custom_ipaddress, "192.168.7.20");
        type(form, R.id.custom_gateway, "192.168.7.1");
        type(form, R.id.custom_network_prefix_length, "33");
        type(form, R.id.custom_dns1, "192.168.7.1");
        form.findViewById(R.id.custom_mConnect_Button).performClick();
        assertEquals(0, mWifiManager.getConfiguredNetworks().size());

        form = openConnectDialog(scanResult("Lab", "[WPA2-PSK-CCMP][ESS]", -60));
        form.findViewById(R.id.custom_mStaticIP_RadioButton).performClick();
        type(form, R.id.custom_password, "labpass99");
        type(form, R.id.custom_ipaddress, "192.168.7.20");
        type(form, R.id.custom_gateway, "192.168.7.1");
        type(form, R.id.custom_network_prefix_length, "24");
        type(form, R.id.custom_dns1, "192.168.7.1");
        form.findViewById(R.id.custom_mConnect_Button).performClick();
        List<WifiConfiguration> saved = mWifiManager.getConfiguredNetworks();
        assertEquals(1, saved.size());
        assertEquals("192.168.7.20/24", saved.get(0).getStaticIpConfiguration().ipAddress.toString());
        // InetAddress.toString prints hostname/address; with no hostname, the gateway reads with a
        // leading slash.
        assertEquals("/192.168.7.1", saved.get(0).getStaticIpConfiguration().gateway.toString());
    }

    /**
     * The IP address and DNS stay empty; with static IP chosen, the click must then save no
     * network.
     */
    @Test
    public void staticIpFormWithoutAnAddressSavesNothing() {
        View form = openConnectDialog(scanResult("Lab", "[WPA2-PSK-CCMP][ESS]", -60));
        form.findViewById(R.id.custom_mStaticIP_RadioButton).performClick();
        type(form, R.id.custom_password, "labpass99");
        type(form, R.id.custom_gateway, "192.168.7.1");
        type(form, R.id.custom_network_prefix_length, "24");
        form.findViewById(R.id.custom_mConnect_Button).performClick();
        assertEquals(0, mWifiManager.getConfiguredNetworks().size());
    }

    @Test
    public void savedNetworkDialogIsDrawnOnItsPanel() {
        CustomWifiSavedDialog dialog = CustomWifiSavedDialog.getIntance(mActivity,
                new AccessPoint(mActivity, scanResult("Lab", "[WPA2-PSK-CCMP][ESS]", -60)));
        dialog.show(mActivity.getFragmentManager().beginTransaction(), "saveddialog");
        mActivity.getFragmentManager().executePendingTransactions();
        // its title, message and buttons are dark: the window gives them the dialog's light panel
        Drawable panel = dialog.getDialog().getWindow().getDecorView().getBackground();
        // ColorDrawable's alpha comes from its color, and any other drawable reports its own; zero
        // would mean a transparent panel under the dark text.
        assertNotEquals(0, panel instanceof ColorDrawable ? ((ColorDrawable) panel).getAlpha() : panel.getAlpha());
    }

    /**
     * Shows all three dialogs, then empties their static fields as a new process would before the
     * activity is recreated; each restored dialog is expected to close rather than stay shown.
     */
    @Test
    public void aDialogRecreatedAfterTheProcessDiedCloses() {
        AccessPoint lab = new AccessPoint(mActivity, scanResult("Lab", "[WPA2-PSK-CCMP][ESS]", -60));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        CustomWifiDetailedInfoDialog.getIntance(activity, lab).show(activity.getFragmentManager(), "detail");
        CustomWifiSavedDialog.getIntance(activity, lab).show(activity.getFragmentManager(), "saved");
        CustomWifiConnectDialog.getIntance(activity, lab).show(activity.getFragmentManager(), "connect");
        activity.getFragmentManager().executePendingTransactions();
        // a new process: the dialogs' static fields are empty again
        for (Class<?> dialog : new Class<?>[] {CustomWifiDetailedInfoDialog.class,
                CustomWifiSavedDialog.class, CustomWifiConnectDialog.class}) {
            ReflectionHelpers.setStaticField(dialog, "accessPoint", null);
            ReflectionHelpers.setStaticField(dialog, "mContext", null);
        }
        // recreate saves and restores the activity, so the FragmentManager brings the three
        // dialogs back without their static state.
        activity = controller.recreate().get();
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag("detail"));
        assertNull(activity.getFragmentManager().findFragmentByTag("saved"));
        assertNull(activity.getFragmentManager().findFragmentByTag("connect"));
    }
}
