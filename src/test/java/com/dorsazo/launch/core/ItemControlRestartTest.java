/*
 * Checks that stopping and restarting an ItemControl, before its first item's prepared report
 * arrives, leaves that item idle and starts only the new one. Each start of the Scheduler makes a
 * fresh Item and posts it as a schedule, so the restart gives the control a second item. The task
 * posted to the main loop runs between the pass that makes the first item next and that item's
 * report.
 */
package com.dorsazo.launch.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ashy.earl.common.app.App;
import ashy.earl.common.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** New launch data restarts the control while its next item's prepared report is still pending. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ItemControlRestartTest {

    /**
     * Does nothing on start, stop or release, so only ItemControl changes its state.
     */
    static class Item extends LaunchItem<String> {
        Item() { super("test", "app"); }
        @Override protected void onStart() {}
        @Override protected void onStop() {}
        @Override protected void onRelease() {}
    }

    /** Each start posts a new item, as FullDayScheduler does for new launch data. */
    static class Scheduler extends LaunchScheduler {
        /**
         * Holds the newest item only; the test keeps the first one in a local before the restart
         * replaces it.
         */
        Item item;
        Scheduler() { super("test"); }
        @Override protected void onStart() {
            item = new Item();
            // Runs on each onStart, so the sequence start, stop, start produces two separate
            // items.
            newSchedule(item).post("start");
        }
        @Override protected void onStop() {}
        @Override protected void onItemError(LaunchItem item, boolean isPlayNow, LaunchItem.ErrorDetail detail) {}
        @Override protected void onItemEnd(LaunchItem item) {}
        @Override protected void onOkPlayChanged(boolean okToPlay, ScheduleInfo source) {}
        @Override public void dumpPlayList(StringBuilder sb, String prefix) {}
    }

    @Test
    public void droppedNextItemReportsNothing() {
        // Sets up App before the control or the test task uses App.getMainLoop.
        App.appOnCreate(RuntimeEnvironment.getApplication());
        Scheduler scheduler = new Scheduler();
        ItemControl control = new ItemControl("normal", scheduler);
        control.start();
        Item first = scheduler.item;
        // Runs after the pass that makes the first item next, before its prepared report.
        App.getMainLoop().postTask(new Task() {
            @Override
            public void run() {
                control.stop();
                control.start();
            }
        });
        // idle runs every queued task in order: the first pass, then the stop and start, then
        // whatever the restart queues.
        shadowOf(Looper.getMainLooper()).idle();
        // The first item's late prepared report must not start it, so it stays at STATE_IDLE.
        assertEquals(LaunchItem.STATE_IDLE, first.getState());
        assertEquals(LaunchItem.STATE_STARTED, scheduler.item.getState());
    }
}
