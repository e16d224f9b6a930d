/*
 * Keeps the icon row in step with a ViewPager through two listeners. The page-change listener
 * moves the selection, and the adapter's data observer rebuilds every icon. setViewPager moves
 * both listeners from any previous pager and builds the row at once. mSelectedIndex holds the
 * index last selected.
 */
package com.dorsazo.launch.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of one icon per page of a ViewPager whose adapter is an IconPagerAdapter; the current
 * page's icon is selected. The row is rebuilt when the adapter's pages change.
 */
public class ViewPagerIndicator extends LinearLayout {
    /**
     * Applied to both sides of each icon, in pixels, so neighbouring icons sit 12 px apart.
     */
    private static final int ICON_MARGIN = 6;
    private ViewPager mViewPager;
    private int mSelectedIndex;

    private final ViewPager.SimpleOnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setCurrentItem(position);
        }
    };

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public ViewPagerIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The pager must have its adapter set already.
     */
    public void setViewPager(ViewPager viewPager) {
        // Passing the same pager again does nothing, which prevents the listeners from being
        // registered twice.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
            // Unregisters from the old pager's current adapter. The observer has to come off, or
            // that adapter's changes would keep rebuilding this row.
            mViewPager.getAdapter().unregisterDataSetObserver(mDataObserver);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(mPageListener);
        mViewPager.getAdapter().registerDataSetObserver(mDataObserver);
        notifyDataSetChanged();
    }

    public int getCurrentSelectedIndex() {
        return mSelectedIndex;
    }

    private void notifyDataSetChanged() {
        removeAllViews();
        // The cast throws ClassCastException if the adapter is not an IconPagerAdapter.
        IconPagerAdapter iconAdapter = (IconPagerAdapter) mViewPager.getAdapter();
        int count = iconAdapter.getCount();
        for (int i = 0; i < count; i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(iconAdapter.getIconResId(i));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = ICON_MARGIN;
            params.rightMargin = ICON_MARGIN;
            addView(icon, params);
        }
        // Clamps the pager's page to the new count. With 3 pages and page 5 current, icon 2 is
        // chosen. With no pages the index is 0 and no icon is selected.
        setCurrentItem(Math.min(mViewPager.getCurrentItem(), Math.max(count - 1, 0)));
    }

    private void setCurrentItem(int index) {
        mSelectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            // Sets the selected state on the chosen icon and clears it on every other icon.
            getChildAt(i).setSelected(i == index);
        }
    }
}
