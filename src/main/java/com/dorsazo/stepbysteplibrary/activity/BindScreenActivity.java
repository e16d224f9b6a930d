/*
 * Full-screen step shown while this device is not yet bound; it hosts FragmentBind and closes once
 * CommonUtils reports a binding or the fragment calls onBindSuccess. It keeps itself in front: on
 * onStop, unless the shell service is connected, it relaunches itself one second later through
 * mHandler, except when a settings package is on top. Holding one of four invisible corner views
 * for ten seconds opens the sign-in screen, and settings keys open Wi-Fi settings.
 * ScreenDataHelper's bind-open flag is set on resume and cleared on pause, stop and destroy.
 */
package com.dorsazo.stepbysteplibrary.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import ashy.earl.common.util.Client;
import ashy.earl.common.util.L;
import ashy.earl.magicshell.clientapi.ActivityManagerModule;
import ashy.earl.magicshell.clientapi.MagicShellClient;
import ashy.earl.magicshell.clientapi.RuntimeModule;
import ashy.earl.magicshell.clientapi.SettingsModule;

import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.base.util.SharedPreferencesUtils;
import com.dorsazo.stepbysteplibrary.R;
import com.dorsazo.stepbysteplibrary.ui.MPresentation;
import com.dorsazo.stepbysteplibrary.utils.CommonUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BindScreenActivity extends FragmentActivity implements FragmentBind.FragmentBindListener {

    private ImageView topLeftCorner;
    private ImageView topRightCorner;
    private ImageView bottomLeftCorner;
    private ImageView bottomRightCorner;

    /**
     * True while the shell service is connected; when it is, onStop skips the delayed
     * self-restart.
     */
    private boolean isConnectShell = false;

    /**
     * Holds the pending 10-second corner-press timer; null means none was started, which lets
     * startCountDown create only one at a time.
     */
    private Disposable countDownDisposable = null;

    private Client.ServiceListener shellListener = null;

    private MPresentation presentation = null;

    private String TAG = "BindScreenActivity";

    private static final int START_APP = 3;

    /**
     * Created on the main thread, so START_APP messages sent from the RxJava timer thread run
     * restartApplication on the UI thread.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){
                case START_APP:
                    restartApplication();
                    break;
            }

        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "[BindScreenActivity]  onCreate");

        // Written before the bind check so the device_provisioned setting is stored even when the
        // activity closes at once.
        SettingsModule.get().put(3,"device_provisioned","1");

        // Already bound: there is nothing to show, and returning skips the layout and listener
        // setup.
        if(CommonUtils.judgeIsBind()){
            finish();
            return;
        }

        // The layout must be set first, because the corner views are added on top of it and
        // showBindFragment needs its fragment_bind_fragment container.
        setContentView(R.layout.content_main);

        initFourCorner();

        showBindFragment();

        // Registered only when the shell is not yet connected; the listener keeps isConnectShell
        // in step with later state changes.
        Client.ServiceListener listener = null;

        // 3: shell service connected
        if (MagicShellClient.get().getState() == Client.STATE_CONNECTED){
            Log.d(TAG, "[BindScreenActivity]  getState STATE_CONNECTED");
            isConnectShell = true;
            // Density is adjusted only on this already-connected path; a later connection reported
            // through the listener does not trigger it.
            setScreenDensity();

        }else {
            listener = new Client.ServiceListener() {
                @Override
                public void onStateChanged(int state) {
                    if (state == Client.STATE_CONNECTED) {
                        isConnectShell = true;
                        L.d(TAG, "[BindScreenActivity]  onStateChanged STATE_CONNECTED");
                    } else {
                        isConnectShell = false;
                        L.d(TAG, "[BindScreenActivity]  onStateChanged STATE_DISCONNECTED");
                    }
                }
            };
            MagicShellClient.get().addServiceListener(listener);
            shellListener = listener;
        }


        // With the persist.sys.bothscreen property set, an MPresentation is shown on the first
        // presentation display, if one is attached.
        if (SystemProperties.getBoolean("persist.sys.bothscreen",false)){
            //查询双屏
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            Display[] presentationDisplays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

            L.d(TAG,"[BindScreenActivity]  presentationDisplays size= "+presentationDisplays.length);
            if (presentationDisplays.length > 0) {
                // Use the first presentation display, the one the system recommends.
                Display preferredPresentationDisplay = presentationDisplays[0];
                //显示小屏信息

                L.d(TAG,"[BindScreenActivity]  presentationDisplays  have more window = "+ preferredPresentationDisplay.toString());
                MPresentation mPresentation = new MPresentation(this, preferredPresentationDisplay);
                mPresentation.show();
                presentation = mPresentation;
            }
        }
    }

    /**
     * Runs the shell command "wm density 213" when the screen's long side is strictly between 1000
     * and 2000 pixels and its dpi is above 240. Example: 1920x1080 at 320 dpi gives a long side of
     * 1920 and passes, while 3840x2160, or 1280x720 at 240 dpi, is left alone. Does nothing if
     * RuntimeModule.get() returns null.
     */
    private void setScreenDensity() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Taking the larger dimension makes the check independent of orientation.
        int screenWidth = width > height ? width : height;
        float density = displayMetrics.densityDpi;
        L.d(TAG,"[BindScreenActivity]  width:" + width + "   height:" + height+"   density:" + density);
        // lower the density of high-dpi screens whose long side is between 1000 and 2000 pixels
        if (screenWidth > 1000 && screenWidth < 2000){
            if (density > 240){
                RuntimeModule runtimeModule = RuntimeModule.get();
                if (runtimeModule != null){
                    Log.d(TAG, "[BindScreenActivity]  wm density 213");
                    runtimeModule.helperSimpleShell("wm density 213");
                }
            }
        }
    }

    /**
     * Adds four WRAP_CONTENT image views with a transparent background, one per screen corner, on
     * top of the layout; they serve only as touch targets for the hidden sign-in gesture.
     */
    private void initFourCorner(){
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        topLeftCorner = new ImageView(this);
        topLeftCorner.setBackgroundResource(R.drawable.transparent);
        layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        addContentView(topLeftCorner, layoutParams);

        topRightCorner = new ImageView(this);
        topRightCorner.setBackgroundResource(R.drawable.transparent);
        layoutParams.gravity = Gravity.TOP|Gravity.RIGHT;
        addContentView(topRightCorner, layoutParams);

        bottomLeftCorner = new ImageView(this);
        bottomLeftCorner.setBackgroundResource(R.drawable.transparent);
        layoutParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
        addContentView(bottomLeftCorner, layoutParams);

        bottomRightCorner = new ImageView(this);
        bottomRightCorner.setBackgroundResource(R.drawable.transparent);
        layoutParams.gravity =  Gravity.BOTTOM|Gravity.RIGHT;
        addContentView(bottomRightCorner, layoutParams);

        setImageViewTouchListener(topLeftCorner);
        setImageViewTouchListener(topRightCorner);
        setImageViewTouchListener(bottomLeftCorner);
        setImageViewTouchListener(bottomRightCorner);

    }

    private void setImageViewTouchListener(ImageView iv){
        iv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press starts the 10-second timer and a release cancels it, so sign-in opens
                // only if no release cancels the timer first.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN :
                        startCountDown();
                        break;
                    case MotionEvent.ACTION_UP :
                        cancleCountDown();
                        break;
                }
                // Returns true so this view keeps receiving the release that cancels the timer.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "[BindScreenActivity]  onResume");
        // Marks the bind screen as open for code reading ScreenDataHelper; onPause, onStop and
        // onDestroy reset it.
        ScreenDataHelper.get().setBindOpenState(true);
        // Checked again here because a binding may have completed while another screen was in
        // front.
        if (CommonUtils.judgeIsBind()) {
            finish();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "[BindScreenActivity]  onStop");
        ScreenDataHelper.get().setBindOpenState(false);
        // With the shell connected, the activity may leave the foreground without being
        // relaunched.
        if (isConnectShell){
            return;
        }

        // Waits one second, then posts START_APP; the handler moves the work from the timer thread
        // to the main thread.
        Observable.timer(1, TimeUnit.SECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (mHandler != null) {
                            Message message = mHandler.obtainMessage();
                            message.what = START_APP;
                            mHandler.sendMessage(message);
                        }
                    }
                });
    }

    /**
     * Relaunches this activity with its own intent while the device is still unbound, unless the
     * foreground package is com.dorsazo.settings, com.dorsazo.autodebug or com.android.settings,
     * so those screens are not interrupted. A null top package matches none of them and triggers
     * the restart.
     */
    private void restartApplication(){
        Log.d(TAG, "[BindScreenActivity]  restartApplication step 1");
        if (!CommonUtils.judgeIsBind()) {
            Log.d(TAG, "[BindScreenActivity]  restartApplication step 2");

            String activity = getTopAppName();
            if (TextUtils.equals(activity, "com.dorsazo.settings")
                    || TextUtils.equals(activity, "com.dorsazo.autodebug")
                    || TextUtils.equals(activity,"com.android.settings")){
                return;
            }
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * From API 23 the foreground package comes from the shell's running-tasks query. On older
     * versions the name of the first running process is returned, or null when the list is null or
     * empty.
     */
    public String getTopAppName() {
        if (Build.VERSION.SDK_INT >= 23){
            return getTopApp();
        }
        ActivityManager activtyMgr = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcs = activtyMgr.getRunningAppProcesses();
        if (appProcs == null || appProcs.isEmpty()) {
            return null;
        }
        return appProcs.get(0).processName;
    }

    /**
     * Asks ActivityManagerModule for one running task and returns its top activity's package, or
     * null when no task or a null entry comes back.
     */
    private String getTopApp() {
        List<ActivityManager.RunningTaskInfo> forGroundActivityList = ActivityManagerModule.get().getRunningTasks(1);
        if ((forGroundActivityList == null) || (forGroundActivityList.isEmpty())) {
            return null;
        }
        ActivityManager.RunningTaskInfo forGroundActivity = forGroundActivityList.get(0);
        if (forGroundActivity == null) {
            return null;
        }

        return forGroundActivity.topActivity.getPackageName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.d(TAG,"[BindScreenActivity] onPause");
        ScreenDataHelper.get().setBindOpenState(false);
    }

    /**
     * Back is swallowed by returning true, so the user cannot leave this screen. Settings keys
     * start the Wi-Fi screen of com.dorsazo.settings and then still go through normal dispatch.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            L.d(TAG, "dispatchKeyEvent  event code= [" + keyCode + "]");
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
                // vendor-specific Wi-Fi / settings keys
                case 2005:
                case 2006:
                case KeyEvent.KEYCODE_SETTINGS:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        CommonUtils.startSettingsActivity("com.dorsazo.settings","com.dorsazo.settings.wifi.WifiMainActivity",this);
                    }
                    break;
                default:
                    break;
            }
        return super.dispatchKeyEvent(event);
    }

    private void showBindFragment(){

        Log.d(TAG, "[BindScreenActivity] showBindFragment");
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        FragmentBind fragmentBind = FragmentBind.newInstance(this);
        transaction.replace(R.id.fragment_bind_fragment,fragmentBind,"bind");
        // commitAllowingStateLoss lets the replace go through even if the activity's state has
        // already been saved, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "[BindScreenActivity] onDestroy");
        ScreenDataHelper.get().setBindOpenState(false);
        cancleCountDown();
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
        if (shellListener != null) {
            MagicShellClient.get().removeServiceListener(shellListener);
            shellListener = null;
        }

    }

    /**
     * After 10 seconds without cancleCountDown, opens the SigninActivity of com.dorsazo.settings;
     * a second press while the field is set starts no new timer.
     */
    private void startCountDown(){
        Log.d(TAG, "[BindScreenActivity] startCountDown");
        if (countDownDisposable == null) {
            countDownDisposable = Observable.timer(10, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            CommonUtils.startSettingsActivity("com.dorsazo.settings","com.dorsazo.settings.SigninActivity",BindScreenActivity.this);
                        }
                    });
        }
    }

    private void cancleCountDown(){
        Log.d(TAG, "[BindScreenActivity] cancleCountDown");
        // Clearing the field lets the next press start a new timer.
        if (countDownDisposable != null) {
            countDownDisposable.dispose();
            countDownDisposable = null;
        }
    }

    /**
     * Called by FragmentBind once binding succeeds. The isFinishing check keeps a repeated call
     * from finishing twice, and the stored expired_tm and verifyCode strings are removed.
     */
    @Override
    public void onBindSuccess() {
        Log.d(TAG, "[BindScreenActivity] bindSuccess");
        if (!isFinishing()) {
            finish();
            SharedPreferencesUtils.getInstance().removeString("expired_tm");
            SharedPreferencesUtils.getInstance().removeString("verifyCode");
        }
    }
}
