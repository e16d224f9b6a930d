/*
 * Decides, across several LaunchSchedulers ranked by argument order, which item is playing
 * (mLaunchingInfo) and which is being prepared to follow it (mNextLaunchInfo). Scheduler
 * notifications are merged into one posted scheduleInfoChanged pass, which walks the schedulers,
 * picks the next candidate and arms a timer for the earliest pending start or stop time. Item
 * state callbacks arrive through mItemListener at itemStateChanged, which forwards them to the
 * owning scheduler and to listeners and then calls switchNextLaunchSchedule.
 * switchNextLaunchSchedule and switchNow promote the prepared item once the playing one may stop,
 * using a delayed task for timed cases. start and stop check that they run on the loop that built
 * the instance, and every task is posted to that loop.
 */
package com.dorsazo.launch.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.L;
import ashy.earl.common.util.ModifyList;

import com.dorsazo.launch.util.ItemControlUtil;

/**
 *  控制该组件
 */
public class ItemControl {
    private static final String TAG = "ItemControl";

    public static final int STATE_STOP = 1;       // 已停止
    public static final int STATE_START = 2;      // 已启动, 接收LaunchScheduler的播放状态通知
    public static final int STATE_PAUSED = 3;     // 暂停

    /**
     * Used by setState for log output; a value with no constant, such as 9, yields "unknow-9".
     */
    public static String stateToString(int state) {
        switch (state) {
            case STATE_STOP: return "stop";
            case STATE_START: return "start";
            case STATE_PAUSED: return "paused";
            default: return "unknow-" + state;
        }
    }

    private final String mName;
    /**
     * Kept in the order passed, so scheduleInfoChanged visits the highest-priority scheduler
     * first.
     */
    private final LaunchScheduler[] mLaunchSchedules;
    /**
     * start and stop compare the current loop against this one, and every check, delay-check and
     * delay-start task is posted here.
     */
    private final MessageLoop mCreateLoop;

    private int mState = STATE_STOP;
    private BroadcastReceiver mLogTogger;        // for debug log
    private boolean mNextNeedPause;
    /**
     * At most one scheduler may report a playing item, and it must be this one;
     * scheduleInfoChanged throws otherwise.
     */
    private ScheduleInfo mLaunchingInfo;
    /**
     * Set by scheduleInfoChanged and cleared by switchNow when it becomes the launching item, or
     * by stop.
     */
    private ScheduleInfo mNextLaunchInfo;

