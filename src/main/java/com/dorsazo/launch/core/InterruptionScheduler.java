/*
 * Keeps a last-in-first-out stack of interruption tasks and plays the top one through the
 * scheduling inherited from LaunchScheduler. setInterruptionData filters incoming InteractiveData
 * by screen bind state, out action and package. It then pushes accepted tasks with
 * doAddInterruptTask, which wraps the task in an InteractiveItem and posts it as a new schedule.
 * When that item ends, errors, or reports an IPC play error through PlayerListener,
 * doRemoveInterruptTask pops the top task and either replays the one beneath it or stops playback
 * once the stack is empty. mCurrentInterruptionTask must be the same object as the last list
 * entry, and removal throws if that pairing breaks.
 */
package com.dorsazo.launch.core;

import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.util.L;

import com.dorsazo.base.LaunchHelper;
import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.launch.data.InteractiveData;
import com.dorsazo.player.client.PlayCachedItemListener;
import com.dorsazo.player.client.PlayerClient;

import java.util.ArrayList;
import java.util.List;

public class InterruptionScheduler extends LaunchScheduler {
    private static final String TAG = "InterruptionScheduler";
    public InterruptionScheduler() {
        super("InterruptionScheduler");
        // The player client is fetched and initialised once here, and this same instance is handed
        // to every InteractiveItem built later.
        mPlayIpcClient = PlayerClient.get();
        mPlayIpcClient.initPlayerClient(App.getAppContext());
    }

    private PlayerClient mPlayIpcClient;
    /**
     * Null for app-action tasks and a PlayerListener for template tasks; whatever is held when
     * insertUpdatePlay runs is given to the new item.
     */
    private PlayCachedItemListener mPlayResultListener;
    /**
     * The last entry is the task being played, and mCurrentInterruptionTask must reference it.
     */
    private List<InteractiveData> mInterruptTasks = new ArrayList<>();

    /**
     * Drops every stacked task at once and stops playback, without resuming an earlier task as
     * doRemoveInterruptTask would.
     */
    public void justRemoveInterruptTask() {
        mCurrentInterruptionTask = null;
        mInterruptTasks.clear();
        postStopPlayNow("for timer scheduler come remove interruption task");
    }


    /**
     * Only an interruption from package "com.dorsazo.sdk" is removed here. Any other current task
     * is left alone.
     */
    public void doRemoveInterruptionFromProScanner(){
        if (mCurrentInterruptionTask != null) {
            if ("com.dorsazo.sdk".equals(mCurrentInterruptionTask.mPackageName)) {
                doRemoveInterruptTask();
            }
        }
    }
    private InteractiveData mCurrentInterruptionTask;

    /**
     * A task is pushed only when one of these branches accepts it; every rejected case returns or
     * falls through with the stack unchanged.
     */
    public void setInterruptionData(InteractiveData data, boolean isFroProScan) {

        ScreenInfo info = ScreenDataHelper.get().getScreenInfo();
        // bind state 2: screen is unbound
        if (info != null && 2 == info.bindState) {
            L.e("launch", "~ %s [setInterruptionData] screen unbind", TAG);
            postStopPlayNow("screen unbind");
            return;
        }

        String outAction = data.mOutAction;
        String packageName = data.mPackageName;
        InteractiveData.TemplateAttr templateAttr = data.mTemplateAttr;
        if ("action_app".equals(outAction)) {
            L.i("launch", "~ %s [setInterruptionData]  do  ACTION_OUT_APP  ", TAG);
            // Tasks for this launcher package are pushed either for the input action
            // "action_input_extura" or, otherwise, only when launch data with clients exists and
            // its back mode is "back_launch".
            if ("com.dorsazo.launch".equals(packageName)) {
                if ("action_input_extura".equals(data.mInputAction)) {
                    if (mPlayResultListener != null) {
                        mPlayResultListener.destory();
                        mPlayResultListener = null;
                    }
                    doAddInterruptTask(data);
                } else {
                    LaunchData launchData = LaunchHelper.get().getLaunchData();
                    if (launchData == null || launchData.clients == null) {
                        return;
                    }
                    L.i("launch", "~ %s [setInterruptionData]  handle back case mode %s  ", TAG, launchData.backMode);
                    if ("back_launch".equals(launchData.backMode)) {
                        if (mPlayResultListener != null) {
                            mPlayResultListener.destory();
                            mPlayResultListener = null;
                        }
                        doAddInterruptTask(data);
                    }
                }
            } else {
                // App tasks play without a result listener, so any template listener is destroyed
                // first and insertUpdatePlay then passes null.
                if (mPlayResultListener != null) {
                    mPlayResultListener.destory();
                    mPlayResultListener = null;
                }

                L.i("launch", "~ %s [setInterruptionData]  isFroProScan=%d  playingInfo=%s  mCurrentInterruptionTask= %s", TAG, isFroProScan ? 1 : 0, getPlayingInfo(), mCurrentInterruptionTask);

                // During a pro scan with an interruption already playing, the new data is not
                // stacked; the playing item's timer is delayed instead, which relies on that item
                // being an InteractiveItem.
                if (isFroProScan && getPlayingInfo() != null && mCurrentInterruptionTask != null) {

                    InteractiveItem item = (InteractiveItem) getPlayingInfo().item;
                    item.doDelayTimer();
                } else {
                    doAddInterruptTask(data);
                }
            }
        } else if ("action_template".equals(outAction)) {
            if (templateAttr != null) {
                long sectionID = templateAttr.mSectionID;
                String sectionType = templateAttr.mSectionType;
                L.i("launch", "~ %s [setInterruptionData] play template type %s id=%d", TAG, sectionType, sectionID);
                // A template without a positive section ID and a non-empty section type is
                // ignored, e.g. mSectionID 0 with a type set pushes nothing.
                if (sectionID <= 0 || TextUtils.isEmpty(sectionType)) {
                } else {
                    L.i("launch", "~ %s [setInterruptionData] do template section  ", TAG);
                    // An existing listener is reused, so consecutive template tasks share one
                    // PlayerListener.
                    if (mPlayResultListener == null) {
                        mPlayResultListener = new PlayerListener();
                    }
                    doAddInterruptTask(data);
                }
            }


        }

    }


