package com.dorsazo.launch.app;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener whose methods do nothing, for callers that override only the ones they
 * need.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
