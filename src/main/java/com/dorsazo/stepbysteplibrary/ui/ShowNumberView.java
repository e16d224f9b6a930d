/*
 * Shows a number in a full-screen overlay window added straight to WindowManager. createFloatView
 * inflates shownum_layout and finds its text view. setNumberText posts the value to a handler that
 * writes it there, so it must follow createFloatView. closeFloatView removes the window and clears
 * the state so the overlay can be created again.
 */
package com.dorsazo.stepbysteplibrary.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorsazo.stepbysteplibrary.R;

public class ShowNumberView extends FrameLayout {
    private static String TAG = "lk";

    private final Context context;
    private TextView number_text;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private View view;

    public ShowNumberView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * wmParams acts as the created flag: repeat calls do nothing until closeFloatView clears it.
     */
    public void createFloatView() {
        if (wmParams != null)
            return;

        Log.d(TAG, "[ShowNumberView] createFloatView");
        // 获得LayoutParams对象
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 设置window type
        wmParams.type = 2002;
        // 不获取焦点，不拦截窗口外的触摸
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // 设定对齐方式
        wmParams.gravity = Gravity.CENTER;
        // 设置窗口初始化大小
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        LayoutInflater inflater = LayoutInflater.from(context);
        // 获取浮动窗口视图所在布局
        if (view == null) {
            // Inflated without a parent; the window's layout comes from wmParams when added.
            view = inflater.inflate(R.layout.shownum_layout, null);
            mWindowManager.addView(view, wmParams); // 加此view显示到屏幕上
        }
        initView();
    }

    private void initView() {
        number_text = findView(R.id.number_text);
    }

    protected <V extends View> V findView(int id) {
        return view.findViewById(id);
    }

    /**
     * Passes the number through a message instead of setting the text directly, so the update runs
     * on the handler's thread.
     */
    public void setNumberText(int num) {
        Log.d(TAG, "[ShowNumberView]setNumberText  num:" + num);

        Message m = new Message();
        m.what = 1;
        m.arg1 = num;
        handler.sendMessage(m);
    }

    /**
     * Built with the constructing thread's looper; only message code 1 is handled, writing arg1 as
     * decimal text.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: {
                    number_text.setText("" + msg.arg1);
                }
                break;
            }
        }
    };

    /**
     * Calling it again does nothing because view, mWindowManager and wmParams are already null.
     */
    public void closeFloatView() {
        Log.d(TAG, "[ShowNumberView]closeFloatView");
        if (view != null && mWindowManager != null) {
            mWindowManager.removeView(view);
            view = null;
            mWindowManager = null;
        }
        if (wmParams != null)
            wmParams = null;
    }
}
