/*
 * Fragment base that keeps its root view so subclasses can look up child views with v.
 */
package com.dorsazo.stepbysteplibrary.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public class FragmentBase extends Fragment {

    private View mRoot;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRoot = view;
    }

    /**
     * Only valid after onViewCreated; before that, mRoot is null.
     */
    protected <V extends View> V v(int resId) {
        return mRoot.findViewById(resId);
    }
}
