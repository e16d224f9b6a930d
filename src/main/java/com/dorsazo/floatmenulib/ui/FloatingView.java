/*
 * Builds an overlay window at the middle of the screen's right edge, holding a hidden text label
 * and an image button, and adds it through the WindowManager. mShowing ties createFloatView and
 * closeFloatView together, so only one window is added at a time and a window is removed only once
 * it has been added. A tap on the label posts the shutdown to the app's background loop through
 * the static powerOff method object, so the shell call does not run inside the click handler.
 */
package com.dorsazo.floatmenulib.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.util.L;
import ashy.earl.magicshell.clientapi.RuntimeModule;

import com.dorsazo.netcore.R;

/**
 * Floating power-off button shown over every app. A tap on the button shows or hides the
 * power-off label, and a tap on the label powers the device off through the MagicShell runtime.
 */
public class FloatingView {
    private static final String TAG = "FloatingView";
    private final Context mContext;
    private final WindowManager mWindowManager;
    private LinearLayout mFloatView;
    private boolean mShowing;

    public FloatingView(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void createFloatView() {
        // A call made while the window is shown returns early, so a second window is never stacked
        // on the first.
        if (mShowing) return;
        final TextView powerOffText = new TextView(mContext);
        powerOffText.setText(R.string.floatmenu_poweroff);
        powerOffText.setTextColor(0xffffffff);
        powerOffText.setBackgroundResource(R.drawable.shape_poweroff_text_bg);
        // The label starts hidden. GONE, rather than INVISIBLE, means it takes no room, so the
        // window wraps only the button.
        powerOffText.setVisibility(View.GONE);
        powerOffText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getBgLoop().postTask(Earl.bind(powerOff, FloatingView.this));
            }
        });
        // An image keeps the button at its drawable's size inside the wrapping window.
        ImageView button = new ImageView(mContext);
        button.setImageResource(R.drawable.selector_poweroff_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powerOffText.setVisibility(powerOffText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mFloatView = new LinearLayout(mContext);
        mFloatView.setOrientation(LinearLayout.HORIZONTAL);
        mFloatView.setGravity(Gravity.CENTER_VERTICAL);
        mFloatView.setBackgroundResource(R.drawable.shape_poweroff_bg);
        // The label is added before the button, so it opens to the button's left, toward the
        // middle of the screen.
        mFloatView.addView(powerOffText);
        mFloatView.addView(button);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From Android O, apps can no longer use TYPE_PHONE for overlays and must use
        // TYPE_APPLICATION_OVERLAY instead. Both types need the draw-over-other-apps permission.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The window is not focusable, so key events and the keyboard stay with the app
        // underneath, while taps on this window still reach its views.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // The translucent format lets transparent parts of the backgrounds show the apps behind.
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowManager.addView(mFloatView, params);
        mShowing = true;
    }

    /**
     * Safe to call again: a view already removed is not removed twice.
     */
    public void closeFloatView() {
        if (!mShowing) return;
        // mShowing is set only after addView returns, so if the add failed there is nothing to
        // remove here.
        mWindowManager.removeView(mFloatView);
        mShowing = false;
    }

    private void powerOff() {
        // Runs the shutdown command through the MagicShell runtime's helper; its output is only
        // logged.
        String result = RuntimeModule.get().helperSimpleShell("svc power shutdown");
        L.i("launch", "%s~ power off: %s", TAG, result);
    }

    /**
     * A static method object for powerOff. Earl.bind pairs it with one FloatingView, so the
     * background loop can call that instance's private method.
     */
    private static final Method0_0<FloatingView, Void> powerOff = new Method0_0<FloatingView, Void>(FloatingView.class, "powerOff") {
        @Override
        public Void run(FloatingView self, Params0 p) {
            self.powerOff();
            return null;
        }
    };
}
