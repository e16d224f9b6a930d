/*
 * Drives a device-binding screen that shows the screen id, a QR code of the screen key, a
 * verification code, the orientation, the network state, environment-dependent QR codes and
 * barcodes, and an app-update progress panel. Its data comes from three listeners (screen info,
 * verification code and network) registered in onViewCreated and removed in onDestroyView.
 * Screen-info and verification-code callbacks are posted to a Handler so views change on that
 * handler's thread, but a bound screen (bindState 1) is reported to the static
 * FragmentBindListener instead. Lookups of the MAC address, the environment and a lookup URL run
 * on the background loop as RarTask pairs of static method objects, and the second method of each
 * pair applies the result to views. Update states from UpdateUtils drive refreshUpdateUi, which
 * for states it does not handle itself starts a once-per-second countdown of 300 ticks that
 * updateFailedInfoCountTime renders.
 */
package com.dorsazo.stepbysteplibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.task.RarTask;
import ashy.earl.common.util.L;
import ashy.earl.common.util.NetworkChangeHelper;
import ashy.earl.widget_qr.EarlOneDView;

import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.base.util.SharedPreferencesUtils;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.lib_custom.CustomManager;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.stepbysteplibrary.R;
import com.dorsazo.stepbysteplibrary.listener.VerifyCodeChangeListener;
import com.dorsazo.stepbysteplibrary.model.OemField;
import com.dorsazo.stepbysteplibrary.net.GetVerifyCode;
import com.dorsazo.stepbysteplibrary.ui.EarlQRView;
import com.dorsazo.stepbysteplibrary.utils.CommonUtils;
import com.dorsazo.stepbysteplibrary.utils.FileUtils;
import com.dorsazo.stepbysteplibrary.utils.ImageUtils;
import com.dorsazo.stepbysteplibrary.utils.UpdateUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FragmentBind extends FragmentBase implements ScreenDataHelper.ScreenImpl , VerifyCodeChangeListener, UpdateUtils.UpdateImpl {
    private static String TAG = "lk_stepbystep_module";
    private static final String updateLogTag = "stcLog";
    private static final String specialCodeLogTag = "zhong";

    /**
     * Static, so every instance shares it: each newInstance call replaces it, and it receives
     * onBindSuccess when screen info reports bindState 1.
     */
    private static FragmentBindListener mBindListener;

    /**
     * Message.what codes that the callbacks use to route work to the handler; each must differ
     * from the others so the switch picks the right branch.
     */
    private static final int SCREEN_INFO_CHANGE = 3;
    private static final int ONE = 1;
    private static final int VERIFY_CODE_BACK = 6;
    private static final int VERIFY_CODE_ERROR = 7;

    private EarlQRView mEarlQRView_ImageView;
    private EarlQRView mobile_qr;
    private TextView mBind_qr_tip_text;
    private View view;
    private TextView mScreenId_text;
    private TextView mScreenOrientation_text;
    private TextView mVerifyCode_text;
    private TextView title;
    private TextView mTextBarCode;
    private EarlOneDView mBarScreenBarView;
    private EarlOneDView mFullScreenBarView;
    private ScreenDataHelper mScreenHelper = ScreenDataHelper.get();
    private LinearLayout nova_linearlayout;
    private LinearLayout bind_screen_center_linearlayout;
    private FrameLayout bind_screen_center_frame;
    private LinearLayout bind_screen_top_linearlayout;
    private TextView tx_Screenid;//主屏id
    private TextView tx_Sverifycode;//验证码
    private TextView envTxt;

    //更新UI
    private FrameLayout forceUpdate;
    private TextView downloadProgress;
    private TextView state;
    private ImageView outIcon;
    private ScheduledThreadPoolExecutor mExecutor;
    private Animation mAnimation;
    private UpdateUtils mUpdateUtils;

    /**
     * Code currently shown on screen: it is set from a callback or from shared preferences, and
     * reset to null when the code request fails so the error text is not kept as a code.
     */
    private String verifycode = null;

    private ImageView netStateImg;//wifi状态图标

    /**
     * Refreshes the icon and the connected or offline layout on every change, and only when
     * connected re-fetches the MAC for the barcodes, since that fetch needs the network.
     */
    private NetworkChangeHelper.NetworkListener mNetChangeListener = new NetworkChangeHelper.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean connected, String name, String ssid) {
            updateNetState();
            setNetConnectInfo(connected);
            if(connected){
                updateNetMac();
            }
        }
    };

    /**
     * Receives messages posted by onVerifyCodeChange, onGetVerifyCodeException and
     * onScreenInfoChange so those callbacks do not touch views directly; onDestroyView clears its
     * queue.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A null code is ignored and the current text stays, e.g. a message whose bundle
                // lacks "verifycode".
                case VERIFY_CODE_BACK:
                    Bundle bundleVerifyCode = msg.getData();
                    verifycode = bundleVerifyCode.getString("verifycode");
                    L.i("launch", "[BrabezaBindScreenService] Handler: " + verifycode);
                    if(verifycode == null){
                        return;
                    }
                    setVerifyCode_text(verifycode);
                break;

                // Shows the error text in place of the code; a null error message leaves the
                // screen unchanged.
                case VERIFY_CODE_ERROR:
                    Bundle bundleVerifyCode_error = msg.getData();
                    String expString = bundleVerifyCode_error.getString("verifycode_exp");
                    L.i("launch", "[BrabezaBindScreenService] expString: " + expString);
                    if(expString == null){
                        return;
                    }
                    verifycode = null;
                    setVerifyCode_text(expString);
                    break;

                // Unlike updateScreenInfoUi, this path writes the id and the QR content without
                // checking screenId > 0 or an empty key, and then re-reads the stored verification
                // code.
                case SCREEN_INFO_CHANGE:
                    ScreenInfo info = (ScreenInfo) msg.obj;

                    if(info != null){
                        mScreenId_text.setText(String.valueOf(info.screenId));
                        tx_Screenid.setText(getResources().getString(R.string.screen_sequence_code)+info.screenId);

                        mBind_qr_tip_text.setVisibility(View.INVISIBLE);
                        mEarlQRView_ImageView.setVisibility(View.VISIBLE);
                        mEarlQRView_ImageView.setEncodeContent(info.screenKey);
                        setScreenDisplayValue(info.screenOrientation);

                        verifycode = SharedPreferencesUtils.getInstance().getString("verifyCode");
                        if(!TextUtils.isEmpty(verifycode)){
                            setVerifyCode_text(verifycode);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns a new fragment and stores the listener in the shared static field rather than in the
     * instance.
     */
    public static FragmentBind newInstance(FragmentBindListener listener) {
    	FragmentBind fg = new FragmentBind();
    	
    	mBindListener = listener;
		return fg;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d("launch", "[FragmentBind][onCreateView] step2");
        return inflater.inflate(R.layout.fragment_bind, container, false);
    }

    /**
     * Registration happens before initView, so a callback can arrive while views are still null;
     * initView must run before loadOemSkin, because the latter uses the view field it assigns.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NetworkChangeHelper.get().addNetworkListener(mNetChangeListener);
        mScreenHelper.addScreenListener(this);
        GetVerifyCode.get().setVerifyCodeChangeListener(this);

        initView();
        initUpdate();

        loadOemSkin();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops the countdown and detaches the package listener so neither keeps updating the panel
     * while the fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopCountTime();
        if(mUpdateUtils != null)
            mUpdateUtils.removePkgListener();
    }

    /**
     * Unregisters all three listeners and drops queued handler messages, so no update touches
     * views after they are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        NetworkChangeHelper.get().removeNetworkListener(mNetChangeListener);
        mScreenHelper.removeScreenListener(this);
        handler.removeCallbacksAndMessages(null);
        GetVerifyCode.get().setVerifyCodeChangeListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d("launch", "FragmentBind  onDestroy");
    }

    /**
     * Replaces the root layout background only when the OEM background file exists; otherwise the
     * layout default stays.
     */
    private void loadOemSkin(){
        if(FileUtils.isFileExists(OemField.OEM_BG)){
            view.setBackground(ImageUtils.getDrawableFromLocal(OemField.OEM_BG));
        }
    }

    /**
     * Looks up all views, chooses between the bar-screen layout and the standard layout, sets the
     * title, then fills the screen info, network state and connection layout before starting the
     * background MAC and environment lookups.
     */
    private void initView() {
        L.d("launch", "initView  call in");
        view = v(R.id.constraintLayout2);
        mVerifyCode_text = (TextView) v(R.id.verificationcode);
        mScreenId_text = (TextView) v(R.id.screenId);
        mScreenId_text.setTextSize(30);

        envTxt = (TextView) v(R.id.env);


        mScreenOrientation_text = (TextView) v(R.id.orientation);
        mTextBarCode = (TextView) v(R.id.textBarCode);
        String versionID = Build.VERSION.INCREMENTAL;
        versionID = SystemProperties.get("ro.build.version.customer","默认版本");
        L.d(specialCodeLogTag,"特殊编号" + versionID);
        mTextBarCode.setText(versionID);

        mFullScreenBarView = (EarlOneDView) v(R.id.barcodeA);
        mBarScreenBarView = (EarlOneDView) v(R.id.barcodeB);
        mEarlQRView_ImageView = (EarlQRView) v(R.id.screenKeyQr);
        mBind_qr_tip_text = (TextView) v(R.id.bind_qr_tip);

        mobile_qr = (EarlQRView) v(R.id.mobile_qr);

        title = (TextView) v(R.id.title);
        netStateImg = (ImageView) v(R.id.imNetState);

        nova_linearlayout = (LinearLayout) v(R.id.nova_linearlayout);
        bind_screen_center_linearlayout = (LinearLayout) v(R.id.bind_screen_center_linearlayout);
        bind_screen_center_frame = (FrameLayout) v(R.id.bind_screen_center_frame);

        bind_screen_top_linearlayout = (LinearLayout) v(R.id.bind_screen_top_linearlayout);


        // Opens a network settings screen in a new task, since the target activity belongs to
        // another package.
        Button btnNetConnect = (Button) v(R.id.btnNetConnect);
        btnNetConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first settings app is used only on API 23 and above when it is installed;
                // every other case launches the fallback settings activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isInstall(getContext(), "com.dorsazo.settings")) {
                    L.e("zhong", "did it start in setting");
                    Intent intent = new Intent();
                    intent.setClassName("com.dorsazo.settings", "com.dorsazo.settings.SigninActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }else {
                    L.e("zhong", "did it start in leansettings");
                    Intent intent = new Intent();
                    intent.setClassName("com.dorsazo.leansettings", "com.dorsazo.leansettings.MainActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        String model = android.os.Build.MODEL;

        // The listed device models, an empty model string or the barscreen system property set to
        // true select the bar-screen layout and hide the three standard blocks; all other devices
        // get the reverse.
        if (TextUtils.equals(model, "nt7256x")
                ||TextUtils.equals(model, "nt7266x")
                ||TextUtils.equals(model,"dorsazo-ms358-bar-01")
                || TextUtils.equals(model, "")
                || SystemProperties.getBoolean("persist.brabeza.barscreen", false)){
            nova_linearlayout.setVisibility(View.VISIBLE);
            bind_screen_center_linearlayout.setVisibility(View.GONE);
            bind_screen_center_frame.setVisibility(View.GONE);
            bind_screen_top_linearlayout.setVisibility(View.GONE);

        }else {
            bind_screen_top_linearlayout.setVisibility(View.VISIBLE);
            bind_screen_center_linearlayout.setVisibility(View.VISIBLE);
            bind_screen_center_frame.setVisibility(View.VISIBLE);
            nova_linearlayout.setVisibility(View.GONE);

        }
        tx_Screenid = (TextView) v(R.id.screenid);
        tx_Sverifycode = (TextView) v(R.id.verifycode);

       if (TextUtils.equals(model, "jings")) {
           title.setText(R.string.bind_jings_title);
       }else if(TextUtils.equals(CommonUtils.getModel(), "dorsazo-jk3288-e")){
           title.setText(R.string.bind_oem_title);
       }else {
           title.setText(R.string.bind_default_title);
       }
       // Applies a customised title if one is configured and otherwise the default, and the
       // resource listener below calls it again whenever custom resources change.
       updateTitle();

        updateScreenInfoUi();
        updateNetState();
        setNetConnectInfo(NetworkChangeHelper.get().hasActiveNetwork());

        CustomManager.get().addResourceChangeListener(new CustomManager.ResourceChangeListener() {
            @Override
            public void onResourceChanged() {
                L.d(TAG, "[FragmentBind] [CustomManager] [addResourceChangeListener] onResourceChanged ");
                updateTitle();
            }
        });

        // The MAC lookup here and the environment lookup posted next both run on the background
        // loop, and their results reach views through obtainFetchDid and obtainSysEnv.
        updateNetMac();

        // do bg task
        App.getBgLoop().postTask(new RarTask(Earl.bind(getSysEnv, this), Earl.bind(obtainSysEnv, this)));
    }

    /**
     * An empty or null custom "stepbystep_title" falls back to the default title string.
     */
    private void updateTitle() {
        String str = CustomManager.get().getString("stepbystep_title");
        L.d("launch", "[FragmentBind] [updateTitle] str:" + str);
        if (!TextUtils.isEmpty(str)) {
            title.setText(str);
        }else {
            title.setText(R.string.bind_default_title);
        }
    }

    /**
     * Linear scan of all installed packages comparing exact package names; a null list counts as
     * not installed.
     */
    public static boolean isInstall(Context context,String packageName){
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
        if (packageInfoList!=null) {
            for (int i = 0;i<packageInfoList.size();i++) {
                if (packageInfoList.get(i).packageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty network type shows the no-network icon, "Ethernet" in any letter case shows the
     * Ethernet icon, and any other type shows the Wi-Fi level icon.
     */
    private void updateNetState() {
        String type = NetworkChangeHelper.get().getNetworkType();
        if (TextUtils.isEmpty(type)) {
            netStateImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_net));
        } else if (type.equalsIgnoreCase("Ethernet")) {
            netStateImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_ethernet));
        } else {
            netStateImg.setImageDrawable(getResources().getDrawable(R.drawable.wifi_level));
        }
    }

    /**
     * RarTask runs fetchClientDid on the background loop and hands its String result, together
     * with a RuntimeException slot, to obtainFetchDid.
     */
    private void updateNetMac() {
        App.getBgLoop().postTask(new RarTask(Earl.bind(fetchClientDid, this), Earl.bind(obtainFetchDid, this)));
    }

    /**
     * Static method object that lets Earl.bind call the private fetchClientDid on a given
     * instance.
     */
    private static final Method0_0<FragmentBind, String> fetchClientDid = new Method0_0<FragmentBind, String>(FragmentBind.class, "fetchClientDid") {

        @Override
        public String run(FragmentBind instance, Params0 params) {
            return instance.fetchClientDid();
        }
    };

    /**
     * Static method object that unpacks the two parameters and forwards them to obtainFetchDid.
     */
    private static final Method2_0<FragmentBind, Void, String, RuntimeException> obtainFetchDid = new Method2_0<FragmentBind, Void, String, RuntimeException>(FragmentBind.class, "obtainFetchDid") {

        @Override
        public Void run(FragmentBind instance, Params2<String, RuntimeException> p1) {
            instance.obtainFetchDid(p1.p1, p1.p2);
            return null;
        }
    };

    /**
     * Returns the MAC with colons removed, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", or
     * null when NetCore throws NetCoreException; 5000 is the timeout argument.
     */
    private String fetchClientDid() {
        try {
            return NetCore.get().fetchClientInfo(5000).mac.replace(":","");
        } catch (NetCoreException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Writes "ST" plus the MAC into whichever barcode view is visible; string concatenation turns
     * a null result into "STnull".
     */
    private void obtainFetchDid(String result, RuntimeException exception) {
        if (mBarScreenBarView != null && mBarScreenBarView.getVisibility() == View.VISIBLE) {
            String macString = "ST" + result;
            mBarScreenBarView.setEncodeContent(macString);
            L.d("macCode",result);

        };
        // The full-screen barcode also replaces the barcode caption with the build incremental
        // version, overwriting the customer version set in initView.
        if (mFullScreenBarView != null && mFullScreenBarView.getVisibility() == View.VISIBLE) {
            String versionID = "SYSTEM-VERSION: " + Build.VERSION.INCREMENTAL;
            mFullScreenBarView.setEncodeContent("ST" + result);
            L.d("macCode",result);
            SystemProperties.get("ro.build.version.customer");
            L.w("launch","特殊编号" + versionID);
            mTextBarCode.setText(versionID);


        }


    }
    /**
     * Shows the environment name, then picks the mobile QR content or the title according to that
     * name; "usa" and any other name change nothing more.
     */
    private void setEnvText(String result) {
        L.d("launch", "[FragmentBind] setEnvText() getEnvNameEn:  "+ result + " this= " + this);
        envTxt.setText(result);

        // Any name containing "pub" encodes the guide URL from the persist.sys.guideurl property,
        // or the built-in default URL when that property is unset.
        if ("pub".equals(result) || (result != null && result.contains("pub"))) {
            String url = SystemProperties.get("persist.sys.guideurl", "https://mp.weixin.qq.com/s/MssWTdqatevdiGPE7Hh__w");
            mobile_qr.setEncodeContent(url);
        } else if ("wd".equals(result)) {
            // The "wd" environment needs a network lookup, so the URL is resolved on the
            // background loop and applied in updateUiForModileApk.
            App.getBgLoop().postTask(new RarTask(Earl.bind(obtainLookupUrl, this), Earl.bind(updateUiForModileApk, this)));
        }else if("jings".equals(result)) {
            title.setText(R.string.bind_jings_title);
        }else if ("usa".equals(result)){

        }

    }

    /**
     * Static method object that lets the background task call the private obtainLookupUrl.
     */
    private static final Method0_0<FragmentBind, String> obtainLookupUrl = new Method0_0<FragmentBind, String>(FragmentBind.class, "obtainLookupUrl") {

        @Override
        public String run(FragmentBind instance, Params0 params) {
            return instance.obtainLookupUrl();
        }
    };

    /**
     * Returns the base URL of the first "AU" lookup node, or null when there are no nodes or
     * NetCore throws NetCoreException.
     */
    private String obtainLookupUrl () {
        try {
            List<Lookup.Node> baseUrl = NetCore.get().fetchLookup(5000).nodeOf("AU");
                    return baseUrl.isEmpty() ? null : baseUrl.get(0).baseUrl;
        } catch (NetCoreException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static final Method2_0<FragmentBind, Void, String, RuntimeException> updateUiForModileApk = new Method2_0<FragmentBind, Void, String, RuntimeException>(FragmentBind.class, "updateUiForModileApk") {

        @Override
        public Void run(FragmentBind instance, Params2<String, RuntimeException> p1) {
            instance.updateUiForModileApk(p1.p1, p1.p2);
            return null;
        }
    };

    /**
     * A null lookup result falls back to the fixed URL; otherwise the APK path is appended, e.g. a
     * base URL B becomes B + "/apk/moblie.apk".
     */
    private void updateUiForModileApk (String result, RuntimeException exception) {
        String url;
        if (result == null) {
            url = "http://www.vendor.example";
        }else {
            url = result + "/apk/moblie.apk";
        }
        L.d("launch","[BindView] setEnvText: " + url);
        mobile_qr.setEncodeContent(url);
    }

    /**
     * Fills the views from cached screen info, does nothing when none is cached, and skips any
     * field that is not yet valid.
     */
    private void updateScreenInfoUi() {
        ScreenInfo info = mScreenHelper.getScreenInfo();
        if(info == null) {
            return;
        }
        // A screenId of 0 or less counts as not assigned, so the existing text (such as the
        // placeholder) stays.
        if(info.screenId > 0){
            mScreenId_text.setText(String.valueOf(info.screenId));
            tx_Screenid.setText(getResources().getString(R.string.screen_sequence_code)+info.screenId);
        }

        L.d("launch", "[FragmentBind] updateUi screen key: "+ info.screenKey);
        // The QR is shown and the tip hidden only when a key exists; an empty key leaves the
        // current visibility.
        if(!TextUtils.isEmpty(info.screenKey)) {
            mBind_qr_tip_text.setVisibility(View.INVISIBLE);
            mEarlQRView_ImageView.setVisibility(View.VISIBLE);
            mEarlQRView_ImageView.setEncodeContent(info.screenKey);
        }
        doVerifyCode();
        setScreenDisplayValue(info.screenOrientation);
    }

    /**
     * Restores the last verification code from shared preferences so it is shown before a new
     * callback arrives; an empty stored value leaves the text unchanged.
     */
    private void doVerifyCode() {
        verifycode = SharedPreferencesUtils.getInstance().getString("verifyCode");
        L.d("launch","[FragmentBind] updateUi doVerifyCode :" + verifycode);
        if(!TextUtils.isEmpty(verifycode)){
            setVerifyCode_text(verifycode);
        }
    }

    /**
     * Static method object that lets the background task call the private getSysEnv.
     */
    private static final Method0_0<FragmentBind, String> getSysEnv = new Method0_0<FragmentBind, String>(FragmentBind.class, "getSysEnv") {

        @Override
        public String run(FragmentBind instance, Params0 params) {
            return instance.getSysEnv();
        }
    };

    private static final Method2_0<FragmentBind, Void, String, RuntimeException> obtainSysEnv = new Method2_0<FragmentBind, Void, String, RuntimeException>(FragmentBind.class, "obtainSysEnv") {

        @Override
        public Void run(FragmentBind instance, Params2<String, RuntimeException> p1) {
            instance.obtainSysEnv(p1.p1, p1.p2);

            return null;
        }
    };

    /**
     * Returns the English name of the first environment in the list, or null on NetCoreException;
     * 3000 is the timeout argument.
     */
    private String getSysEnv() {
        try {
            return NetCore.get().fetchEnvInfo(3000).envList.get(0).nameEn;
        } catch (NetCoreException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null or empty environment names are ignored, so the environment text and the QR keep their
     * previous state.
     */
    private void obtainSysEnv(String result, RuntimeException exception) {
        if(!TextUtils.isEmpty(result)){
            setEnvText(result);
        }
    }

    /**
     * Maps orientation codes to labels: 1 horizontal, 2 vertical, 3 reverse horizontal, 4 reverse
     * vertical; any other value leaves the label unchanged.
     */
    private void setScreenDisplayValue(int screenOrientation) {
        if(mScreenOrientation_text == null){
            return;
        }

        if(screenOrientation == 1){
            mScreenOrientation_text.setText(R.string.bind_orientationH);
        }else if(screenOrientation == 3){
            mScreenOrientation_text.setText(R.string.bind_orientationRH);
        }else if(screenOrientation == 2){
            mScreenOrientation_text.setText(R.string.bind_orientationV);
        }else if(screenOrientation == 4){
            mScreenOrientation_text.setText(R.string.bind_orientationRV);
        }
    }

    /**
     * Writes the same code to both layouts' views, prefixing the label string for the second one.
     */
    private void setVerifyCode_text(String code) {
        L.d("launch", "[FragmentBind] setVerifyCode_text:" + code);
        mVerifyCode_text.setText(code);
        tx_Sverifycode.setText(getResources().getString(R.string.verificationcode)+code);
    }

    /**
     * Offline, it shows the disconnect tip, hides the QR and shows the network-exception text;
     * online, it sets placeholder texts and then lets updateScreenInfoUi replace them with cached
     * data.
     */
    private void setNetConnectInfo(boolean isActiveNetwork) {
        if(!isActiveNetwork){
            mBind_qr_tip_text.setVisibility(View.VISIBLE);
            mBind_qr_tip_text.setText(R.string.bind_disConnect_tip);
            mEarlQRView_ImageView.setVisibility(View.INVISIBLE);
            setVerifyCode_text(getResources().getString(R.string.net_exception_check));
            // While offline, cached info still shows the id (when positive) and orientation, and
            // with no cache these fields are cleared.
            ScreenInfo info = mScreenHelper.getScreenInfo();
            if(info == null){
                mScreenId_text.setText("");
                tx_Screenid.setText("");
                mScreenOrientation_text.setText("");

            }else{
                if(info.screenId > 0){
                    mScreenId_text.setText(String.valueOf(info.screenId));
                }
                setScreenDisplayValue(info.screenOrientation);
            }

        }else{
            mBind_qr_tip_text.setVisibility(View.INVISIBLE);
            mBind_qr_tip_text.setText(R.string.getbind_QR_tip);
            mEarlQRView_ImageView.setVisibility(View.VISIBLE);
            mScreenId_text.setText(R.string.bind_obtain);
            tx_Screenid.setText(getResources().getString(R.string.screen_sequence_code)+getResources().getString(R.string.bind_obtain));
            mScreenOrientation_text.setText(R.string.bind_obtain);
            setVerifyCode_text(getResources().getString(R.string.bind_obtain));
            // Runs after the placeholders so valid cached values overwrite them, while missing
            // values keep the placeholder.
            updateScreenInfoUi();
        }
    }

    /**
     * A null code is dropped here, before any message is posted; a valid code is passed to the
     * handler in a Bundle under "verifycode".
     */
    @Override
    public void onVerifyCodeChange(String verifyCode) {
        if(verifyCode == null){
            return;
        }
        L.i("launch", "[FragmentBind] onScreenVerifyCodeChange  verifyCode: " + verifyCode);
        android.os.Message msg = handler.obtainMessage();
        msg.what = VERIFY_CODE_BACK;
        Bundle data = new Bundle();
        data.putString("verifycode", verifyCode);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Posts the error text even when it is null; the handler then drops it.
     */
    @Override
    public void onGetVerifyCodeException(String exp) {
        android.os.Message msg = handler.obtainMessage();
        msg.what = VERIFY_CODE_ERROR;
        Bundle data = new Bundle();
        data.putString("verifycode_exp", exp);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Calls toString on info, so info must be non-null; a bound screen goes straight to the
     * listener on the calling thread, while any other state is posted to the handler to refresh
     * the views.
     */
    @Override
    public void onScreenInfoChange(ScreenInfo info) {
        L.i("launch", "[FragmentBind] onScreenInfoChange  info: " + info.toString());
        if(info.bindState == 1){
            if(mBindListener != null)
                mBindListener.onBindSuccess();
        }else{
            android.os.Message msg = handler.obtainMessage();
            msg.what = SCREEN_INFO_CHANGE;
            msg.obj = info;
            handler.sendMessage(msg);
        }
    }

    /**
     * Callback for a completed binding; it is package-private, so only code in the same package
     * can implement it.
     */
    interface FragmentBindListener{
        public void onBindSuccess();
    }
    /**
     * Remaining countdown ticks, one per second; it starts at 300 (05:00) and stopCountTime resets
     * it.
     */
    private int time = 300;
    /**
     * Becomes true after the first refresh starts the spinner, so later refreshes do not restart
     * the animation.
     */
    private boolean isAnimationStop = false;
    /**
     * Loads the spinner animation, registers this fragment as the UpdateUtils callback and starts
     * the check; results arrive through forceUpdateImpl or optionalUpdateImpl.
     */
    private void initUpdate() {
        L.d(updateLogTag,"init update");
        mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.turn_around);
        mUpdateUtils = UpdateUtils.getInstance();
        mUpdateUtils.setUpdateImpl(this);
        mUpdateUtils.checkPkgUpdate();
    }
    /**
     * Binds the shared panel fields to the forced-update panel views before refreshing, so
     * refreshUpdateUi and the countdown work on that panel.
     */
    @Override
    public void forceUpdateImpl(UpgradeInfo info) {
        L.i(updateLogTag,"forceUpdateImpl realize");
        forceUpdate = (FrameLayout) v(R.id.force_update);
        outIcon = (ImageView) v(R.id.out_icon);
        downloadProgress = (TextView) v(R.id.download_progress);
        state = (TextView) v(R.id.state);
        refreshUpdateUi(info);
    }

    /**
     * Same as forceUpdateImpl, but binds the optional-update panel views.
     */
    @Override
    public void optionalUpdateImpl(UpgradeInfo info) {
        L.i(updateLogTag,"optionalUpdateImpl realize",info);
        forceUpdate = (FrameLayout) v(R.id.un_force_update);
        outIcon = (ImageView) v(R.id.un_out_icon);
        downloadProgress = (TextView) v(R.id.un_download_progress);
        state = (TextView) v(R.id.un_state);
        refreshUpdateUi(info);
    }

    /**
     * Shows the panel and starts the spinner once, cancels any running countdown, then renders the
     * state; any state not listed below restarts the countdown.
     */
    private void refreshUpdateUi(UpgradeInfo info) {
        if(forceUpdate.getVisibility() == View.GONE || forceUpdate.getVisibility() == View.INVISIBLE){
            forceUpdate.setVisibility(View.VISIBLE);
        }
        if(!isAnimationStop){
            outIcon.startAnimation(mAnimation);
            isAnimationStop = isAnimationStop ? false : true;
        }

        stopCountTime();
        switch (info.state){
            // downloaded
            case UpgradeInfo.STATE_DOWNLOADED:
                downloadProgress.setText(getString(R.string.download_value_100));
                if(judgeInfoDistinct(state,R.string.force_downloaded) || judgeInfoDistinct(state,R.string.optinonal_downlaoded))
                    state.setText(info.forceUpdate?getString(R.string.force_downloaded):getString(R.string.optinonal_downlaoded));
                break;
            // downloading, extra carries the progress after "-"
            case UpgradeInfo.STATE_DOWNLOADING:
                // Requires extra to contain "-" and uses the text after the first one, e.g. "p -
                // 45%" shows "45%".
                String[] array = info.extra.split("-");
                downloadProgress.setText(array[1].trim());
                if(judgeInfoDistinct(state,R.string.force_downloading) || judgeInfoDistinct(state,R.string.optional_downloading))
                state.setText(info.forceUpdate?getString(R.string.force_downloading):getString(R.string.optional_downloading));
                break;
            // installing
            case UpgradeInfo.STATE_INSTALLING:
                downloadProgress.setText(getString(R.string.download_value_100));
                if(judgeInfoDistinct(state,R.string.force_installing) || judgeInfoDistinct(state,R.string.optional_installing))
                    state.setText(info.forceUpdate?getString(R.string.force_installing):getString(R.string.optional_installing));
                break;
            // update finished
            case UpgradeInfo.STATE_INSTALL_SUCCEED:
                downloadProgress.setText(getString(R.string.download_value_100));
                outIcon.clearAnimation();
                state.setText(getString( R.string.update_success));
                // Hides the panel 3000 ms after success, on the UI thread, and cancels the Timer so
                // its thread ends.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        forceUpdate.post(new Runnable() {
                            @Override
                            public void run() {
                                forceUpdate.setVisibility(View.GONE);
                            }
                        });
                        timer.cancel();
                    }
                }, 3000);
                break;
            // Covers the pending and failed states that updateFailedInfoCountTime renders, along
            // with any other unlisted state.
            default:
                startCountTime(info);
        }
    }

    /**
     * Forced updates insert the remaining time into the message; optional updates show fixed text.
     * States not listed leave the text unchanged.
     */
    private void updateFailedInfoCountTime(UpgradeInfo info,String timeString) {
        switch (info.state){
            // download pending
            case UpgradeInfo.STATE_DOWNLOAD_PENDING:
                state.setText(info.forceUpdate?String.format(getString(R.string.force_download_pending),timeString):getString(R.string.optional_download_pending));
                break;
            // download failed
            case UpgradeInfo.STATE_DOWNLOAD_FAILED:
                // The extra is checked for both markers in turn, so if it contains both the
                // no-space message wins, and if it contains neither the text stays as it was.
                if(info.extra.contains("network/")){
                    state.setText(info.forceUpdate? String.format(getString(R.string.force_download_net_failed),timeString):getString(R.string.optional_download_failed));
                }
                if(info.extra.contains("no-space/")){
                    state.setText(info.forceUpdate? String.format(getString(R.string.force_download_space_failed),timeString):getString(R.string.optional_download_failed));
                }
                break;
            // install pending
            case UpgradeInfo.STATE_INSTALL_PENDING:
                state.setText(info.forceUpdate?String.format(getString(R.string.force_install_pending),timeString):getString(R.string.optional_install_pending));
                break;
            // install failed
            case UpgradeInfo.STATE_INSTALL_FAILED:
                state.setText(info.forceUpdate?String.format(getString(R.string.force_install_failed),timeString):getString(R.string.options_install_failed));
                break;
        }
    }

    /**
     * Returns true when the view's text differs from the given string resource, and also for any
     * view that is not a TextView.
     */
    private boolean judgeInfoDistinct(View view,int stringId){
        if(view instanceof TextView){
            return !((TextView) view).getText().toString().equals(getString(stringId));
        }
        return true;
    }

    /**
     * Formats a millisecond value as zero-padded mm:ss; e.g. 299000 gives minutes 4 and seconds
     * 299000 % 60000 / 1000 = 59, so "04:59".
     */
    private String timeConversion(int time){
        if(time == 0){
            return "00:00";
        }else{
            // Minutes are not capped, so values of 100 minutes or more give three digits without
            // padding.
            String minutes = String.valueOf(time / 1000 /60 );
            if(minutes.length() == 1){
                minutes = "0" + minutes;
            }
            String second = String.valueOf(time % (60 *1000) / 1000);
            if(second.length() == 1){
                second = "0" + second;
            }
            return String.format("%s:%s",minutes,second);
        }
    }


    /**
     * Creates a new single-thread executor whose task posts a tick to the UI thread every 1000 ms,
     * starting immediately; the caller stops any previous executor first.
     */
    private synchronized void startCountTime(final UpgradeInfo info){
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The count changes on the UI thread, so ticks and resets in stopCountTime
                        // do not interleave.
                        time --;
                        // When the count reaches 0 the panel is hidden, the package listener
                        // removed and the executor stopped, so the tick starting at 300 ends after
                        // about 300 seconds.
                        if(time <= 0){
                            mUpdateUtils.removePkgListener();
                            forceUpdate.setVisibility(View.GONE);
                            stopCountTime();
                        }
                        updateFailedInfoCountTime(info,timeConversion(time * 1000));
                    }
                });
            }
        },0,1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Interrupts the running ticks, drops the executor so a later start creates a new one, and
     * restores the count to 300; nothing is reset when no executor exists.
     */
    private void stopCountTime(){
        if(mExecutor != null){
            mExecutor.shutdownNow();
            mExecutor = null;
            time = 300;
        }
    }
}
