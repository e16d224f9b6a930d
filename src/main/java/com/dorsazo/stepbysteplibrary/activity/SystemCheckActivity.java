/*
 * Shows a non-cancellable "checking system information" spinner, then after five seconds opens a
 * start screen and closes itself. The start screen is the HDMI source activity of another app when
 * the saved input source is an HDMI one, and MainActivity otherwise. onResume rebuilds the dialog
 * and the delayed task on each resume. A persisted flag decides whether the activity finishes
 * straight away.
 */
package com.dorsazo.stepbysteplibrary.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.dorsazo.base.util.SharedPreferencesUtils;
import com.dorsazo.stepbysteplibrary.R;

/**
 * 描述：系统检测Ac
 */
public class SystemCheckActivity extends Activity {
    
    private ProgressDialog mDialog = null;

    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_check_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //初始化系统检测弹框提醒
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.setMessage("正在检测系统信息...");
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.show();

        // Pending tasks from an earlier resume are cleared so only one five-second timer is live.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startWelcomePage();
                SystemCheckActivity.this.finish();
            }
        },5000);
        // The timer is posted before this check, so it is scheduled on every resume. The flag only
        // decides whether the activity finishes now, and it is set to 1 on the first pass.
        if(SharedPreferencesUtils.getInstance().getInt("stepbystep_systemcheck") == 1){
            finish();
            return;
        }
        SharedPreferencesUtils.getInstance().putInt("stepbystep_systemcheck",1);

    }


    /**
     * 开机判断是否需要直接启动内置源
     */
    private void startWelcomePage(){
        // The input source comes from the system settings key "setting_input_source" and may be
        // null.
        String inputSource = Settings.System.getString(getContentResolver(), "setting_input_source");
        if(inputSource!=null &&( inputSource.equals("hdmi1") || inputSource.equals("hdmi2") ||
                inputSource.equals("hdmi3") || inputSource.equals("hdmiauto"))){
            Log.d("SDX","The hdmi is enabled by default");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    "com.dorsazo.showtoptools",
                    "com.dorsazo.showtoptools.source.TvSourceActivity"));
            // The name maps to HDMI_INDEX: "hdmi2" gives 2, "hdmiauto" gives 0.
            if(inputSource.equals("hdmi1")){
                intent.putExtra("HDMI_INDEX",1);
            }else if(inputSource.equals("hdmi2")){
                intent.putExtra("HDMI_INDEX",2);
            }else if(inputSource.equals("hdmi3")){
                intent.putExtra("HDMI_INDEX",3);
            }else if(inputSource.equals("hdmiauto")){
                intent.putExtra("HDMI_INDEX",0);
            }
            // NEW_TASK lets the other app's activity start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }else{
            Log.d("SDX","The hdmi is enabled but not in by default");
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            // setFlags replaces any flags on the intent, unlike addFlags in the HDMI branch.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is closed here so it does not outlive the activity window.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog.cancel();
        }
    }




}
