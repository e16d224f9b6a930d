/*
 * Draws a row of dots, four by default, with one highlighted in the start color and the others in
 * the end color. A Handler runnable moves the highlight back and forth once per medium animation
 * time. Animation begins at construction through init and ends with stop(). Detaching drops the
 * pending callback, and attaching reposts it while mRunning is set.
 */
package com.dorsazo.launch.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.dorsazo.launch.R;

public class DotsProgressBar extends View {

    private Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Handler mHandler = new Handler();

    private int mIndex = 0;
    private boolean mRunning;

    private int dotAmount;
    private long animationTime;
    private int startColor, endColor;

    private int mRadius;
    private int margin = 5;
    /**
     * Direction of the highlight: +1 moves right, -1 moves left; the runnable flips it at either
     * end.
     */
    private int step = 1;
    private int widthSize;
    private int heightSize;

    public DotsProgressBar(Context context) {
        super(context);

        init();
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        dotAmount         = 4;
        animationTime     = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        startColor        = getResources().getColor(android.R.color.white);
        endColor          = getResources().getColor(R.color.white50);
        mRadius           = 5;

        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(startColor);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(endColor);
        start();
    }

    public void start() {
        // Starting at -1 makes the first run with step 1 highlight dot 0. If a former run left
        // step at -1, the index goes below zero and the bounce case highlights dot 1.
        mIndex = -1;
        mRunning = true;
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRunning) {
            mHandler.removeCallbacks(mRunnable);
            mHandler.post(mRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mRunnable);
        super.onDetachedFromWindow();
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // With four dots the highlight runs 0,1,2,3,2,1,0,1. Past the last dot it turns to
            // dotAmount-2 going left; below zero it turns to 1 going right. With one dot it stays
            // at 0.
            mIndex += step;

            if (mIndex < 0) {
                mIndex = 1;
                step = 1;
            } else if (mIndex > dotAmount - 1) {
                if (dotAmount - 2 >= 0) {
                    mIndex = dotAmount - 2;
                    step = -1;
                } else {
                    mIndex = 0;
                    step = 1;
                }
            }

            invalidate();
            // Reschedules itself every animationTime ms until stop() or detaching removes it.
            mHandler.postDelayed(mRunnable, animationTime);
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Height ignores the spec and is the dot diameter plus vertical padding; width takes the
        // spec size.
        heightSize = getPaddingTop() + getPaddingBottom() + (mRadius * 2);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float radius = mRadius;
        // cX starts at half the width left over beside the row. With width 100, four dots of
        // radius 5 and margin 5: (100 - 40 - 15) / 2 = 22.5, and each next dot is 15 further.
        float cX = (widthSize - (dotAmount * 2 * radius) - ((dotAmount - 1) * margin)) / 2;
        float cY = heightSize / 2;

        for (int i = 0; i < dotAmount; i++) {
            if (i == mIndex) {
                canvas.drawCircle(cX, cY, radius, mPaintFill);
            } else {
                canvas.drawCircle(cX, cY, radius, mPaint);
            }
            cX += ((radius * 2) + margin);
        }
    }
}
