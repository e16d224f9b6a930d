/*
 * Checks MessageLoop on the main looper, whose clock Robolectric keeps paused. Immediate tasks run
 * on idle(), and delayed tasks run only once the clock is moved past their delay, in delay order.
 * A canceled task never runs, and a Task that has already run can be posted again. record() builds
 * a Task that appends its name to mRan.
 */
package ashy.earl.common.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ashy.earl.common.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageLoopTest {
    private final List<String> mRan = new ArrayList<>();

    private Task record(final String name) {
        return new Task() {
            @Override
            public void run() {
                mRan.add(name);
            }
        };
    }

    @Test
    public void runsPostedAndDelayedTasksInOrderAndSkipsCanceledOnes() {
        MessageLoop loop = App.getMainLoop();
        Task again = loop.postTask(record("now"));
        loop.postTaskDelayed(record("late"), 200);
        loop.postTaskDelayed(record("soon"), 100);
        loop.postTaskDelayed(record("canceled-delayed"), 150).cancel();
        // idle() runs only the work that is due now; the clock does not move, so every delayed
        // task stays queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("now"), mRan);

        // a task may be posted again once it ran; a canceled task never runs, even when it is
        // the only one queued
        loop.postTask(again);
        loop.postTask(record("canceled-alone")).cancel();
        // Moving the clock 200 ms reaches soon at 100 and late at 200, while canceled-delayed at
        // 150 is skipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("now", "now", "soon", "late"), mRan);
        // cancel() marks the Task object itself, so posting the same object again still does not
        // run it and mRan stays at four entries.
        loop.postTask(again).cancel();
        loop.postTask(again);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, mRan.size());
    }
}
