/*
 * Maps each pager page index to an icon resource id, next to the page count.
 */
package com.dorsazo.launch.ui;

public interface IconPagerAdapter {
        int getIconResId(int index);
        int getCount();
}
