/*
 * Gives an image button a pressed look when its drawable can't show one itself. On touch down the
 * background, or the image drawable when there is no background, drops to alpha 0x7f, about half
 * of 255. It returns to 255 on up or cancel. Stateful drawables are left alone, and every event
 * still goes on to ImageButton.
 */
package com.dorsazo.launch.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class EarlImageButton extends ImageButton {
    final static private int PRESSED_ALPHA = 0x7f;

    public EarlImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable bg = getBackground();
        if (bg == null) {
            bg = getDrawable();
        }
        if (bg != null && !bg.isStateful()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    bg.setAlpha(PRESSED_ALPHA);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    bg.setAlpha(255);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
