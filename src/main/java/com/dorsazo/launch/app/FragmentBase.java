/*
 * Base fragment that keeps its root view once created and hands subclasses their host activity.
 */
package com.dorsazo.launch.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public class FragmentBase extends Fragment {
    private View mRoot;

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        mRoot = root;
    }

    /**
     * Casts to LaunchActivity, so hosting by another activity throws; the result is null while
     * detached.
     */
    protected LaunchActivity activity() {
        return (LaunchActivity) getActivity();
    }
}