    public ItemControl(String name, LaunchScheduler... schedules) {
        mName = name;
        mLaunchSchedules = schedules;
        // 按照传入的播放表的优先级，从左至右依此序：
        // 传入的最左边的schedule的优先级是最高的
        int priority = schedules.length;
        for (LaunchScheduler schedule : schedules) {
            schedule.priority = priority--;
        }


        // 记录创建时的消息循环
        mCreateLoop = MessageLoop.current();

        if (mLogTogger == null) {
            // On the "ashy.earl.dumpsys" broadcast the dump is built on the main loop and split so
            // each line becomes its own error-level log entry.
            mLogTogger = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    App.getMainLoop().postTask(new Task() {
                        @Override
                        public void run() {
                            StringBuilder sb = new StringBuilder();
                            sb.append("\n[+] - Launch item\n[-]");
                            dumpPlayList(sb);
                            String[] lines = sb.toString().split("\n");
                            for (String line : lines) {
                                Log.e(TAG, "" + line);
                            }
                        }
                    });
                }
            };
            App.getAppContext().registerReceiver(mLogTogger, new IntentFilter("ashy.earl.dumpsys"));
        }
    }

    /**
     * Writes a header with mName, then each scheduler's logTag and lets that scheduler append its
     * own list with a four-space indent.
     */
    public void dumpPlayList(StringBuilder sb) {
        sb.append(mName);
        sb.append(" Launch list:");
        sb.append("\n");
        for (LaunchScheduler schedule : mLaunchSchedules) {
            sb.append("  ");
            sb.append(schedule.logTag);
            sb.append(":");
            sb.append("\n");

            schedule.dumpPlayList(sb, "    ");
        }
    }

    /**
     * Matches by reference against the two tracked slots; an item that is neither launching nor
     * next throws IllegalStateException.
     */
    private ScheduleInfo getScheduleInfo(LaunchItem item) {
        if (mLaunchingInfo != null && mLaunchingInfo.item == item) {
            return mLaunchingInfo;
        }
        if (mNextLaunchInfo != null && mNextLaunchInfo.item == item) {
            return mNextLaunchInfo;
        }
        throw new IllegalStateException("Item not playing or prepare:" + item);
    }
    /**
     * Every branch first checks that the item sits in the slot the state requires, then informs
     * its scheduler, may retry the switch, and finally notifies mItemListeners.
     */
    private void itemStateChanged(LaunchItem item, int curState) {
        ScheduleInfo scheduleInfo = getScheduleInfo(item);
        switch (curState) {
            // Only the next item may report this state. The scheduler always hears of it, but the
            // switch check and listener calls happen only while started.
            case 3: {
                if (scheduleInfo != mNextLaunchInfo) {
                    throw new IllegalStateException("Non-preparing item prepared, preparing:" + mNextLaunchInfo + " vs " + scheduleInfo);
                }
                scheduleInfo.schedule.itemPrepared(scheduleInfo);

                if (mState != STATE_START) {
                    // 不在运行状态, 不进行直接启动
                    return;
                }

                // 检测是否可以立即开始nextLaunch
                switchNextLaunchSchedule();

                for (ItemPlayListener l : mItemListeners) {
                    l.onItemPrepared(scheduleInfo);
                }
                break;
            }
            // Only the launching item may report this state; the scheduler is told before the
            // listeners.
            case 4: {
                if (scheduleInfo != mLaunchingInfo) {
                    throw new IllegalStateException("Non-playing item start, launching:" + mLaunchingInfo + " vs " + scheduleInfo);
                }
                scheduleInfo.schedule.itemStart(scheduleInfo);

                for (ItemPlayListener l : mItemListeners) {
                    l.onItemStart(scheduleInfo);
                }
                break;
            }
            // Only the launching item may report this state. When stopAt is not 2 the scheduler
            // handles the end; otherwise a new pass is requested if none is queued.
            case 5: {
                if (scheduleInfo != mLaunchingInfo) {
                    throw new IllegalStateException("Non-launching item launch end, launching:" + mLaunchingInfo + " vs " + scheduleInfo);
                }
                if (scheduleInfo.stopAt != 2) {
                    scheduleInfo.schedule.itemEnd(scheduleInfo);
                } else if (mCheckScheduleTask == null) {
                    // 这里也需要对当前播放的进行重新判断
                    notifyScheduleInfoChanged(scheduleInfo.schedule, "item-launch-end-inner");
                }

                switchNextLaunchSchedule();

                // If after the switch attempt nothing is queued, no next item exists, the same
                // item is still launching and its stopAt is 1, the scheduler is asked to stop it
                // so playback does not rest on an ended item.
                if (mCheckScheduleTask == null && mNextLaunchInfo == null
                        && scheduleInfo == mLaunchingInfo
                        && scheduleInfo.stopAt == 1) {
                    // 播放结束, 但是调度器没有进行任何处理, 这里停止当前播放
                    L.e("launch", "%s[%s]~ item[%s] launch end but its scheduler[%s] not handle this!!!",
                            TAG, mName, LaunchItem.toLogString(item), scheduleInfo.schedule);
                    scheduleInfo.schedule.postStopPlayNow("play-end-unhandled");
                }

                for (ItemPlayListener l : mItemListeners) l.onItemEnd(scheduleInfo);
                break;
            }
            // An error may come from either slot. The switch is retried first, and a log line is
            // written only if the scheduler neither queued a pass nor supplied a replacement.
            case 7: {

                scheduleInfo.schedule.itemError(scheduleInfo, item.getLastError());

                switchNextLaunchSchedule();

                if (mCheckScheduleTask == null) {
                    if (scheduleInfo == mLaunchingInfo && mNextLaunchInfo == null) {
                        // 正在播放的item出现了错误, 但调度器没有进行处理, 这里只记录日志
                        L.e("launch", "%s[%s]~ launch item[%s] error but its scheduler[%s] not handle this!!!",
                                TAG, mName, LaunchItem.toLogString(item), scheduleInfo.schedule);
                    } else if (scheduleInfo == mNextLaunchInfo) {
                        L.e("launch", "%s[%s]~ next launch item[%s] error but its scheduler[%s] not handle this!!!",
                                TAG, mName, LaunchItem.toLogString(item), scheduleInfo.schedule);
                    }
                }
                for (ItemPlayListener l : mItemListeners) l.onItemError(scheduleInfo, item.getLastError());
                break;
            }
            // Release is forwarded without a slot check beyond getScheduleInfo, so the item must
            // still be one of the two tracked infos.
            case 8: {
                scheduleInfo.schedule.itemRelease(scheduleInfo);

                for (ItemPlayListener l : mItemListeners) l.onItemRelease(scheduleInfo);
                break;
            }
        }
    }

    /**
     * 监听item的prepare完成/playing状态
     */
    public interface ItemPlayListener {
        /** 准备完成通知 */
        void onItemPrepared(ScheduleInfo item);
        /** 开始播放回调 */
        void onItemStart(ScheduleInfo item);
        /** 结束播放回调 */
        void onItemEnd(ScheduleInfo item);
        /** 释放回调 */
        void onItemRelease(ScheduleInfo item);
        /** 播放遇到错误 */
        void onItemError(ScheduleInfo item, LaunchItem.ErrorDetail error);
    }
    /**
     * Told of each item event after the owning scheduler has handled it.
     */
    private ModifyList<ItemPlayListener> mItemListeners = new ModifyList<>();

    /**
     * Throws IllegalAccessError, an Error rather than an exception, when called from any other
     * loop.
     */
    private void throwIfWrongThread() {
        MessageLoop cur = MessageLoop.current();
        if (cur != mCreateLoop) {
            throw new IllegalAccessError("This method must be invoked in create loop[" + mCreateLoop + "], current is: " + cur);
        }
    }
    /**
     * A repeated state is ignored, so only real transitions are logged.
     */
    private void setState(int state) {
        if (mState == state) {
            return;
        }
        int old = mState;
        mState = state;
        L.d("launch", "%s[%s]~ state changed: %s -> %s", TAG, mName,  stateToString(old), stateToString(state));
    }

    /**
     * Only a stopped control starts. Each scheduler's start may itself call
     * notifyScheduleInfoChanged, which is why the pending-task check below prevents a second
     * posted pass.
     */
    public void start() {
        throwIfWrongThread();
        if (mNextNeedPause) {
            mNextNeedPause = false;
            if (mLaunchingInfo != null && mLaunchingInfo.item.getState() == LaunchItem.STATE_PAUSED) {
                // 当前播放的item处于暂停状态, 恢复播放
                mLaunchingInfo.item.resume();
            }
            return;
        }
        if (mState != STATE_STOP) {
            return;
        }
        setState(STATE_START);


        // 启动所有的调度器
        for (LaunchScheduler schedule : mLaunchSchedules) {
            schedule.start(this);
        }

        // 启动完成以后，立即调用一次scheduleInfoChanged进行调度
        if (mCheckScheduleTask != null) {
            // 调度器启动时可能已经通知过一次调度
            return;
        }
        // The first pass runs later on the create loop, not inside start().
        mCheckScheduleTask = Earl.bind(scheduleInfoChanged, this).task();
        mCreateLoop.postTask(mCheckScheduleTask);
    }

    /** 停止所有的调度器并释放当前的播放项目 */
    public void stop() {
        throwIfWrongThread();
        if (mState == STATE_STOP) {
            return;
        }
        if (mNextNeedPause) {
            if (mLaunchingInfo != null && mLaunchingInfo.item.getState() == LaunchItem.STATE_STARTED) {
                // 这里暂停当前播放
                mLaunchingInfo.item.pause();
            }
            return;
        }

        setState(STATE_STOP);
        // Both timers are cancelled before the schedulers stop, so no delayed check or delayed
        // start runs against a stopped control.
        cancelDelayCheckTask();
        cancelDelayStart();

        for (LaunchScheduler schedule : mLaunchSchedules) {
            schedule.stop(this);
        }

        // 释放当前的两个播放项目
        destroyItem(mLaunchingInfo);
        mLaunchingInfo = null;
        destroyItem(mNextLaunchInfo);
        mNextLaunchInfo = null;
    }

    /**
     * Null when nothing is playing; this getter does not check the loop.
     */
    public ScheduleInfo getLaunchingItem() {
        return mLaunchingInfo;
    }

    /**
     * Package-private entry for schedulers. While a pass is queued, further calls return at once,
     * so three notifications in one loop turn produce a single scheduleInfoChanged run.
     */
    void notifyScheduleInfoChanged(LaunchScheduler schedule, String reason) {

        if (mCheckScheduleTask != null) {
            return;
        }
        L.d("launch", "%s[%s]~  notify schedule change by %s, reason:%s",
                TAG, mName, schedule == null ? null : schedule.logTag, reason);
        // 扔进消息队列, 合并多次通知
        mCheckScheduleTask = Earl.bind(scheduleInfoChanged, this).task();
        mCreateLoop.postTask(mCheckScheduleTask);
    }

    /**
     * Closure adapter that lets the private delayCheck be bound into a Task.
     */
    private static final Method1_0<ItemControl, Void, String> delayCheck = new Method1_0<ItemControl, Void, String>(ItemControl.class, "delayCheck") {
        @Override public Void run(ItemControl self, Params1<String> params) {
            self.delayCheck(params.p1); return null;
        }
    };
    /**
     * Timer for the earliest start or stop time found by scheduleInfoChanged; null when no time is
     * pending.
     */
    private Task mDelayCheckTask;

    /**
     * Runs when the timer fires. The queued pass is cancelled because the pass runs right now;
     * scheduleInfoChanged clears mCheckScheduleTask when it ends.
     */
    private void delayCheck(String reason) {
        mDelayCheckTask = null;
        L.d("launch", "%s[%s]~  delayCheck, reason:%s", TAG, mName, reason);
        // 立即检测, 取消已投递的检测任务
        if (mCheckScheduleTask != null) {
            mCheckScheduleTask.cancel();
        }
        scheduleInfoChanged();
    }

    /**
     * Closure adapter that lets the private scheduleInfoChanged be posted as a Task.
     */
    private static final Method0_0<ItemControl, Void> scheduleInfoChanged = new Method0_0<ItemControl, Void>(ItemControl.class, "scheduleInfoChanged") {
        @Override public Void run(ItemControl self, Params0 params) {
            self.scheduleInfoChanged(); return null;
        }
    };
    /**
     * Non-null while a pass is queued. It works both as the merge flag for notifications and as a
     * guard that stops switching while a pass is pending.
     */
    private Task mCheckScheduleTask;

    /**
     * Decides the next candidate from the current stop rule and each scheduler's preparing info,
     * swaps mNextLaunchInfo, arms the delay-check timer and then tries to switch.
     */
    private void scheduleInfoChanged() {
        Log.d(TAG, "scheduleInfoChanged called:");
        ScheduleInfo launch = null;
        // -1 stands for "nothing launching", which is below every assigned priority, since those
        // start at 1.
        int priority = -1;
        boolean switchNow = true;
        long delayCheckTime = Long.MAX_VALUE;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (mLaunchingInfo != null) {
            priority = mLaunchingInfo.schedule.priority;
            // stopAt 2 allows replacement at any time; stopAt 1 only once the item state is 3, 5,
            // 6 or 7; stopAt 4 once stopAtTime has passed, and that time also seeds the next
            // check. Any other value blocks replacement.
            switch (mLaunchingInfo.stopAt) {
                case 2:
                    switchNow = true;
                    break;
                case 1: {
                    int state = mLaunchingInfo.item.getState();
                    switchNow = state == 7 || state == 5 || state == 6 || state == 3;
                    break;
                }
                case 4:
                    delayCheckTime = mLaunchingInfo.stopAtTime;
                    // stopAt过期了则可以立即切换
                    switchNow = delayCheckTime <= elapsedRealtime;
                    break;
                default:
                    switchNow = false;
                    break;
            }
        }

        // After the first scheduler yields a candidate, every later one is told
        // okPlayChanged(false, launch) and is not examined.
        for (LaunchScheduler pl : mLaunchSchedules) {
            ScheduleInfo lplay = pl.getPlayingInfo();
            if (lplay != null && lplay != mLaunchingInfo) {
                throw new IllegalStateException("Should not have two playing item:" + mLaunchingInfo + " and " + lplay);
            }
            if (launch != null) {
                // 已经找到下一个播放的节目, 通知其余调度器不可播放
                pl.okPlayChanged(false, launch);
                continue;
            }
            ScheduleInfo preparing = pl.getPreparingInfo();
            // A scheduler with no preparing item is passed over when its priority is at least the
            // launching one's. For example, with the current item from priority 2, a priority-1
            // scheduler is asked to pick, if switching is allowed, and its preparing info is then
            // re-read, while a priority-3 scheduler is skipped.
            if (preparing == null) {
                if (priority <= pl.priority) {
                    continue;
                }
                if (switchNow) {
                    pl.okPlayChanged(true, null);
                    // 进行一次调度并获取结果
                    preparing = pl.getPreparingInfo();
                }
            }
            // startAt 1 or 2 makes the item the candidate at once; startAt 3 throws; startAt 4
            // accepts it only once startAtTime has passed, and otherwise the loop goes on to the
            // next scheduler.
            if (preparing != null) {
                pl.okPlayChanged(true, null);
                // 这里检测是否能及时播放
                switch (preparing.startAt) {
                    case 1:
                    case 2:
                        launch = preparing;
                        break;
                    case 3:
                        throw new IllegalArgumentException("Start play must not be NEVER! prepare item:" + preparing);
                    // Example: now 10000, startAtTime 12000 and no earlier time set, so
                    // delayCheckTime becomes 12000, no candidate is taken yet, and a check is
                    // posted 2000 ms later.
                    case 4: {
                        // 记录最近的检测时间
                        if (preparing.startAtTime > elapsedRealtime
                                && (delayCheckTime == Long.MAX_VALUE || delayCheckTime > preparing.startAtTime)) {
                            delayCheckTime = preparing.startAtTime;
                        }
                        if (preparing.startAtTime <= elapsedRealtime) {
                            // 时间已经过了，可以立即播放
                            launch = preparing;
                        }
                        break;
                    }
                }
            }
        }

        L.v("launch", "%s[%s]~ scheduleInfoChanged--------------------------------", TAG, mName);
        L.v("launch", "%s~ launching:     %s", TAG, ScheduleInfo.toLogString(mLaunchingInfo));
        L.v("launch", "%s~ next launch:     %s", TAG, ScheduleInfo.toLogString(launch));
        L.v("launch", "%s~ check again: %s", TAG, delayCheckTime == Long.MAX_VALUE ? "nocheck" : ItemControlUtil.getDumpYearSystemClock(delayCheckTime));

        // Only a changed candidate is handled. The old next item is torn down according to its
        // state, and the new one is asked to report preparation only if it is still idle, with
        // callbacks going to mItemListener.
        if (mNextLaunchInfo != launch) {
            // 这里进行下一个播放的切换

            destroyItem(mNextLaunchInfo);

            mNextLaunchInfo = launch;

            if (launch != null && launch.item.getState() == LaunchItem.STATE_IDLE) {
                launch.item.reportPrepared(mItemListener);
            }
        }

        // 取消检测定时器
        cancelDelayCheckTask();
        // The delay is relative; with the example above, 12000 - 10000 gives 2000 ms.
        if (delayCheckTime != Long.MAX_VALUE) {
            mDelayCheckTask = Earl.bind(delayCheck, this).task();
            mCreateLoop.postTaskDelayed(mDelayCheckTask, delayCheckTime - elapsedRealtime);
        }

        // Cleared before the switch attempt, because switchNextLaunchSchedule and switchNow both
        // hold back while this is non-null.
        mCheckScheduleTask = null;

        // 看是否可以进行立即切换
        switchNextLaunchSchedule();
    }

    private void cancelDelayCheckTask() {
        if (mDelayCheckTask != null) {
            mDelayCheckTask.cancel();
            mDelayCheckTask = null;
        }
    }
    // 根据item的状态进行停止和释放
    private void destroyItem(ScheduleInfo info) {
        if (info == null) {
            return;
        }
        // Items in states 3 to 5 are stopped and then released, while states 6 and 7 are only
        // released. An item in state 1 has its pending prepared report cancelled, so it no longer
        // reaches itemStateChanged(). Any other state is left untouched.
        switch (info.item.getState()) {
            case 1:
                info.item.cancelReportPreparedLocked();
                break;
            case 3:
            case 4:
            case 5:
                info.item.stop();
                info.item.release();
                break;
            case 6:
            case 7:
                info.item.release();
                break;
        }
    }

    /**
     * Promotes the next item when the launching item's stop rule and the next item's start rule
     * allow it. The earlier delay-start timer is dropped first, so at most one is ever pending.
     */
    private void switchNextLaunchSchedule() {
        ScheduleInfo launch = mLaunchingInfo;
        ScheduleInfo preparing = mNextLaunchInfo;

        // 进行一次立即切换的检测
        boolean switchNow = true;
        cancelDelayStart();
        long delayStartTime = Long.MAX_VALUE;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        int priority = -1;

        if (launch != null) {
            priority = launch.schedule.priority;

            switch (launch.stopAt) {
                case 2:
                    switchNow = true;
                    break;
                case 1: {
                    int state = launch.item.getState();
                    switchNow = state == 7 || state == 5 || state == 6 || state == 3;
                    break;
                }
                case 4:
                    delayStartTime = launch.stopAtTime;
                    switchNow = delayStartTime <= elapsedRealtime;
                    break;
                default:
                    switchNow = false;
                    break;
            }
        }

        // With no next item, a switch leaves nothing launching: switchNow tears down the current
        // item and sets the slot to null.
        if (preparing == null) {
            // 不存在下一次准备播放的项目, 如果可以立即切换就进行切换
            if (switchNow && mCheckScheduleTask == null) {
                switchNow();
            }
            return;
        }

        // Waits until the next item reports state 3; itemStateChanged calls back here when it
        // does.
        if (preparing.item.getState() != 3) {
            // 下一个要播放的还没准备好，那么就等他准备好
            return ;
        }
        // startAt 1 waits for the current item to allow stopping. startAt 2 also preempts when the
        // next item's scheduler priority is at least the current one's, for example 3 against 2.
        // startAt 4 switches when stopping is allowed; otherwise it arms a timer for the earlier
        // of stopAtTime and a future startAtTime.
        switch (preparing.startAt) {
            case 1:
                if (switchNow) {
                    switchNow();
                }
                return;
            case 2:
                if (switchNow || preparing.schedule.priority >= priority) {
                    switchNow();
                }
                return;
            case 3:
                throw new IllegalArgumentException("Start play must not be NEVER! prepare item:" + preparing);
            case 4:
                if (switchNow) {
                    switchNow();
                    return;
                }
                // 取最近的时间设置一个定时器再次检测
                if (preparing.startAtTime > elapsedRealtime
                        && (delayStartTime == Long.MAX_VALUE || delayStartTime > preparing.startAtTime)) {
                    delayStartTime = preparing.startAtTime;
                }
                if (delayStartTime == Long.MAX_VALUE) {
                    break;
                }
                // When it fires, delayStart reruns this whole check.
                mDelayStartTask = Earl.bind(delayStart, this).task();
                mCreateLoop.postTaskDelayed(mDelayStartTask, delayStartTime - elapsedRealtime);
                break;
        }
    }

    private static final Method0_0<ItemControl, Void> delayStart = new Method0_0<ItemControl, Void>(ItemControl.class, "delayStart") {
        @Override public Void run(ItemControl self, Params0 params) {
            self.delayStart(); return null;
        }
    };

    private Task mDelayStartTask;

    private void cancelDelayStart() {
        if (mDelayStartTask != null) {
            mDelayStartTask.cancel();
            mDelayStartTask = null;
        }
    }

    /**
     * Clears the handle before rerunning, so the rerun's cancelDelayStart has no stale task to
     * cancel.
     */
    private void delayStart() {
        mDelayStartTask = null;
        switchNextLaunchSchedule();
    }

    /**
     * Tears down the current item according to its state, promotes the next one and starts it. If
     * the new item's stop rule already allows stopping, for example stopAt 2, a pass is requested
     * so a successor can be chosen.
     */
    private void switchNow() {
        destroyItem(mLaunchingInfo);
        mLaunchingInfo = mNextLaunchInfo;
        mNextLaunchInfo = null;
        if (mLaunchingInfo != null) {
            mLaunchingInfo.item.start();

            if (mCheckScheduleTask != null) {
                // 已经有一次调度在等待执行
                return;
            }
            // 切换完成后, 如果当前播放的已经可以停止, 需要重新进行一次调度
            boolean notify;
            switch (mLaunchingInfo.stopAt) {
                case 2:
                    notify = true;
                    break;
                case 1: {
                    int state = mLaunchingInfo.item.getState();
                    notify = state == 7 || state == 5 || state == 6 || state == 3;
                    break;
                }
                case 4:
                    notify = mLaunchingInfo.stopAtTime <= SystemClock.elapsedRealtime();
                    break;
                default:
                    notify = false;
                    break;
            }
            if (notify) {
                notifyScheduleInfoChanged(mLaunchingInfo.schedule, "stop-need-reschedule");
            }
        }
    }

    /**
     * Passed to reportPrepared, so every state change of a prepared item is handled by
     * itemStateChanged on this control.
     */
    private LaunchItem.ItemListener mItemListener = new LaunchItem.ItemListener() {
        @Override
        public void onItemStateChanged(LaunchItem item, int state) {
            itemStateChanged(item, state);
        }
    };
}
