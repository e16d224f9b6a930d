/*
 * A ViewPager that takes a gesture from its children once the finger moves farther than twice the
 * system touch slop from the down point, in any direction. Otherwise interception is left to
 * ViewPager's own logic.
 */
package com.dorsazo.launch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

public class EarlViewPager extends ViewPager {
    private float mDownX;
    private float mDownY;
    private int mTouchSlop;

    public EarlViewPager(Context context) {
        super(context);
        init(context);
    }

    public EarlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context c) {
        final ViewConfiguration configuration = ViewConfiguration.get(c);
        mTouchSlop = configuration.getScaledTouchSlop() * 2;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Straight-line distance truncated to int: moving 3 px across and 4 down gives 5,
                // intercepted only if twice the slop is below 5. Returning true makes this pager
                // handle the rest of the gesture.
                int dx = (int) Math.sqrt((x-mDownX)*(x-mDownX) + (y-mDownY)*(y-mDownY));
                if (dx > mTouchSlop) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
