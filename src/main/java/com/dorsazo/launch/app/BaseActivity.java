package com.dorsazo.launch.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the launcher's activities: a FragmentActivity whose TAG is its class name.
 */
public class BaseActivity extends FragmentActivity {
    protected final String TAG = getClass().getSimpleName();
}
