/*
 * Chooses which grid apps the launcher plays from a set of time-range schedules, and re-evaluates
 * that choice whenever a range starts or ends. setLaunchScheduler sorts the incoming schedules
 * into timed ones (mSchedules) and full-day grids (mFulldayApps), then calls reCalPlaySections.
 * reCalPlaySections uses findPlaySections and canPlayAtTime to merge every range active 5 s from
 * now, passes the result to playSections when it differs from mCurrentList, and posts one delayed
 * task for the next boundary found by findNextCheckTime. That task, onStart and the time/timezone
 * broadcast all re-enter reCalPlaySections; onStop unregisters the receiver and cancels the task.
 * Exclusive schedules that are active shut out non-exclusive ones and the full-day grids.
 */
package com.dorsazo.launch.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.ClosureTask;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.L;

import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.base.data.UniqueData;
import com.dorsazo.base.util.CalenderUtil;
import com.dorsazo.launch.app.LaunchManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimerangeScheduler extends ListScheduler {
    private static final String TAG = "TimerangeScheduler";

    /**
     * Each evaluation looks this far ahead of the wall clock; see reCalPlaySections for how it
     * lines the check up with the boundary.
     */
    private static final long PRE_CHECK_TIME = 5 * 1000L;
    /**
     * Fixed 24-hour span, used to build full-day ranges and to push an end time that falls before
     * its start onto the next day.
     */
    private static final long ONE_DAY = 24 * 3600 * 1000L;

    /**
     * Timed schedules only (modes accepted by isTimeRange); mode 1 schedules go into mFulldayApps
     * instead.
     */
    private List<LaunchData.Scheduler> mSchedules;
    /**
     * Grids of all mode 1 schedules, flattened; they are played only alongside an active
     * non-exclusive timed range.
     */
    private List<GridData> mFulldayApps;
    private final MessageLoop mMainLoop;
    /**
     * Last list handed to playSections; equals against a fresh result decides whether to replay or
     * just reschedule.
     */
    private TimerangeGrids mCurrentList;
    /**
     * At most one pending check, because scheduleNextCheck always cancels the previous task before
     * posting.
     */
    private Task mCheckNextTask;

    @SuppressWarnings("FieldCanBeLocal")
    private final BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                L.w("launch", "%s~ time changed - action:%s",
                        TAG, action);
                reCalPlaySections("time-changed");
            }
        }
    };

    public TimerangeScheduler() {
        super("TimerangeScheduler");
        mSchedules = new ArrayList<>();
        mFulldayApps = new ArrayList<>();
        // Every next-check task is posted on this loop.
        mMainLoop = App.getMainLoop();
    }

    @Override
    public void dumpPlayList(StringBuilder dumpBuilder, String prefix) {
        if (mSchedules.isEmpty()) {
            dumpBuilder.append("No sections\n");
            return;
        }

        dumpBuilder.append("Timerange schedules:\n");
        for (LaunchData.Scheduler schedule : mSchedules) {
            dumpBuilder.append(" id[");
            dumpBuilder.append(schedule.schedulerId);
            dumpBuilder.append(LaunchData.Scheduler.modeToString(schedule.mode));
            dumpBuilder.append(" - ");
            if (schedule.timeRanges == null || schedule.timeRanges.isEmpty()) {
                dumpBuilder.append("no range!\n");
            } else {
                dumpBuilder.append('[');
                for (LaunchData.TimeRange range : schedule.timeRanges) {
                    if (range.isFullDay) {
                        dumpBuilder.append("fullday-");
                    }
                    dumpBuilder.append(CalenderUtil.toModeString(range.startTime, schedule.mode));
                    dumpBuilder.append("~");
                    dumpBuilder.append(CalenderUtil.toModeString(range.endTime, schedule.mode));
                    dumpBuilder.append(", ");
                }
                dumpBuilder.append("]\n");
            }
            if (schedule.schedulers == null || schedule.schedulers.isEmpty()) {
                dumpBuilder.append("  No sections\n");
            } else {
                for (GridData grid : schedule.schedulers) {
                    dumpBuilder.append("  ");
                    dumpBuilder.append("appID:" + grid.appID);
                    dumpBuilder.append(" appName:" + grid.gridLabel);
                    dumpBuilder.append(" appPackage:" + grid.packageName);
                    dumpBuilder.append('\n');
                }
            }
        }

        // The computed list can contain full-day grids because findPlaySections appends them when
        // no exclusive range is active.
        dumpBuilder.append("cal sections(May be include fullday sections):\n");
        if (mCurrentList == null || mCurrentList.sections == null) {
            dumpBuilder.append("  No current playing list!\n");
        } else {
            dumpBuilder.append("exclusive:");
            dumpBuilder.append(mCurrentList.isExclusive);
            dumpBuilder.append(", time:");
            dumpBuilder.append(CalenderUtil.toString(mCurrentList.startTime));
            dumpBuilder.append(" - ");
            dumpBuilder.append(CalenderUtil.toString(mCurrentList.stopTime));
            dumpBuilder.append("\n");
            for (GridData grid : mCurrentList.sections) {
                dumpBuilder.append(" [ ]");
                dumpBuilder.append("appID:" + grid.appID);
                dumpBuilder.append(" appName:" + grid.gridLabel);
                dumpBuilder.append(" appPackage:" + grid.packageName);
                dumpBuilder.append('\n');
            }
        }
    }

    @Override
    protected void appendDataInfo(UniqueData data, StringBuilder dumpBuilder) {
    }

    @Override
    protected LaunchItem buildLaunchItem(UniqueData data) {
        return new GridItem((GridData) data);
    }

    /**
     * Replaces all schedule state. Null clears the list and cancels the pending check; schedules
     * whose mode is neither timed nor 1 are dropped. With no timed schedules, full-day grids alone
     * still yield an empty play list, because reCalPlaySections needs mSchedules to be non-empty.
     */
    public void setLaunchScheduler(List<LaunchData.Scheduler> schedulers) {
        mSchedules.clear();
        mFulldayApps.clear();
        if (schedulers == null) {
            mCurrentList = null;
            playSections(null, 0, 0, "null timer scheduler");
            cancelCheckNext();
            return;
        }

        //区分定时列表与全天列表
        for (LaunchData.Scheduler schedulerItem : schedulers) {
            if (isTimeRange(schedulerItem.mode)) {
                mSchedules.add(schedulerItem);
            } else if (schedulerItem.mode == 1) {
                if (schedulerItem.schedulers != null) {
                    mFulldayApps.addAll(schedulerItem.schedulers);
                }
            }
        }
        //计算播放列表
        reCalPlaySections("play-task-changed");
    }

    /**
     * Has three outcomes: nothing active (play null, still schedule the next start), a changed
     * list (replay it), or the same list (only reschedule).
     */
    private void reCalPlaySections(String reason) {
        if (mSchedules.isEmpty()) {
            mCurrentList = null;
            playSections(null, 0, 0, reason);
            cancelCheckNext();
        } else {
            //提前检查的时间点
            long calTime = System.currentTimeMillis() + PRE_CHECK_TIME;
            //当前时间段内
            TimerangeGrids timeRange = findPlaySections(calTime, mSchedules, mFulldayApps);
            if (timeRange == null) {
                mCurrentList = null;
                playSections(null, 0, 0, reason);
                // Even with no active range, a check is posted for the next future start.
                scheduleNextCheck(calTime);
            } else if (mCurrentList == null || !mCurrentList.equals(timeRange)) {
                // The list is stored before playing it, so a re-entrant recomputation compares
                // against the new list.
                mCurrentList = timeRange;
                //定时器来的时候总是播放定时列表，所以可以移除所有当前可能正在播放的插播临播
                //比如：正好从15:00-16:00 这时来了随机列表，过了几秒后到了16：00的定时，这时要播放定时的
                LaunchManager.get().timerSchedulerComeRemoveInterruptScheduler();
                // A check-next run passes 0 as the third playSections argument and every other
                // reason passes -1; what each value does is up to playSections.
                if ("check-next".equals(reason)) {
                    playSections(timeRange.sections, Integer.MAX_VALUE, 0, reason);
                } else {
                    playSections(timeRange.sections, Integer.MAX_VALUE, -1, reason);
                }
                scheduleNextCheck(calTime);
            } else {
                // The list is unchanged, so it is not replayed; the chained check is still
                // renewed.
                scheduleNextCheck(calTime);
            }
        }
    }

    /**
     * Posts checkNext for nextTime - calTime ms from now. calTime already includes PRE_CHECK_TIME,
     * so the task fires that much before nextTime in wall-clock terms.
     */
    private void scheduleNextCheck(long calTime) {
        cancelCheckNext();
        long nextTime = findNextCheckTime(calTime, mSchedules);
        // With no future boundary, only a broadcast, setLaunchScheduler or onStart triggers a
        // recomputation.
        if (nextTime == -1) {
            return;
        }
        mCheckNextTask = Earl.bind(checkNext, this).task();
        mMainLoop.postTaskDelayed((ClosureTask) mCheckNextTask, nextTime - calTime);
        L.e("launch", "%s~ scheduleNextCheck: %s",
                TAG, CalenderUtil.toString(nextTime));
    }

    /**
     * Merges all schedules active at time. The window is the intersection of their ranges: with A
     * 14:00–17:00 and B 15:00–16:00 at 15:30, the result holds A's then B's grids with window
     * 15:00–16:00. Returns null when nothing is active.
     */
    private static TimerangeGrids findPlaySections(long time,
                                                   List<LaunchData.Scheduler> schedulers,
                                                   List<GridData> fulldayApps) {
        //核心步骤，找出当前播放的列表
        if (schedulers == null || schedulers.isEmpty()) {
            return null;
        }

        //找出可以在此时间播放的列表
        List<TimerangeGrids> plays = new ArrayList<>(schedulers.size());
        boolean hasExclusive = false;
        for (LaunchData.Scheduler scheduler : schedulers) {
            TimerangeGrids playGrids = canPlayAtTime(time, scheduler);
            if (playGrids == null) {
                continue;
            }
            if (playGrids.isExclusive) {
                hasExclusive = true;
            }
            plays.add(playGrids);
        }
        if (plays.isEmpty()) {
            return null;
        }

        // Any exclusive hit discards the non-exclusive hits and the full-day grids; several
        // exclusive schedules that overlap are still merged together.
        if (hasExclusive) {
            //只考虑需要独占的
            Iterator<TimerangeGrids> removeIt = plays.iterator();
            while (removeIt.hasNext()) {
                TimerangeGrids grid = removeIt.next();
                if (!grid.isExclusive) {
                    removeIt.remove();
                }
            }

            List<GridData> exclusiveApps = new ArrayList<>();
            long minStopTime = Long.MAX_VALUE;
            long maxStartTime = Long.MIN_VALUE;
            for (TimerangeGrids grids : plays) {
                exclusiveApps.addAll(grids.sections);
                if (grids.startTime > maxStartTime) {
                    maxStartTime = grids.startTime;
                }
                if (grids.stopTime < minStopTime) {
                    minStopTime = grids.stopTime;
                }
            }
            // The grids are concatenated in schedule order, so duplicates across schedules are
            // kept.
            return new TimerangeGrids(exclusiveApps, maxStartTime, minStopTime, true);
        }

        List<GridData> playList = new ArrayList<>();
        long maxStartTime = Long.MIN_VALUE;
        long minStopTime = Long.MAX_VALUE;
        for (TimerangeGrids grids : plays) {
            playList.addAll(grids.sections);
            if (grids.startTime > maxStartTime) {
                maxStartTime = grids.startTime;
            }
            if (grids.stopTime < minStopTime) {
                minStopTime = grids.stopTime;
            }
        }
        if (fulldayApps != null) {
            // Full-day grids go after the timed grids in the list.
            playList.addAll(fulldayApps);
        }

        return new TimerangeGrids(playList, maxStartTime, minStopTime, false);
    }

    /**
     * Returns the schedule's grids with the first of its ranges that contains time, both ends
     * inclusive, or null if no range does. An end before the start is moved to the next day, so
     * 22:00~02:00 becomes 22:00 to 02:00 the following day.
     */
    private static TimerangeGrids canPlayAtTime(final long time, LaunchData.Scheduler schedule) {
        // A schedule without grids is never active, whatever its ranges cover.
        if (schedule == null || schedule.schedulers == null || schedule.schedulers.isEmpty()) {
            return null;
        }
        if (schedule.timeRanges == null || schedule.timeRanges.isEmpty()) {
            return null;
        }

        for (LaunchData.TimeRange range : schedule.timeRanges) {
            long startTime;
            long stopTime;
            if (range.isFullDay) {
                startTime = CalenderUtil.formatTime(range.startTime, true, schedule.mode, time);
                stopTime = startTime + ONE_DAY;
            } else {
                startTime = CalenderUtil.formatTime(range.startTime, false, schedule.mode, time);
                stopTime = CalenderUtil.formatTime(range.endTime, false, schedule.mode, time);
            }
            if (stopTime < startTime) {
                stopTime += ONE_DAY;
            }

            if (startTime <= time && stopTime >= time) {
                return new TimerangeGrids(schedule.schedulers, startTime, stopTime,
                        schedule.isExclusive);
            }
        }
        return null;
    }

    /**
     * Chooses the earliest coming boundary: the stop of a range already running, or the start of
     * one still ahead. Among exclusive schedules it also tracks the earliest such boundary as
     * minExclusiveRangeEnd. Returns -1 if no schedule has a future range.
     */
    private static long findNextCheckTime(long calTime, List<LaunchData.Scheduler> schedulers) {
        if (schedulers == null || schedulers.isEmpty()) {
            return -1;
        }
        long minNextCheckTime = Long.MAX_VALUE;
        long minExclusiveRangeEnd = Long.MAX_VALUE;
        List<Range> exclusiveTimes = new ArrayList<>(2);
        Range keeper = new Range();
        for (LaunchData.Scheduler scheduler : schedulers) {
            // keeper is reused for every schedule; the per-schedule overload resets it to -1
            // first.
            findNextCheckTime(calTime, scheduler, keeper);
            if (keeper.startTime == -1) {
                continue;
            }
            if (keeper.startTime > keeper.stopTime) {
                // This is an Error rather than an Exception, so ordinary catch blocks do not catch
                // it.
                throw new Error("startTime[" + CalenderUtil.toString(keeper.startTime)
                        + "] > stopTime{" + CalenderUtil.toString(keeper.stopTime) + "] !");
            }

            if (scheduler.isExclusive) {
                exclusiveTimes.add(new Range(keeper.startTime, keeper.stopTime));
                if (calTime >= keeper.startTime) {
                    if (keeper.stopTime < minExclusiveRangeEnd) {
                        minExclusiveRangeEnd = keeper.stopTime;
                    }
                } else {
                    if (keeper.startTime < minExclusiveRangeEnd) {
                        minExclusiveRangeEnd = keeper.startTime;
                    }
                }
            }

            if (keeper.startTime <= calTime) {
                if (keeper.stopTime < minNextCheckTime) {
                    minNextCheckTime = keeper.stopTime;
                }
            } else {
                if (keeper.startTime < minNextCheckTime) {
                    minNextCheckTime = keeper.startTime;
                }
            }
        }

        //如果是在独占时间段内，则应以独占时间段结束作为下一次要检查的时间
        if (minExclusiveRangeEnd != Long.MAX_VALUE && Range.inRange(exclusiveTimes, minNextCheckTime)) {
            minNextCheckTime = minExclusiveRangeEnd;
        }

        // No schedule produced a range, so the caller posts no task.
        if (minNextCheckTime == Long.MAX_VALUE) {
            return -1;
        }
        return minNextCheckTime;
    }

    /**
     * Writes into outRange the range of this schedule whose next boundary comes first after
     * calTime. outRange stays -1/-1 if none qualifies, or if a range is still inverted after the
     * one-day shift.
     */
    private static void findNextCheckTime(final long calTime,
                                          LaunchData.Scheduler schedule,
                                          Range outRange) {
        //查找指定 时间点 未来时间值会离这个时间点最近的播放参数
        outRange.startTime = -1;
        outRange.stopTime = -1;
        if (schedule == null || schedule.timeRanges == null || schedule.timeRanges.isEmpty()) {
            return;
        }

        long compareTime = Long.MAX_VALUE;
        long startTime;
        long stopTime;
        for (LaunchData.TimeRange range : schedule.timeRanges) {
            if (range.isFullDay) {
                startTime = CalenderUtil.formatTime(range.startTime, true, schedule.mode, calTime);
                stopTime = startTime + ONE_DAY;
            } else {
                startTime = CalenderUtil.formatTime(range.startTime, false, schedule.mode, calTime);
                stopTime = CalenderUtil.formatTime(range.endTime, false, schedule.mode, calTime);
            }
            if (stopTime < startTime) {
                //stopTime为startTime的第二天
                stopTime += ONE_DAY;
            }
            // This triggers only when the end precedes the start by more than a day; the whole
            // schedule is then abandoned, not just this range.
            if (stopTime < startTime) {
                //时间异常，放弃此列表
                L.e("launch", "%s~ end > start!!! schedule:%s, range:%s",
                        TAG, schedule, range);
                outRange.startTime = -1;
                outRange.stopTime = -1;
                return;
            }

            // A range already over is moved to its next occurrence for modes 2, 3 and 4 only. In
            // modes 5 and 6 it stays where it is and is skipped below.
            if (stopTime < calTime) {
                //切换到同类型未来
                int mode = schedule.mode;
                if (mode == 2 || mode == 3 || mode == 4) {
                    startTime = CalenderUtil.formatNextTime(startTime, mode);
                    stopTime = CalenderUtil.formatNextTime(stopTime, schedule.mode);
                }
            }

            if (stopTime < calTime) {
                //依然没有未来结束时间，则忽略
                continue;
            }

            // A range starting exactly at calTime counts as upcoming here. The list overload still
            // treats it as running because it tests startTime <= calTime.
            if (startTime < calTime) {
                //正在播放，则以stopTime作为检查时间
                if (stopTime < compareTime) {
                    compareTime = stopTime;
                    outRange.startTime = startTime;
                    outRange.stopTime = stopTime;
                }
            } else {
                //尚未播放，则以startTime作为检查时间
                if (startTime < compareTime) {
                    compareTime = startTime;
                    outRange.startTime = startTime;
                    outRange.stopTime = stopTime;
                }
            }
        }
    }


    /**
     * Static method object that Earl.bind attaches to an instance, producing the task posted by
     * scheduleNextCheck.
     */
    private final static Method0_0<TimerangeScheduler, Void> checkNext
            = new Method0_0<TimerangeScheduler, Void>(TimerangeScheduler.class, "checkNext") {
        @Override
        public Void run(TimerangeScheduler host, Params0 p) {
            host.checkNext();
            return null;
        }
    };

    private void cancelCheckNext() {
        if (mCheckNextTask != null) {
            mCheckNextTask.cancel();
            mCheckNextTask = null;
        }
    }

    private void checkNext() {
        L.e("launch", "%s~ checkNext",TAG);
        // The reference is cleared first, so the cancelCheckNext inside scheduleNextCheck does not
        // cancel the task that is running now.
        mCheckNextTask = null;
        reCalPlaySections("check-next");
    }

    @Override
    protected void onStart() {
        // The receiver is registered before the recomputation, and the recomputation covers any
        // time that passed while stopped.
        super.onStart();
        //注册时间监听
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        App.getAppContext().registerReceiver(mTimeChangeReceiver, filter);
        reCalPlaySections("on-start");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver is removed and a pending check task is cancelled; onStart schedules again.
        App.getAppContext().unregisterReceiver(mTimeChangeReceiver);
        cancelCheckNext();
    }

    private static boolean isTimeRange(int mode) {
        // Modes 2–6 are timed; mode 1 is handled by the caller as full-day; every other mode is
        // ignored.
        return mode == 4 || mode == 3 || mode == 2 || mode == 5 || mode == 6;
    }

    /**
     * Mutable pair of bounds used both as a reusable out-parameter and as a stored exclusive
     * range; -1/-1 marks no range.
     */
    public static final class Range {
        public long startTime;
        public long stopTime;

        public Range() {
            startTime = -1;
            stopTime = -1;
        }

        public Range(long startTime, long stopTime) {
            this.startTime = startTime;
            this.stopTime = stopTime;
        }

        public boolean inRange(long time) {
            // Both ends are inclusive, so a check landing exactly on an exclusive stop still
            // counts as inside the range.
            return startTime <= time && stopTime >= time;
        }

        public static boolean inRange(List<Range> ranges, long time) {
            if (ranges == null || ranges.isEmpty()) {
                return false;
            }
            for (Range range : ranges) {
                if (range.inRange(time)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The result of findPlaySections: the grids to play and the window in which the list stays
     * valid.
     */
    public static final class TimerangeGrids {
        public final List<GridData> sections;
        public final long startTime;
        public final long stopTime;
        public final boolean isExclusive;

        public TimerangeGrids(List<GridData> sections, long startTime, long stopTime, boolean isExclusive) {
            this.sections = sections;
            this.startTime = startTime;
            this.stopTime = stopTime;
            this.isExclusive = isExclusive;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimerangeGrids that = (TimerangeGrids) o;

            if (startTime != that.startTime) return false;
            if (stopTime != that.stopTime) return false;
            if (isExclusive != that.isExclusive) return false;
            return sections != null ? sections.equals(that.sections) : that.sections == null;
        }

        @Override
        public int hashCode() {
            // Built from the same fields as equals; each long is folded to an int as its high half
            // XOR its low half.
            int result = sections != null ? sections.hashCode() : 0;
            result = 31 * result + (int) (startTime ^ (startTime >>> 32));
            result = 31 * result + (int) (stopTime ^ (stopTime >>> 32));
            result = 31 * result + (isExclusive ? 1 : 0);
            return result;
        }
    }
}
