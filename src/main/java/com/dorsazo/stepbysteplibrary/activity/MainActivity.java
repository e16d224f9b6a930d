/*
 * First-run setup wizard screen for a TV-style device. On start it either hands off to a TV input
 * activity when an HDMI source is the default, closes at once when the wizard was already
 * completed, or shows a two-page pager: a welcome page, and a Wi-Fi page hosting a
 * WifiSettingsFragment. Completion runs through startBindScreenActivity, which records the wizard
 * as configured, marks the device provisioned and opens BindScreenActivity. Buttons, key presses,
 * a swipe, a periodic reachability poll and the Wi-Fi broadcast path can all trigger it. The
 * broadcast path runs MyThread, which probes for a captive portal and posts a code to mHandler on
 * the UI thread.
 */
package com.dorsazo.stepbysteplibrary.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ashy.earl.common.util.Client;
import ashy.earl.magicshell.clientapi.MagicShellClient;
import ashy.earl.magicshell.clientapi.PackageManagerModule;
import ashy.earl.magicshell.clientapi.SettingsModule;

import com.dorsazo.base.util.SharedPreferencesUtils;
import com.dorsazo.stepbysteplibrary.R;
import com.dorsazo.stepbysteplibrary.model.OemField;
import com.dorsazo.stepbysteplibrary.utils.FileUtils;
import com.dorsazo.stepbysteplibrary.utils.ImageUtils;
import com.dorsazo.stepbysteplibrary.utils.NetUtils;
import com.dorsazo.stepbysteplibrary.wifi.WifiSettingsFragment;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen overlay activity that owns the pager, the network receiver, the poll subscription
 * and the permission requests.
 */
