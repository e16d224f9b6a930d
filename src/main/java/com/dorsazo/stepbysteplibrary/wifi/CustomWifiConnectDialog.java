/*
 * Shows a Wi-Fi connection dialog for one access point, where the user types a password and
 * chooses DHCP or a static IPv4 setup before connecting. getIntance stores the context, the access
 * point and an inflated layout in static fields. onCreate reads those fields to wire up the views,
 * and onDestroy clears the context and layout. onCreateDialog then wraps the layout in an
 * AlertDialog. Radio changes show or hide the static fields and set a shared static-mode flag that
 * onClick reads. In DHCP mode Connect passes the access point and password to AdolphWiFiManager;
 * in static mode getConfig builds a WifiConfiguration through reflective platform calls, and the
 * manager adds and updates it.
 */
package com.dorsazo.stepbysteplibrary.wifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.net.LinkAddress;
import android.net.NetworkUtils;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorsazo.stepbysteplibrary.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * @description: The custom WIFI connection Dialog box
 */
public class CustomWifiConnectDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener, View.OnClickListener, TextWatcher {
    /**
     * Shared by getIntance and every instance. onCreate replaces it with the activity when the
     * layout must be inflated again, and onDestroy sets it to null, so setConnectButtonEnable only
     * works while the dialog is alive.
     */
    private static Context mContext;
    /**
     * Static so that it carries over from getIntance to onCreate; onCreate treats null as a
     * recreated dialog with no network to show.
     */
    private static AccessPoint accessPoint;
    private RadioGroup mWifi_RadioGroup = null;
    private RadioButton mStaticIP_RadioButton;
    private RadioButton mDhcpIp_RadioButton;
    /**
     * Layout inflated by getIntance, or by onCreate after onDestroy has cleared it; every view
     * lookup in the dialog goes through it.
     */
    private static View mView;
    private Button custom_mCancle_Button;
    private Button custom_mConnect_Button;
    private TextView custom_wifiname;
    private EditText custom_password;

    /**
     * One of the AccessPoint.SECURITY_ constants, copied in onCreate; getConfig uses it to pick
     * key management and how the password is stored.
     */
    private int mAccessPointSecurity;
    private AdolphWiFiManager mAdolphWiFiManager;
    /**
     * True while the static-IP radio button is checked; onClick uses it to choose between
     * getConfig and a plain connect.
     */
    private static boolean isStatic_ip;
    private InputMethodManager imm = null;

