/*
 * A RecyclerView driven by key presses. Left and right d-pad keys move focus between children with
 * FocusFinder, and when no child lies further in that direction, the registered listener is asked
 * to change page by -1 or +1. Touch drags are swallowed so only taps reach the list, and any
 * scroll pulls focus one item along in the scroll direction.
 */
package com.dorsazo.launch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsazo.launch.app.LauncherFragment;

public class MRecyclerView extends RecyclerView {
    public MRecyclerView(Context context) {
        super(context);
    }

    public MRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MRecyclerView(Context context,
                         AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Consuming every move event keeps drags from scrolling the list or reaching children;
        // down and up events still pass through.
        if(event.getAction()==MotionEvent.ACTION_MOVE){
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Only one listener is kept; addPageChangeListener replaces any earlier one.
     */
    private LauncherFragment.PageNeedChangeImpl mListener;

    public void addPageChangeListener(LauncherFragment.PageNeedChangeImpl impl){
        mListener = impl;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View focusView = this.getFocusedChild();
        if (focusView != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    // Key up is consumed as well, so only key down moves focus and the release
                    // never reaches the default handling.
                    if(event.getAction()==KeyEvent.ACTION_UP){
                        return true;
                    }
                    View left = FocusFinder.getInstance().findNextFocus(this, focusView, View.FOCUS_LEFT);
                    if (left != null) {
                        left.requestFocusFromTouch();
                    } else {
                        // No focusable child lies further left inside this list, so the listener
                        // is asked for the previous page instead.
                        if(mListener!=null){
                            mListener.onPageItemChange(-1);
                        }
                    }
                    return true;

                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if(event.getAction()==KeyEvent.ACTION_UP){
                        return true;
                    }
                    View right = FocusFinder.getInstance().findNextFocus(this, focusView, View.FOCUS_RIGHT);
                    if (right != null) {
                        right.requestFocusFromTouch();
                    } else {
                        if(mListener!=null){
                            mListener.onPageItemChange(1);
                        }
                    }
                    return true;
                }
                default: {
                    break;
                }
            }
        }
        // Other keys, and any key pressed while no child has focus, get the default handling.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);

        // After a scroll, focus follows its direction: dx > 0 moves right, dx < 0 moves left,
        // and 0 leaves focus where it is.
        View focusView = this.getFocusedChild();

        if(focusView!=null) {
            if (dx > 0) {
                View right = FocusFinder.getInstance().findNextFocus(this, focusView, View.FOCUS_RIGHT);
                if (right != null) {
                    right.requestFocusFromTouch();
                }
            } else if (dx < 0) {
                View left = FocusFinder.getInstance().findNextFocus(this, focusView, View.FOCUS_LEFT);
                if (left != null) {
                    left.requestFocusFromTouch();
                }
            }
        }
    }
}
