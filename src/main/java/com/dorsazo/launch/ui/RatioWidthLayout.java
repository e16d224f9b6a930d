package com.dorsazo.launch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A tile whose height is its width divided by the ratio: square for ratio 1, and a tile spanning
 * two cells (ratio 2) keeps the height of a one-cell tile.
 */
public class RatioWidthLayout extends FrameLayout {
    private int mRatio = 1;

    public RatioWidthLayout(Context context) {
        super(context);
    }

    public RatioWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(int ratio) {
        if (mRatio == ratio) {
            return;
        }
        mRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(width / mRatio, View.MeasureSpec.EXACTLY));
    }
}