    /**
     * Stores its arguments in the static fields and inflates the layout before the fragment
     * exists, because onCreate reads these fields instead of fragment arguments. A later call
     * replaces the shared state for any dialog that is still open.
     */
    public static CustomWifiConnectDialog getIntance(Context context, AccessPoint accessPoint) {
        mContext = context;
        CustomWifiConnectDialog.accessPoint = accessPoint;
        Log.d("lk", "accessPoint:" + CustomWifiConnectDialog.accessPoint);
        CustomWifiConnectDialog mCustomWifiConnectDialog = new CustomWifiConnectDialog();
        mView = LayoutInflater.from(context).inflate(R.layout.customwificonntectdialog, null);
        return mCustomWifiConnectDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system after the process died, the dialog has lost its network, so it
        // closes instead of showing.
        if (accessPoint == null) {
            // Turning off dialog mode keeps onCreateDialog, which reads accessPoint.ssid, from
            // running.
            setShowsDialog(false);
            dismiss();
            return;
        }
        // The view is released in onDestroy, so after a recreation or a second show a fresh one
        // is inflated from the current activity.
        if (mView == null) {
            mContext = getActivity();
            mView = LayoutInflater.from(mContext).inflate(R.layout.customwificonntectdialog, null);
        }
        // Searching for the InputMethodManager
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mAdolphWiFiManager = new AdolphWiFiManager(mContext);
        // 0 = no security
        mAccessPointSecurity = accessPoint == null ? AccessPoint.SECURITY_NONE : accessPoint.security;
        //Building associations
        buildRelation(mView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release the shared context and view so they do not outlive this dialog.
        mView = null;
        mContext = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Log.d("lk", "onCreateDialog");
        // Appends the SSID to whatever text the label already holds, so the label reads as the
        // layout's own text followed by the network name.
        custom_wifiname.setText(custom_wifiname.getText() + accessPoint.ssid);
        // The shared layout is the whole dialog content, so the Cancel and Connect buttons wired
        // in buildRelation stand in for AlertDialog buttons.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MyFloatDialog)
                .setView(mView)
                .setCancelable(true)
                .create();
        return dialog;
    }

    /**
     * Building associations
     */
    private void buildRelation(View view) {
        // Runs from onCreate, before onCreateDialog needs these fields. The label and buttons are
        // looked up in mView, which is the same view onCreate passes in.
        custom_wifiname = (TextView) mView.findViewById(R.id.custom_wifiname);
        mWifi_RadioGroup = (RadioGroup) view.findViewById(R.id.custom_mWifi_RadioGroup);
        mStaticIP_RadioButton = (RadioButton) view.findViewById(R.id.custom_mStaticIP_RadioButton);
        mDhcpIp_RadioButton = (RadioButton) view.findViewById(R.id.custom_mDhcpIp_RadioButton);
        mWifi_RadioGroup.setOnCheckedChangeListener(this);
        // Checking DHCP here fires onCheckedChanged at once: the IP section is shown, the static
        // block is hidden and isStatic_ip becomes false, so the dialog starts in DHCP mode.
        mDhcpIp_RadioButton.setChecked(true);

        custom_password = (EditText) view.findViewById(R.id.custom_password);
        // Visible-password input shows the typed characters in clear text while keeping a text
        // keyboard.
        custom_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The dialog is its own text watcher, so every keystroke re-runs the password-length check
        // in onTextChanged.
        custom_password.addTextChangedListener(this);

        custom_mCancle_Button = (Button) mView.findViewById(R.id.custom_mCancle_Button);
        custom_mConnect_Button = (Button) mView.findViewById(R.id.custom_mConnect_Button);
        custom_mCancle_Button.setOnClickListener(this);
        custom_mConnect_Button.setOnClickListener(this);
        // Connect starts unfocusable, the same flag setConnectButtonEnable uses for its disabled
        // state, until onTextChanged sees at least eight password characters.
        custom_mConnect_Button.setFocusable(false);
        custom_mConnect_Button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                // Focus shows as white text and loss of focus as black. setConnectButtonEnable
                // also sets this colour, so whichever of the two runs last decides it.
                if (b) {
                    custom_mConnect_Button.setTextColor(Color.WHITE);
                } else {
                    custom_mConnect_Button.setTextColor(Color.BLACK);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Any change shows the IP section; only the inner static block is toggled by the mode.
        View ipAndProxyFields = mView.findViewById(R.id.custom_ip_fields);
        ipAndProxyFields.setVisibility(View.VISIBLE);
        if (checkedId == R.id.custom_mStaticIP_RadioButton) {
            mView.findViewById(R.id.custom_staticip).setVisibility(View.VISIBLE);

            // The static fields are looked up and wired only on the first switch to static mode;
            // the null check keeps later switches from adding the same listeners again.
            if (mIpAddressView == null) {
                mIpAddressView = (EditText) mView.findViewById(R.id.custom_ipaddress);
                mIpAddressView.setOnFocusChangeListener(this);
                // These fields share the dialog's text watcher, so typing in them also re-runs
                // onTextChanged, which checks only the password length and not the addresses.
                mIpAddressView.addTextChangedListener(this);

                mGatewayView = (EditText) mView.findViewById(R.id.custom_gateway);
                mGatewayView.setOnFocusChangeListener(this);
                mGatewayView.addTextChangedListener(this);

                mNetworkPrefixLengthView = (EditText) mView.findViewById(R.id.custom_network_prefix_length);
                mNetworkPrefixLengthView.setOnFocusChangeListener(this);
                mNetworkPrefixLengthView.addTextChangedListener(this);

                mDns1View = (EditText) mView.findViewById(R.id.custom_dns1);
                mDns1View.setOnFocusChangeListener(this);
                mDns1View.addTextChangedListener(this);

                mDns2View = (EditText) mView.findViewById(R.id.custom_dns2);
                mDns2View.setOnFocusChangeListener(this);
                mDns2View.addTextChangedListener(this);
            }

            isStatic_ip = true;
        } else if (checkedId == R.id.custom_mDhcpIp_RadioButton) {
            mView.findViewById(R.id.custom_staticip).setVisibility(View.GONE);
            isStatic_ip = false;

            // The IP assignment enum is not named in code, so its type is taken from the runtime
            // class of getIpAssignment's result. Its DHCP constant is then looked up by name and
            // set on a new local WifiConfiguration.
            try {
                WifiConfiguration cfg = new WifiConfiguration();
                Method getIpAssignment = cfg.getClass().getMethod("getIpAssignment");

                Class<?> ipAssignmentClz = getIpAssignment.invoke(cfg).getClass();
                Method setIpAssignment = cfg.getClass().getMethod("setIpAssignment", ipAssignmentClz);
                Object enumDhcp = Enum.valueOf((Class<Enum>) ipAssignmentClz, "DHCP");
                setIpAssignment.invoke(cfg, enumDhcp);

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * View containing the IP address configuration current value
     */
    private EditText mIpAddressView;
    /**
     * View containing the gateway configuration current value
     */
    private EditText mGatewayView;
    /**
     * View containing the network prefix length configuration current value
     */
    private EditText mNetworkPrefixLengthView;
    /**
     * View containing the primary DNS configuration current value
     */
    private EditText mDns1View;
    /**
     * View containing the secondary DNS configuration current value
     */
    private EditText mDns2View;

    @Override
    public void onFocusChange(View v, boolean b) {
        // Shared by the static-IP fields. On gaining focus the keyboard is requested at once, and
        // a second request 200 ms later repeats it in case the first did not take effect. On
        // losing focus the keyboard is hidden after the same 200 ms delay.
        if (b) {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            Log.d("lk", "b true");
            final View keView = v;
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(keView, 0);
                }
            }, 200);
        } else {
            v.clearFocus();
            final View keView = v;
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.hideSoftInputFromWindow(keView.getWindowToken(), 0);
                }
            }, 200);
            Log.d("lk", "b false");
        }
    }

    /**
     * Return an IPv4 address from a given String.
     */
    private Inet4Address getIPv4Address(String text) {
        // Calls numericToInetAddress on NetworkUtils through reflection and casts the result to
        // Inet4Address, so an IPv6 literal fails the cast and gives null. Every failure path ends
        // in null, and callers treat null as invalid input. For example, "abc" yields null.
        try {
            Method numericToInetAddress = NetworkUtils.class.getMethod("numericToInetAddress", String.class);
            return (Inet4Address) numericToInetAddress.invoke(NetworkUtils.class.newInstance(), text);
        } catch (IllegalArgumentException | ClassCastException e) {
            return null;
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new configuration with static IPv4 settings from the dialog fields. It returns null
     * when the access point is already saved, the security type is unknown, a required field is
     * invalid, or any reflective step fails. The IP address, prefix length and gateway are
     * required; DNS entries are optional.
     */
    WifiConfiguration getConfig() {
        Log.d("lk", "onClick static ip :step2");
        // Only networks without a saved network ID get a config; for a saved one this returns
        // null, and onClick then leaves the dialog open.
        if (accessPoint != null && accessPoint.networkId != WifiConfiguration.INVALID_NETWORK_ID) {
            return null;
        }

        final WifiConfiguration config = new WifiConfiguration();

        // After the check above, a non-null access point has an invalid ID here, so the network is
        // identified by its quoted SSID.
        if (accessPoint.networkId == WifiConfiguration.INVALID_NETWORK_ID) {
            config.SSID = AccessPoint.convertToQuotedString(accessPoint.ssid);
        } else {
            config.networkId = accessPoint.networkId;
        }

        switch (mAccessPointSecurity) {
            case AccessPoint.SECURITY_NONE:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case AccessPoint.SECURITY_WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                // An empty password leaves wepKeys unset.
                if (custom_password.length() != 0) {
                    int length = custom_password.length();

                    String password = custom_password.getText().toString();

                    // WEP keys of 10, 26 or 58 hex digits are stored bare as hex keys, and
                    // anything else is wrapped in double quotes as an ASCII key. For example,
                    // 0123456789 (10 hex digits) stays bare, while hello becomes "hello".
                    if ((length == 10 || length == 26 || length == 58) &&
                            password.matches("[0-9A-Fa-f]*")) {
                        config.wepKeys[0] = password;
                    } else {
                        config.wepKeys[0] = '"' + password + '"';
                    }
                }
                break;
            case AccessPoint.SECURITY_PSK:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (custom_password.length() != 0) {
                    String password = custom_password.getText().toString();
                    // A value of exactly 64 hex digits is taken as a raw pre-shared key; any other
                    // passphrase, such as secret123, is quoted.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = password;
                    } else {
                        config.preSharedKey = '"' + password + '"';
                    }
                }
                break;
            case AccessPoint.SECURITY_EAP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.enterpriseConfig = new WifiEnterpriseConfig();

                // When the password field is visible, an empty one sets no password; when it is
                // hidden, its text is set as it is, even if empty.
                if (custom_password.isShown()) {
                    if (custom_password.length() > 0) {
                        config.enterpriseConfig.setPassword(custom_password.getText().toString());
                    }
                } else {
                    config.enterpriseConfig.setPassword(custom_password.getText().toString());
                }
                break;
            default:
                // Unknown security values give no config.
                return null;
        }

        Log.d("lk", "onClick static ip :step3");
        try {
            // The enum type comes from the runtime class of the current getIpAssignment result,
            // and STATIC is looked up in it by name.
            Method getIpAssignment = config.getClass().getMethod("getIpAssignment");
            Class<?> ipAssignmentClz = getIpAssignment.invoke(config).getClass();

            Method getStaticIpConfiguration = config.getClass().getMethod("getStaticIpConfiguration");
            Object obj = getStaticIpConfiguration.invoke(config);

            Method setIpAssignment = config.getClass().getMethod("setIpAssignment", ipAssignmentClz);

            Object enumStatic = Enum.valueOf((Class<Enum>) ipAssignmentClz, "STATIC");
            setIpAssignment.invoke(config, enumStatic);

            // When the config has no static configuration yet, a new
            // android.net.StaticIpConfiguration is created with its no-argument constructor.
            if (obj == null) {
                Class<?> staticIpConfigurationClz = Class.forName("android.net.StaticIpConfiguration");
                obj = staticIpConfigurationClz.newInstance();
            }

            //linkAddrass
            Constructor<LinkAddress> clzz = LinkAddress.class.getConstructor(InetAddress.class, int.class);
            //ipaddress
            String ipAddr = mIpAddressView.getText().toString();
            // An empty or non-numeric address disables Connect and returns null before anything is
            // stored.
            if (TextUtils.isEmpty(ipAddr) || getIPv4Address(ipAddr) == null) {
                setConnectButtonEnable(false);
                return null;
            }
            // The prefix length must parse as an integer from 0 to 32. Unparsable text becomes -1
            // so that it fails the same range check. For example, 24 passes, while 33 and abc
            // disable Connect and return null.
            int len_prefix;
            try {
                len_prefix = Integer.parseInt(mNetworkPrefixLengthView.getText().toString());
            } catch (NumberFormatException e) {
                len_prefix = -1;
            }
            if (len_prefix < 0 || len_prefix > 32) {
                setConnectButtonEnable(false);
                return null;
            }
            // The text was checked above to be a numeric IPv4 address, so getByName parses it
            // directly without a DNS lookup.
            LinkAddress linkAddress = clzz.newInstance(InetAddress.getByName(ipAddr), len_prefix);

            if (linkAddress == null) {
                setConnectButtonEnable(false);
            }
            // ipAddress, gateway and dnsServers are written by field name through reflection; if a
            // field is missing, NoSuchFieldException turns the result into null.
            obj.getClass().getField("ipAddress").set(obj, linkAddress);

            //gateway
            String gateway = mGatewayView.getText().toString();
            if (TextUtils.isEmpty(gateway) || getIPv4Address(gateway) == null) {
                setConnectButtonEnable(false);
                return null;
            }
            obj.getClass().getField("gateway").set(obj, InetAddress.getByName(gateway));

            // The object's DNS list is emptied first, so a reused static configuration keeps none
            // of its old servers.
            List<InetAddress> d =
                    (List<InetAddress>) obj.getClass().getField("dnsServers").get(obj);
            d.clear();

            //dns
            String dns = mDns1View.getText().toString();
            InetAddress dnsAddr = null;

            // An empty primary DNS is not an error: the field is filled with the hint text and no
            // server is added for it. A non-empty value that is not an IPv4 literal is skipped
            // without notice.
            if (TextUtils.isEmpty(dns)) {
                mDns1View.setText(R.string.wifi_dns1_hint);
            } else {
                dnsAddr = getIPv4Address(dns);
                if (dnsAddr != null) {
                    d.add(dnsAddr);
                }
            }
            // The secondary DNS is read only if something was typed and is added only if it
            // parses, so the list ends with zero, one or two servers.
            if (mDns2View.length() > 0) {
                dns = mDns2View.getText().toString();
                dnsAddr = getIPv4Address(dns);

                if (dnsAddr != null) {
                    d.add(dnsAddr);
                }
            }

            // A new config keeps an invalid networkId so the platform assigns one when it is added.
            config.networkId = WifiConfiguration.INVALID_NETWORK_ID;
            // The setter is looked up by the runtime class of obj, which must match its declared
            // parameter type, or NoSuchMethodException gives null.
            Method setStaticIpConfiguration = config.getClass().getMethod("setStaticIpConfiguration", obj.getClass());
            setStaticIpConfiguration.invoke(config, obj);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return null;
        }
        return config;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.custom_mCancle_Button) {
            dismiss();
        } else if (view.getId() == R.id.custom_mConnect_Button) {
            Log.d("lk", "onClick static ip :step1");
            // isStatic_ip follows the last radio change. Static mode goes through getConfig and
            // returns early, keeping the dialog open, when it yields null; DHCP mode connects with
            // the trimmed password.
            if (isStatic_ip) {
                WifiConfiguration config = getConfig();
                if (config == null) {
                    return;
                }
                if (mAdolphWiFiManager != null) {
                    // The config is first added and then updated through the manager; a null
                    // manager skips both calls, but the dialog still closes.
                    mAdolphWiFiManager.addNetwork(config);
                    mAdolphWiFiManager.updateNetwork(config);
                }
            } else {
                String password = custom_password.getText().toString().trim();
                if (mAdolphWiFiManager != null) {
                    mAdolphWiFiManager.connect(accessPoint, password);
                }
            }
            // The dialog closes after Connect unless static mode could not build a config.
            dismiss();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Runs for the password field and, once they are wired, the static-IP fields, but only the
        // trimmed password length decides. For example, "  abc12345 " trims to 8 characters and
        // enables Connect, while abc1234 does not.
        if (custom_password.getText().toString().trim().length() >= 8) {
            setConnectButtonEnable(true);
        } else {
            setConnectButtonEnable(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Enabled and disabled differ only in focusability and text colour, black or gray; the click
     * listener stays in place either way. The colours are read through mContext, which onDestroy
     * sets to null.
     */
    private void setConnectButtonEnable(boolean b) {
        if (b) {
            custom_mConnect_Button.setFocusable(true);
            custom_mConnect_Button.setTextColor(mContext.getResources().getColor(R.color.black));
        } else {
            custom_mConnect_Button.setFocusable(false);
            custom_mConnect_Button.setTextColor(mContext.getResources().getColor(R.color.gray));
        }
    }
}
