/*
 * Shows a number in a floating view for a limited time. onCreate builds one ShowNumberView and
 * schedules stopSelf five seconds later. Each onStartCommand reads the "number" extra and pushes
 * it into that view, and onDestroy closes the view. Android runs onCreate before the first
 * onStartCommand, so the view already exists when the first number arrives.
 */
package com.dorsazo.stepbysteplibrary.activity;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dorsazo.stepbysteplibrary.ui.ShowNumberView;

public class ShowNumberService extends Service{


    private static final String TAG = "lk";

    private boolean showNumberIsCreate = false;//标记数字布局是否已创建，避免重复创建

    private ShowNumberView mShowNumberView;

    private int number = 0;

    public ShowNumberService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onBind stores the number but returns null, so binding gives no interface and the view
        // shows the number only on a later onStartCommand.
        number = intent.getIntExtra("number",0);
        Log.d(TAG, "[ShowNumberService]  onBind " + " number"+number);
       return null;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service; the previous number is then
        // kept.
        if (intent != null)
            number = intent.getIntExtra("number",0);
        Log.d(TAG, "[ShowNumberService]  onStartCommand" + " number"+number);

        if(mShowNumberView!=null)
            mShowNumberView.setNumberText(number);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "[ShowNumberService]  onCreate");

        createFloatTopWindow();
    }

    /**
     * 打开显示
     */
    private void createFloatTopWindow() {

        Log.d(TAG, "[ShowNumberService] showNumberView");
        // The five-second stop is posted once per creation, so later onStartCommand calls do not
        // extend the display time.
        if(!showNumberIsCreate){
            mShowNumberView = new ShowNumberView(this);
            mShowNumberView.createFloatView();
            showNumberIsCreate = true;

            //5秒后释放服务
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            },5 * 1000);
        }
    }



    @Override
    public void onDestroy() {
        Log.d(TAG, "[ShowNumberService] onDestroy");
        super.onDestroy();

        // The view is closed here because stopSelf, from the timer, leads to onDestroy.
        if(mShowNumberView!=null)
            mShowNumberView.closeFloatView();

    }
}