    /**
     * Both failure and normal end of the playing item pop the current task, so the task beneath it
     * resumes.
     */
    @Override
    protected void onItemError(LaunchItem item, boolean isStop, LaunchItem.ErrorDetail errorDetail) {
        doRemoveInterruptTask();

    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onItemEnd(LaunchItem item) {
        doRemoveInterruptTask();

    }

    @Override
    protected void onOkPlayChanged(boolean isPlayOk, ScheduleInfo info) {
    }

    @Override
    public void dumpPlayList(StringBuilder builder, String prefix) {
        if (getPlayingInfo() != null) {
            builder.append(getPlayingInfo().item.data);
            builder.append("[+]InteractiveItem").append("\n");
        } else {
            builder.append(prefix).append("No item").append("\n");
        }
    }

    /**
     * Setting the current task and pushing it together keeps it equal to the list's last entry,
     * which doRemoveInterruptTask checks.
     */
    private void doAddInterruptTask(InteractiveData data) {
        L.i("launch", "~ %s [doAddInterruptTask]   data =%s", TAG, data);

        mCurrentInterruptionTask = data;
        mInterruptTasks.add(data);
        insertUpdatePlay(mCurrentInterruptionTask);
    }


    /**
     * Resuming the next task down re-applies the same listener rules as setInterruptionData. With
     * no current task it only clears the stack and stops playback.
     */
    private void doRemoveInterruptTask() {
        if (mCurrentInterruptionTask == null) {
            mInterruptTasks.clear();
            postStopPlayNow("for no interruption task");
            return;
        }
        // A current task with an empty stack, or a popped task that is not the current one, means
        // the two fell out of step, and a RuntimeException is thrown.
        if (mInterruptTasks.isEmpty()) {
            L.e("launch", "~ %s [doRemoveInterruptTask] InterruptTasks null  currentTask=%s", TAG, mCurrentInterruptionTask);
            throw new RuntimeException("current task no null task no null");
        }
        InteractiveData moveTask = mInterruptTasks.remove(mInterruptTasks.size() - 1);
        if (moveTask != mCurrentInterruptionTask) {
            L.e("launch", "~ %s [doRemoveInterruptTask]  move task ex  currentTask=%s  moveTask", TAG, mCurrentInterruptionTask, moveTask);
            throw new RuntimeException("current task no match move task");
        }
        // Example: stack [A, B] with B current; B is popped, A becomes current and is rebuilt as a
        // new InteractiveItem and posted again.
        if (mInterruptTasks.size() > 0) {
            InteractiveData interactiveData = mInterruptTasks.get(mInterruptTasks.size() - 1);
            mCurrentInterruptionTask = interactiveData;
            L.e("launch", "~ %s [doRemoveInterruptTask]  need resumeTask=%s", TAG, interactiveData);
            InteractiveData.TemplateAttr templateAttr = interactiveData.mTemplateAttr;
            String outAction = interactiveData.mOutAction;
            if ("action_app".equals(outAction)) {
                if (mPlayResultListener != null) {
                    mPlayResultListener.destory();
                    mPlayResultListener = null;
                }
                insertUpdatePlay(mCurrentInterruptionTask);
            } else if ("action_template".equals(outAction)) {
                if (templateAttr != null) {
                    long sectionID = templateAttr.mSectionID;
                    String sectionType = templateAttr.mSectionType;
                    // The invalid template beneath is already the current task, so the recursive
                    // call pops it too and moves on to the task under it, or stops when none
                    // remain.
                    if (sectionID <= 0 || TextUtils.isEmpty(sectionType)) {
                        doRemoveInterruptTask();
                    } else {
                        if (mPlayResultListener == null) {
                            mPlayResultListener = new PlayerListener();
                        }
                        mCurrentInterruptionTask = interactiveData;
                        insertUpdatePlay(mCurrentInterruptionTask);
                    }
                } else {
                    doRemoveInterruptTask();
                }

            }

        } else {
            // Clearing the current reference before stopping lets a later removal take the no-task
            // branch above instead of throwing.
            mCurrentInterruptionTask = null;
            postStopPlayNow("for no interruption task");
        }

    }

    private void insertUpdatePlay(InteractiveData data) {
        if (data == null) {
            L.e("launch", "~ %s [insertUpdatePlay] data null", TAG);
            return;
        }
        InteractiveItem item = new InteractiveItem(data, mPlayIpcClient, mPlayResultListener);
        newSchedule(item).startAt(2).stopAt(1).post("do interrupt play");
    }


    private class PlayerListener extends PlayCachedItemListener {
        @Override
        public void onPlayError(int err, String msg) {
            L.i("launch", "~ %s [onPlayError]   IPC play error type= %s ,message =%s ", TAG, PlayCachedItemListener.errorToString(err), msg);
            // Removal happens only while something is playing, so an error arriving when no item
            // is playing leaves the stack as it is.
            if (getPlayingInfo() != null) {
                doRemoveInterruptTask();
            }
        }

        @Override
        public void onPlayStateChanged(int state) {

        }

    }
}