public class MainActivity extends Activity {
    private static final String TAG = "lk_stepbystep_module";
    /**
     * Gate for MyThread: a message is posted only while true. It is cleared after the portal login
     * activity is launched and set again when that activity returns result code 1.
     */
    private boolean isPortal = true;
    /**
     * Request code for the portal login activity; onActivityResult looks only at resultCode, not
     * at this value.
     */
    private int requestCode = 1;
    private ContentResolver contentResolver;
    private ViewPager viewPager;
    /**
     * Pager pages in order: index 0 is the welcome view and index 1 is the Wi-Fi view, so getCount
     * is 2.
     */
    private List<View> viewList;
    private WelcomeViewPage mWelcomeViewPage = null;
    private ImageView first_image;
    private ImageView second_image;
    private ImageView third_image;
    /**
     * Page indicator dots; only first_image and second_image are added, so onPageSelected never
     * toggles third_image.
     */
    private ArrayList<ImageView> imageViews;
    private View welcomeView;
    private View wifiSetView;
    private ImageButton skip_ImageButton;
    private ImageButton start_ImageButton;
    private WifiSettingsFragment wifiSettings;
    private Fragment mCurrentFragment;
    /**
     * Handle for the 30-second reachability poll; non-null means the poll is already running,
     * which makes checkNet idempotent.
     */
    private Disposable checkNetDisposable;
    private ImageView gate_IV;
    private ImageView welcome_IV;
    private ImageView connectWifi_IV;
    private WifiManager mWifiManager;
    private float startDownX;
    /**
     * Currently selected pager page, written by onPageSelected and read by the touch, key and
     * handler logic to tell the Wi-Fi page (1) from the welcome page (0).
     */
    private int index;
    private boolean isEthernetAble = false;
    /**
     * Set once onResume has registered mReceiver, so onDestroy only unregisters a receiver that
     * was registered.
     */
    private boolean isRegister = false;
    /**
     * Captured once in onCreate; it decides whether grantPermission grants through the shell
     * client or asks the user.
     */
    private boolean isConnectShell = false;
    /**
     * Scratch list of the PERMISSIONS not yet granted; checkSelfPermission rebuilds it on each
     * call.
     */
    private ArrayList<String> needRequestPermision = new ArrayList<>();
    private static final String[] PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.WRITE_SETTINGS",
            "android.permission.WRITE_SECURE_SETTINGS"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window feature and overlay type are set before super.onCreate and any setContentView,
        // because a window feature can no longer be requested once content is installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        getWindow().setAttributes(params);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        //an hdmi input is the default source: hand over to the TV source activity
        String hdmiTag = Settings.System.getString(getContentResolver(), "setting_input_source");
        // Example: a stored value of "hdmi2" gives HDMI_INDEX 2 and "hdmiauto" gives 0; any other
        // value, or null, falls through to the wizard.
        if (hdmiTag != null && (hdmiTag.equals("hdmi1") || hdmiTag.equals("hdmi2")
                || hdmiTag.equals("hdmi3") || hdmiTag.equals("hdmiauto"))) {
            Log.d("SDX", "The hdmi is enabled by default");
            Intent mIntent = new Intent();
            mIntent.setComponent(new ComponentName("com.dorsazo.showtoptools",
                    "com.dorsazo.showtoptools.source.TvSourceActivity"));
            if (hdmiTag.equals("hdmi1")) {
                mIntent.putExtra("HDMI_INDEX", 1);
            } else if (hdmiTag.equals("hdmi2")) {
                mIntent.putExtra("HDMI_INDEX", 2);
            } else if (hdmiTag.equals("hdmi3")) {
                mIntent.putExtra("HDMI_INDEX", 3);
            } else if (hdmiTag.equals("hdmiauto")) {
                mIntent.putExtra("HDMI_INDEX", 0);
            }
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(mIntent);
            // Returns without finishing and without a layout, so viewPager stays null; onResume
            // relies on that to skip the provisioning write.
            return;
        }
        Log.d("SDX", "The hdmi is enabled no in by default1");
        // Flag value 1 is written by startBindScreenActivity, so after one completed run every
        // later launch closes immediately.
        if (SharedPreferencesUtils.getInstance().getInt("stepbystep_configed") == 1) {
            finish();
            return;
        }
        setContentView(R.layout.step_activity_main);
        // init must run before loadOemSkin, because loadOemSkin sets images on views that init
        // looks up.
        init();
        loadOemSkin();
        Log.d(TAG, "[MainActivity] onCreate after init");
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiSettings = new WifiSettingsFragment();
        // Starts the periodic poll that can end the wizard as soon as an external network is
        // reachable.
        checkNet();
        // Must run before grantPermission, which reads isConnectShell to pick its path.
        if (MagicShellClient.get().getState() == Client.STATE_CONNECTED){
            isConnectShell = true;
        }
        grantPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "[MainActivity] onResume");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.RSSI_CHANGED");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        // Listens for Wi-Fi state, connection and signal broadcasts while the activity exists;
        // mReceiver reacts only to connection changes that carry network info.
        registerReceiver(mReceiver, filter);
        isRegister = true;

        // Wi-Fi is switched on whenever the wizard resumes, so the Wi-Fi page can scan and
        // connect.
        if (mWifiManager != null && !mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        // The wizard is in front again (viewPager is null when onCreate handed off or finished).
        if (viewPager != null) {
            SettingsModule.get().put(3, Settings.Secure.DEVICE_PROVISIONED, "0");
        }
    }

    /**
     * Each OEM image replaces the layout default only when its file exists; a missing file leaves
     * that view as the layout or selector set it.
     */
    private void loadOemSkin() {
        if (FileUtils.isFileExists(OemField.OEM_BG)) {
            welcomeView.setBackground(ImageUtils.getDrawableFromLocal(OemField.OEM_BG));
            wifiSetView.setBackground(ImageUtils.getDrawableFromLocal(OemField.OEM_BG));
        }
        if (FileUtils.isFileExists(OemField.OEM_GATE)) {
            gate_IV.setImageBitmap(ImageUtils.getBitmapFromLocal(OemField.OEM_GATE));
        }
        if (FileUtils.isFileExists(OemField.OEM_WELCOME)) {
            welcome_IV.setImageBitmap(ImageUtils.getBitmapFromLocal(OemField.OEM_WELCOME));
        }
        if (FileUtils.isFileExists(OemField.OEM_CONNECTWIFI)) {
            connectWifi_IV.setImageBitmap(ImageUtils.getBitmapFromLocal(OemField.OEM_CONNECTWIFI));
        }
        if (FileUtils.isFileExists(OemField.OEM_START)) {
            start_ImageButton.setBackground(ImageUtils.getDrawableFromLocal(OemField.OEM_START));
        }
        if (FileUtils.isFileExists(OemField.OEM_SKIP)) {
            skip_ImageButton.setBackground(ImageUtils.getDrawableFromLocal(OemField.OEM_SKIP));
        }
    }

    private void init() {
        Log.d(TAG, "[MainActivity] init");
        contentResolver = getContentResolver();

        // The wizard runs with DEVICE_PROVISIONED at "0"; the leading argument 3 is passed to
        // SettingsModule unchanged.
        SettingsModule.get().put(3, Settings.Secure.DEVICE_PROVISIONED, "0");

        first_image = (ImageView) findViewById(R.id.first_image);
        second_image = (ImageView) findViewById(R.id.second_image);
        third_image = (ImageView) findViewById(R.id.third_image);
        first_image.setBackgroundResource(R.drawable.image_guide);
        second_image.setBackgroundResource(R.drawable.image_guide);
        third_image.setBackgroundResource(R.drawable.image_guide);

        imageViews = new ArrayList<>();
        imageViews.add(first_image);
        imageViews.add(second_image);
        // A disabled dot marks the current page; onPageSelected keeps exactly the selected index
        // disabled.
        imageViews.get(0).setEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; WelcomeViewPage adds and removes these views from the pager
        // container itself.
        welcomeView = inflater.inflate(R.layout.welcome, null);
        wifiSetView = inflater.inflate(R.layout.wifiset, null);

        viewList = new ArrayList<>();
        viewList.add(welcomeView);
        viewList.add(wifiSetView);

        start_ImageButton = (ImageButton) welcomeView.findViewById(R.id.mImageButton);
        start_ImageButton.requestFocus();
        start_ImageButton.setBackgroundResource(R.drawable.start_buttonselector);

        start_ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "[MainActivity] mImageButon onClick");
                // With a network available, start completes the wizard; otherwise it moves the
                // pager to the Wi-Fi page.
                if (isNetworkAvailable()) {
                    startBindScreenActivity();
                } else {
                    viewPager.setCurrentItem(1);
                }
            }
        });

        gate_IV = (ImageView) welcomeView.findViewById(R.id.gate_IV);
        welcome_IV = (ImageView) welcomeView.findViewById(R.id.welcome_IV);
        skip_ImageButton = (ImageButton) wifiSetView.findViewById(R.id.skip_imageButton);
        connectWifi_IV = (ImageView) wifiSetView.findViewById(R.id.connectWifi_IV);

        skip_ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBindScreenActivity();
            }
        });

        // Needs both start_ImageButton and skip_ImageButton assigned, so it comes after the two
        // lookups above.
        setButtonFocusListener();

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        mWelcomeViewPage = new WelcomeViewPage();
        viewPager.setAdapter(mWelcomeViewPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // index is updated first so later touch and key handling see the new page.
                index = arg0;
                for (int i = 0; i < imageViews.size(); i++) {
                    if (i == arg0) {
                        imageViews.get(i).setEnabled(false);
                    } else {
                        imageViews.get(i).setEnabled(true);
                    }
                }
                // Reaching the Wi-Fi page retries the permission grant, since the Wi-Fi fragment
                // needs the location permissions to list networks.
                if (arg0 == 1) {
                    grantPermission();
                }
            }

        });

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startDownX = event.getX();
                        Log.d(TAG, "[MainActivity] startDownX:" + startDownX);
                        break;
                    case MotionEvent.ACTION_UP:
                        // moveX holds the X coordinate where the finger lifted, so the 300
                        // threshold applies to that screen position: lifting at x=450 on page 1
                        // with a network available completes the wizard.
                        float moveX = startDownX = event.getX();
                        Log.d(TAG, "[MainActivity] moveX:" + moveX);
                        if (index == 1 && moveX > 300.0f) {
                            Log.d(TAG, "[MainActivity] onTouch");
                            if (isNetworkAvailable()) {
                                startBindScreenActivity();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

    }

    private void grantPermission() {
        // Runtime permissions exist only from API 23, and below that there is nothing to grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (isConnectShell){
            // Runs once the shell client is ready. It checks each permission against the package
            // from StepByStepModule.mContext and grants only those not yet granted; the 0 argument
            // is passed through unchanged.
            MagicShellClient.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    PackageManager packageManager = StepByStepModule.mContext.getPackageManager();
                    String pkgName = StepByStepModule.mContext.getPackageName();
                    for (String permision:PERMISSIONS){
                        if (packageManager.checkPermission(permision,pkgName)
                                != PackageManager.PERMISSION_GRANTED){
                            boolean result = PackageManagerModule.get().grantRuntimePermission(
                                    pkgName,permision,0);
                            Log.d("lk","[WifiSettingsFragment] grantPermission :"+permision + "  isGranted:"+result);
                        }
                    }
                }
            });
        } else {
            // Without the shell connection, the fallback is the normal runtime permission dialog.
            checkSelfPermission();
        }
    }

    private void checkSelfPermission(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Cleared first so repeated calls, for example from each visit to page 1, do not pile up
        // duplicates.
        needRequestPermision.clear();
        for (String permision:PERMISSIONS){
            if (ContextCompat.checkSelfPermission(MainActivity.this,permision) != PackageManager.PERMISSION_GRANTED){
                needRequestPermision.add(permision);
                Log.d("lk","[MainActivity] grantPermission :"+permision);
            }
        }
        if (needRequestPermision.size()>0){
            String[] permisions = needRequestPermision.toArray(new String[0]);
            Log.d("lk","[MainActivity] requestPermision :"+permisions.length);
            // Request code 0 equals PERMISSION_REQUEST_CODE, so the answer reaches
            // onRequestPermissionsResult; nothing is requested when every permission is already
            // granted.
            MainActivity.this.requestPermissions(permisions,0);
        }
    }

    private static final int PERMISSION_REQUEST_CODE = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (int result:grantResults){

            }
        }
    }


    private void setButtonFocusListener() {
        // Focus swaps the start button between the OEM pressed image and the normal image, but
        // only when the matching file exists.
        start_ImageButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (FileUtils.isFileExists(OemField.OEM_START_PRESS)) {
                        start_ImageButton.setBackground(ImageUtils.getDrawableFromLocal(OemField.OEM_START_PRESS));
                    }
                } else {
                    if (FileUtils.isFileExists(OemField.OEM_START)) {
                        start_ImageButton.setBackground(ImageUtils.getDrawableFromLocal(OemField.OEM_START));
                    }
                }
            }
        });
        // Same focus swap for the skip button using the OEM click and normal images.
        skip_ImageButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (FileUtils.isFileExists(OemField.OEM_SKIP_CLICK)) {
                        skip_ImageButton.setBackground(ImageUtils.getDrawableFromLocal(OemField.OEM_SKIP_CLICK));
                    }
                } else {
                    if (FileUtils.isFileExists(OemField.OEM_SKIP)) {
                        skip_ImageButton.setBackground(ImageUtils.getDrawableFromLocal(OemField.OEM_SKIP));
                    }
                }
            }
        });
    }

    //监听网络变化
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Log.d(TAG, "[MainActivity] network change:" + intentAction);
            if (intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || intentAction.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                // Only NETWORK_STATE_CHANGED_ACTION carries EXTRA_NETWORK_INFO, so for the RSSI
                // and Wi-Fi state actions this is null and the method returns.
                NetworkInfo mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (mNetworkInfo != null) {
                    if (mNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
                        System.out.println("连接到网络 " + mWifiInfo.getSSID());
                        // A new thread per CONNECTED broadcast, because MyThread's portal probe
                        // does blocking network I/O that must not run on the main thread.
                        new MyThread().start();
                    } else if (mNetworkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        System.out.println("wifi网络连接断开");
                    }
                } else {
                    return;
                }

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegister) {
            unregisterReceiver(mReceiver);
        }
        // Stops the poll so it cannot call startBindScreenActivity after the activity is
        // destroyed.
        if (checkNetDisposable != null && !checkNetDisposable.isDisposed()) {
            checkNetDisposable.dispose();
            checkNetDisposable = null;
        }
    }

    //管理ViewPage
    class WelcomeViewPage extends PagerAdapter {

        @Override
        public int getCount() {
            // Page count follows viewList, so adding a view there adds a page.
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The page key returned by instantiateItem is the view itself, so identity comparison
            // is enough.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            if (position == 1) {
                // The Wi-Fi fragment is placed into R.id.net_content each time page 1 is
                // instantiated; the pager builds the neighbouring page ahead of time, so this
                // normally happens while the welcome page is still shown.
                setDefaultFragment();
            }
            return viewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; viewList keeps it, so the same view is reused if the page is
            // built again.
            container.removeView(viewList.get(position));
        }

    }

    //判断网络连接是否可用
    public boolean isNetworkAvailable() {
        // Reports whether an active network exists and is available, not whether the internet is
        // reachable; that is left to isWifiSetPortal and NetUtils.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.d(TAG, "[MainActivity] isNetworkAvailable step1  mConnectivityManager:" + mConnectivityManager);
        if (mConnectivityManager == null)
            return false;
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        Log.d(TAG, "[MainActivity] isNetworkAvailable step2  networkInfo:" + networkInfo);
        if (networkInfo == null)
            return false;
        return networkInfo.isAvailable();
    }

    private void startBindScreenActivity() {
        // Persisting 1 makes onCreate close on every later launch; this and the provisioning write
        // happen on each call, even when the isFinishing guard below skips the launch.
        SharedPreferencesUtils.getInstance()
                .putInt("stepbystep_configed", 1);
        Log.d("lll", "[MainActivity] [Handler] putInt DEVICE_PROVISIONED");
        SettingsModule.get().put(3, Settings.Secure.DEVICE_PROVISIONED, "1");

        // Several triggers (poll, broadcast, keys, buttons) can fire close together; after the
        // first finish() the guard stops further BindScreenActivity launches.
        if (!isFinishing()) {
            Log.d(TAG, "[MainActivity] startBindScreenActivity");
            Intent intent = new Intent(MainActivity.this, BindScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            // Menu and Back are consumed so the wizard cannot be left; on the Wi-Fi page they move
            // focus to the skip button.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
                if (index == 1) {
                    skip_ImageButton.requestFocus();
                }
                return true;
            // Right key: with a network it completes from either page. On page 1 the key is
            // consumed; on page 0 it falls through to the default path and reaches super, so the
            // pager and focus still see it.
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if (isNetworkAvailable()) {
                    startBindScreenActivity();
                }

                if (index == 1) {
                    if (isNetworkAvailable()) {
                        startBindScreenActivity();
                    }
                    return true;
                }
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Created on the main thread during field initialisation, so handleMessage runs on the UI
     * thread and may touch views; MyThread is its sender.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 0 means no network, so the skip button shows the skip selector again.
                case 0:
                    View v = wifiSetView.findViewById(R.id.skip_imageButton);
                    v.setBackgroundResource(R.drawable.skip_buttonselector);
                    break;
                // Code 1 means connected without a portal; on the Wi-Fi page the button is first
                // shown as "next", then the wizard completes.
                case 1:
                    if (index == 1) {
                        wifiSetView.findViewById(R.id.skip_imageButton).setBackgroundResource(R.drawable.next_buttonselector);
                        startBindScreenActivity();
                    } else {
                        startBindScreenActivity();
                    }
                    break;
                case 2:
                    startBindScreenActivity();
                    break;
                // Code 3 means a captive portal was detected, so the login activity opens and its
                // result is handled in onActivityResult.
                case 3:
                    Intent intent = new Intent();
                    // 指定intent要启动的类
                    intent.setClass(MainActivity.this, WifiPortalActivity.class);
                    // 启动一个新的Activity
                    startActivityForResult(intent, requestCode);
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("lll", "[MainActivity] [onPause] putInt DEVICE_PROVISIONED");
        // Leaving the screen marks the device provisioned; onResume clears it again while the
        // wizard is shown.
        SettingsModule.get().put(3, Settings.Secure.DEVICE_PROVISIONED, "1");
    }

    class MyThread extends Thread {
        @Override
        public void run() {
            super.run();
            Log.d(TAG, "[MainActivity] start Mythread");
            Message msg = new Message();
            // Example: connected and the probe answers 204 gives code 1, and the wizard ends. A
            // redirect such as 302 gives code 3 and clears isPortal, so later broadcasts post
            // nothing until the portal activity returns result 1. No network gives code 0.
            if (isNetworkAvailable() && !isWifiSetPortal()) {
                msg.what = 1;
                Log.d(TAG, "[MainActivity] 不需要认证");
                Log.d(TAG, "[MainActivity] message.what = 1  netInfo.isConnected() isPortal:" + isPortal);
                if (isPortal) {
                    mHandler.sendMessage(msg);
                }
            } else if (isNetworkAvailable() && isWifiSetPortal()) {
                Log.d(TAG, "[MainActivity] 需要认证");
                msg.what = 3;
                if (isPortal) {
                    mHandler.sendMessage(msg);
                    isPortal = false;
                }
            } else if (!isNetworkAvailable()) {
                msg.what = 0;
                if (isPortal) {
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    private void setDefaultFragment() {
        Log.d(TAG, "[MainActivity] setDefaultFragment");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A fresh fragment replaces whatever is in the container; commitAllowingStateLoss avoids
        // an exception if state was already saved when the pager builds the page.
        WifiSettingsFragment fragment = new WifiSettingsFragment();
        transaction.replace(R.id.net_content, fragment);
        transaction.commitAllowingStateLoss();
        mCurrentFragment = fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 from the portal activity re-arms MyThread so the next connection broadcast
        // is acted on again.
        if (resultCode == 1) {
            isPortal = true;
        }
    }

    private boolean isWifiSetPortal() {
        boolean isPortal = false;
        HttpURLConnection urlConnection = null;
        URL url = null;
        try {
            // The probe endpoint is expected to answer 204 with no body when the internet is
            // reachable directly.
            url = new URL("http://connect.rom.miui.com/generate_204");
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a portal's 3xx reply is seen as such instead of the
            // login page's 200.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setUseCaches(false);
            urlConnection.getInputStream();
            Log.d(TAG, "[MainActivity] urlConnection.getResponseCode:" + urlConnection.getResponseCode());
            Log.d(TAG, "[MainActivity] urlConnection.getResponseCode:" + urlConnection.getResponseMessage());
            // Any code other than 204 counts as a portal: 302 or 200 gives true, 204 gives false.
            // A 4xx or 5xx makes getInputStream throw, so it lands in the catch and returns false,
            // as does a timeout after 10 s.
            isPortal = urlConnection.getResponseCode() != 204;
        } catch (IOException e) {
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
            return false;
        } finally {
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }
        return isPortal;
    }

    private void checkNet() {
        Log.d(TAG, "[BrabezaBindScreenService] checkNet checkNetDisposable:" + checkNetDisposable);
        // Subscribes only once. The first check runs after 200 ms and then every 30 s on the
        // single scheduler, until onDestroy disposes it.
        if (checkNetDisposable == null) {
            checkNetDisposable = Observable.interval(200, 30 * 1000, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.single())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            Log.d(TAG, "Observable interval:" + aLong + "  Thread:" + Thread.currentThread());
                            // Completes the wizard as soon as NetUtils reports an external
                            // network, even if the user is still on the welcome page.
                            if (NetUtils.isExternalNetAvailable()) {
                                startBindScreenActivity();
                            }
                        }
                    });
        }
    }
}
