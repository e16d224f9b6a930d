/*
 * Records named, timestamped marks for one piece of work and prints them as a timeline showing the
 * time between marks. Marks are collected with addMark until finish closes the tracker and sorts
 * any sub-trackers by finish time. logTracker then prints a total line and one line per mark, and
 * prints each sub-tracker after the first mark at or after that sub-tracker's finish time. addMark
 * and finish lock on the tracker, but logging reads the marks without that lock.
 */
package ashy.earl.common.task;

import android.annotation.TargetApi;
import android.os.Looper;
import android.os.SystemClock;

import ashy.earl.common.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@TargetApi(9)
public class MarkTracker {

    private static final String PREFIX = "...";

    private static Thread sMainThread = Looper.getMainLooper().getThread();
    private static TrackerComparator sTrackerComparator = new TrackerComparator();
    private static boolean sEnableLog = false;
    final private String mTrackTag;
    private List<Mark> mMarks = new ArrayList<Mark>();
    private LinkedList<MarkTracker> mSubTrackers;
    private String mFinishTitle;
    private long mFinishTime;
    private boolean mFinished;

    public MarkTracker(String tag) {
        mTrackTag = tag;
    }

    public static void enableLog(boolean enable) {
        sEnableLog = enable;
    }

    /**
     * True when enableLog(true) has been called or L.loggable("Job", L.DEBUG) returns true.
     */
    public static boolean shouldLog() {
        return (sEnableLog || L.loggable("Job", L.DEBUG));
    }

    public void addMark(String title) {
        Mark m = new Mark(Thread.currentThread().getId(), title, SystemClock.uptimeMillis());
        synchronized (this) {
            if (mFinished) {
                L.w("MarkTracker", "add mark after finished, mark:%s", title);
                return;
            }
            mMarks.add(m);
        }
    }

    /**
     * Spans only the first to the last mark, e.g. marks at 100 and 350 ms give 250; with no marks
     * it is 0.
     */
    private long getTotalDuration() {
        if (mMarks.size() == 0) {
            return 0;
        }

        long firstTime = mMarks.get(0).time;
        long lastTime = mMarks.get(mMarks.size() - 1).time;
        return lastTime - firstTime;
    }

    public void logTracker(String tag) {
        logTracker(tag, false);
    }

    public void logTracker(String tag, boolean highLight) {
        long total = getTotalDuration();
        String totalStr = String.format(Locale.CHINA, "%s(%-4d ms) %s", tag, total, mFinishTitle);
        if (highLight) {
            L.e(mTrackTag, totalStr);
        } else {
            L.i(mTrackTag, totalStr);
        }

        if (mMarks.isEmpty()) {
            return;
        }

        long last = mMarks.get(0).time;
        LinkedList<MarkTracker> subTrakcers = null;
        if (mSubTrackers != null && !mSubTrackers.isEmpty()) {
            // A copy is polled during logging, so the tracker's own sub-tracker list stays intact
            // for later calls.
            subTrakcers = new LinkedList<MarkTracker>(mSubTrackers);
        }

        for (Mark m : mMarks) {
            long now = m.time;
            // Each line shows the gap since the previous mark; the first mark's delta is always 0
            // because last starts at its time.
            long delta = now - last;
            String msg = String.format(Locale.CHINA, "%s(+%-4d) [%-4d] %s", tag, delta, m.threadId,
                    m.mark);
            if (highLight) {
                L.w(mTrackTag, msg);
            } else {
                L.d(mTrackTag, msg);
            }
            logSubTracker(subTrakcers, now, tag, highLight);
            last = now;
        }
    }

    private void logSubTracker(LinkedList<MarkTracker> subTrakcers, long now, String tag,
                               boolean highLight) {
        if (subTrakcers == null || subTrakcers.isEmpty()) {
            return;
        }

        // Sub-trackers are in finish-time order, so if the earliest has not finished by this mark,
        // none have. E.g. with marks at 100 and 150 and a sub-tracker finished at 120, it prints
        // after the 150 mark; one that finishes after the last mark is never printed.
        if (subTrakcers.getFirst().mFinishTime > now) {
            return;
        }

        while (!subTrakcers.isEmpty()) {
            MarkTracker tracker = subTrakcers.getFirst();
            if (tracker.mFinishTime <= now) {
                // Nested output gets the parent tag plus "...", so its lines stand out under the
                // parent's.
                tracker.logTracker(tag + PREFIX, highLight);
                subTrakcers.pollFirst();
            } else {
                break;
            }
        }
    }

    public void finish(String finishTitle) {
        synchronized (this) {
            if (mFinished) {
                L.w(mTrackTag, "already finished!");
                return;
            }
            mFinished = true;
            mFinishTime = SystemClock.uptimeMillis();
        }
        // Sorting here matters because logSubTracker relies on the sub-trackers being ordered by
        // finish time.
        mFinishTitle = finishTitle;
        if (mSubTrackers != null) {
            Collections.sort(mSubTrackers, sTrackerComparator);
        }
    }

    public static class Mark {
        public final long threadId;
        public final String mark;
        public final long time;

        private Mark(long threadId, String mark, long time) {
            this.threadId = threadId;
            this.mark = mark;
            this.time = time;
        }
    }

    private static class TrackerComparator implements Comparator<MarkTracker> {

        @Override
        public int compare(MarkTracker lhs, MarkTracker rhs) {
            return (int) (lhs.mFinishTime - rhs.mFinishTime);
        }

    }
}
