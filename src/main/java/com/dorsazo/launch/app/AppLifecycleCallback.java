/*
 * Application lifecycle callbacks that log the start, resume, pause and stop of every activity,
 * but act only on activities whose local class name contains LaunchActivity. When such an activity
 * resumes, it is recorded as the top component in ActivitesManager, KeepLaunchNormal's flag is set
 * through setFlagLaunchForGround(true) and forResumeLaunchOn is called. Pause, stop and destroy
 * clear that flag.
 */
package com.dorsazo.launch.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import ashy.earl.common.util.L;

public class AppLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppLifecycleCallback";
    private static final String LAUNCH_AC = "LaunchActivity";

    @Override
    public void onActivityCreated(Activity pActivity, Bundle pBundle) {

    }

    @Override
    public void onActivityStarted(Activity pActivity) {
        L.i("launch", "~ %s onActivityStarted  activity =%s ", TAG, pActivity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity pActivity) {
        L.i("launch", "~ %s onActivityResumed  activity =%s ", TAG, pActivity.getLocalClassName());
        // Matching is by substring, so any local class name containing LaunchActivity counts. The
        // flag is set before forResumeLaunchOn is called.
        if (pActivity.getLocalClassName().contains(LAUNCH_AC)) {
            ActivitesManager.get().setLaunchActivityResume();
            KeepLaunchNormal.get().setFlagLaunchForGround(true);
            KeepLaunchNormal.get().forResumeLaunchOn();
        }
    }

    @Override
    public void onActivityPaused(Activity pActivity) {
        L.i("launch", "~ %s onActivityPaused  activity =%s ", TAG, pActivity.getLocalClassName());
        if (pActivity.getLocalClassName().contains(LAUNCH_AC)) {
            KeepLaunchNormal.get().setFlagLaunchForGround(false);
        }
    }

    @Override
    public void onActivityStopped(Activity pActivity) {
        L.i("launch", "~ %s onActivityStopped  activity =%s ", TAG, pActivity.getLocalClassName());
        if (pActivity.getLocalClassName().contains(LAUNCH_AC)) {
            KeepLaunchNormal.get().setFlagLaunchForGround(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity pActivity, Bundle pBundle) {

    }

    @Override
    public void onActivityDestroyed(Activity pActivity) {
        if (pActivity.getLocalClassName().contains(LAUNCH_AC)) {
            KeepLaunchNormal.get().setFlagLaunchForGround(false);
        }
    }

}
