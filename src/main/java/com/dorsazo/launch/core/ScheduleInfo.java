/*
 * Holds one scheduled LaunchItem together with its owning scheduler, its start and stop triggers
 * (AT_ constants), the absolute times used when a trigger is AT_TIME, a temporary-break flag, and
 * its position in a list scheduler. Static helpers turn the triggers into log text.
 */
package com.dorsazo.launch.core;

import com.dorsazo.launch.util.ItemControlUtil;

public class ScheduleInfo  {

    /**
     * Trigger kinds for startAt and stopAt. The defaults are start right now and stop when the
     * item's launch ends.
     */
    public static final int AT_LAUNCH_END = 1;
    public static final int AT_NEVER = 3;
    public static final int AT_RIGHT_NOW = 2;
    public static final int AT_TIME = 4;

    public final LaunchItem item;
    public final LaunchScheduler schedule;
    public int startAt = AT_RIGHT_NOW;
    public int stopAt = AT_LAUNCH_END;
    /**
     * When set, ListScheduler.onOkPlayChanged steps its cursor back so the interrupted entry is
     * replayed.
     */
    public boolean tempBreak;
    /**
     * Only read when the matching trigger is AT_TIME.
     */
    public long startAtTime;
    public long stopAtTime;

    /**
     * Index of the item's entry in a ListScheduler list; -1 marks not found or resume-last.
     */
    public int playIndex;

    public ScheduleInfo(LaunchItem item, LaunchScheduler schedule) {
        this.item = item;
        this.schedule = schedule;
    }

    /**
     * Unknown values produce "unknow-" followed by the number, rather than failing.
     */
    public static String atToString(int at) {
        switch (at) {
            case AT_LAUNCH_END:
                return "play-end";

            case AT_NEVER:
                return "never";

            case AT_RIGHT_NOW:
                return "right-now";

            case AT_TIME:
                return "time";

            default:
                return "unknow-" + at;
        }
    }

    @Override
    public String toString() {
        // playIndex and tempBreak are not included in this text.
        return "ScheduleInfo{" +
                "item=" + item +
                ", schedule=" + schedule +
                ", startAt=" + startAt +
                ", stopAt=" + stopAt +
                ", startAtTime=" + startAtTime +
                ", stopAtTime=" + stopAtTime +
                '}';
    }

    /**
     * A null info gives null. Times are appended only for AT_TIME triggers.
     */
    public static String toLogString(ScheduleInfo info) {
        if (info == null) {
            return null;
        }
        String startStr = atToString(info.startAt);
        if (info.startAt == ScheduleInfo.AT_TIME) {
            startStr = startStr + "[" + ItemControlUtil.getDumpYearSystemClock(info.startAtTime) + "]";
        }

        String endStr = atToString(info.stopAt);
        if (info.stopAt == ScheduleInfo.AT_TIME) {
            endStr = endStr + "[" + ItemControlUtil.getDumpYearSystemClock(info.stopAtTime) + "]";
        }

        return info.schedule.logTag + " - " +  "{item:" + info.item.tag + "[" + info.item.id + "] - " +
                LaunchItem.stateToString (info.item.getState()) +
                ", startAt:" + startStr +
                ", stopAt:" + endStr +
                '}';
    }

}
