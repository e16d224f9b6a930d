/*
 * Watches activity resumes and, when LaunchActivity is on top, schedules a check 10 seconds later
 * that may ask the registered KeepLaunchImpl to resume the launch task. mFlagNeedKeepToLaunch is a
 * one-shot skip: after setFlagNeedToLaunch, the next LaunchActivity resume or the next check
 * clears it and does nothing else. The same singleton answers screen-test error reports about the
 * launcher package with an isNormal verdict built from mFlagLaunchForGround and the back mode.
 */
package com.dorsazo.launch.app;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.L;
import ashy.earl.opengltest.IPlayErrorUpload;

import com.dorsazo.base.LaunchHelper;
import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.screentest.ScreenTestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class KeepLaunchNormal {

    private final static String TAG = "KeepLaunchNormal";

    /**
     * Set from outside through setFlagLaunchForGround. It lets the delayed check act even when
     * another activity is on top, and makes error reports say isNormal false unless the back mode
     * is back_launch.
     */
    private boolean mFlagLaunchForGround;
    private boolean mFlagNeedKeepToLaunch;

    private ScreenTestClient mScreenTestClient;

    /**
     * The pending delayed check; a newer resume cancels and replaces it.
     */
    private Task mDelayCheckLaunch;

    private KeepLaunchImpl mKeepLaunchListener;

    public interface KeepLaunchImpl {
        void onResumeLaunchTask();
    }

    ActivitesManager.ActivitesImpl mListener = new ActivitesManager.ActivitesImpl() {
        @Override
        public void onActivityStateChange(String packageName, String clsName, int state) {
            // Both resume states trigger the check; other states and add-window events are
            // ignored.
            if (state == ActivitesManager.ACTION_RESUME || state == ActivitesManager.ACTION_RESUME_ON) {
                L.e("launch", "~ %s [onActivityStateChange]   resume in ", TAG);
                forResumeLaunchOn();
            }
        }

        @Override
        public void onActivityStateFromAddWindow(String s, String s1, int i) {

        }

    };

    public void setKeepLaunchImpl(KeepLaunchImpl impl) {
        mKeepLaunchListener = impl;
    }

    public void setFlagLaunchForGround(boolean yes) {
        mFlagLaunchForGround = yes;
    }

    /**
     * Field initializers, including mPlayErrorListener declared below, run before this body, so
     * both listeners are non-null when registered.
     */
    private KeepLaunchNormal() {
        ActivitesManager.get().addActivitesListener(mListener);
        mScreenTestClient = ScreenTestClient.get();
        mScreenTestClient.setUp(App.getAppContext());
        mScreenTestClient.setIPlayErrorUpload(mPlayErrorListener);
    }

    private static volatile KeepLaunchNormal sSelf;

    /**
     * Double-checked locking: the volatile field is read once into a local for the fast path, and
     * the instance is created under the class lock at most once.
     */
    public static KeepLaunchNormal get() {
        KeepLaunchNormal self = sSelf;
        if (self != null) {
            return self;
        }
        synchronized (KeepLaunchNormal.class) {
            if (sSelf == null) {
                sSelf = new KeepLaunchNormal();
            }
            return sSelf;
        }

    }

    private IPlayErrorUpload.Stub mPlayErrorListener =  new IPlayErrorUpload.Stub() {

        // Reports about other packages, or without package_name, are ignored. E.g. with
        // mFlagLaunchForGround true and a back mode other than back_launch, the upload is
        // {packageName: com.dorsazo.launch, isNormal: false}; with the flag false, isNormal is
        // true. Malformed JSON is printed and dropped.
        @Override
        public void uploadError(String json) {
            L.e("launch", "~ %s [IPlayErrorUpload For Screen Ex]   errorInfo = %s ", TAG, json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                String packageName = jsonObject.optString("package_name");
                if ("com.dorsazo.launch".equals(packageName)) {
                    JSONObject updateJson = new JSONObject();
                    updateJson.put("packageName", "com.dorsazo.launch");
                    if (mFlagLaunchForGround && !"back_launch".equals(LaunchHelper.get().getBackMode())) {
                        updateJson.put("isNormal", false);
                    } else {
                        updateJson.put("isNormal", true);
                    }
                    L.e("launch", "~ %s [IPlayErrorUpload For Screen Ex]   update info = %s ", TAG, updateJson);
                    mScreenTestClient.uploadInfo(updateJson.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public void setFlagNeedToLaunch() {
        L.e("launch", "~ %s [setFlagNeedToLaunch] need keep launch ", TAG);
        mFlagNeedKeepToLaunch = true;
    }

    public boolean getFlagNeedToLaunch() {
        return mFlagNeedKeepToLaunch;
    }

    /**
     * A null top component does nothing, and only LaunchActivity on top acts. A set skip flag is
     * consumed with no check scheduled. Otherwise any pending check is cancelled and a new one is
     * posted 10 000 ms later, so resumes within 10 s keep pushing the check back.
     */
    public void forResumeLaunchOn() {
        String activityName = ActivitesManager.get().getCurrentTopComponetName();
        
        L.i("launch", "~ %s [forResumeLaunchOn]   current Top  compoName=%s ", TAG, activityName);
        if (activityName == null) {
            return;
        }
        L.i("launch", "~ %s [forResumeLaunchOn] mFlagNeedKeepToLaunch =%b  setValue false", TAG, mFlagNeedKeepToLaunch);
        if ("com.dorsazo.launch.app.LaunchActivity".equals(activityName)) {
            L.i("launch","~ %s [forResumeLaunchOn] on launch  start delay task mFlagNeedKeepToLaunch =%b", TAG, mFlagNeedKeepToLaunch);
            if (mFlagNeedKeepToLaunch) {
                mFlagNeedKeepToLaunch = false;
                return;
            }

            if (mDelayCheckLaunch != null) {
                mDelayCheckLaunch.cancel();
                mDelayCheckLaunch = null;
            }

            mDelayCheckLaunch = Earl.bind(detailToLaunchEx, this);
            App.getMainLoop().postTaskDelayed(mDelayCheckLaunch, 10 * 1000);
        }
    }

    private static final Method0_0<KeepLaunchNormal, Void> detailToLaunchEx =
            new Method0_0<KeepLaunchNormal, Void>(KeepLaunchNormal.class, "detailToLaunchEx") {
                @Override
                public Void run(KeepLaunchNormal instance, Params0 p) {
                    instance.detailToLaunchEx();
                    return null;
                }
            };

    /**
     * Runs on the main loop 10 s after the last LaunchActivity resume. A skip flag set in the
     * meantime is consumed and ends the check, and a null or unbind bind state does nothing. When
     * bound, it stops if the known top is another activity and the foreground flag is off;
     * otherwise, including a null top, the listener, if set, gets onResumeLaunchTask.
     */
    private void detailToLaunchEx() {
        L.i("launch", "~ %s [detailToLaunchEx]  reload launch dispatch  mFlagNeedKeepToLaunch=%b", TAG, mFlagNeedKeepToLaunch);
        if (mFlagNeedKeepToLaunch) {
            mFlagNeedKeepToLaunch = false;
            return;
        }
        if (ScreenDataHelper.get().getBindState() != null && !"unbind".equals(ScreenDataHelper.get().getBindState())) {
            String activityName = ActivitesManager.get().getCurrentTopComponetName();
            if (activityName != null && !"com.dorsazo.launch.app.LaunchActivity".equals(activityName) && !mFlagLaunchForGround) {
                L.i("launch", "~ %s [detailToLaunchEx]  current  ComponetName   no launch no need handler", TAG);
                return;
            }
            L.i("launch", "~ %s [detailToLaunchEx]   reload launch app ", TAG);
            if (mKeepLaunchListener != null) {
                mKeepLaunchListener.onResumeLaunchTask();
            }
        } else {
            L.i("launch", "~ %s [detailToLaunchEx]   unbind no handler", TAG);
        }
    }

}
