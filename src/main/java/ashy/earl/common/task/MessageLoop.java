/*
 * Runs Task objects on a thread, a thread pool or an Android Looper, driven by a MessagePump.
 * Posted tasks go into one of two doubly linked lists guarded by the loop's own monitor: an
 * immediate FIFO list, and a delayed list kept sorted by due time. Each post asks the pump to
 * wake. The pump calls doInit once on each thread it serves, which binds the loop to that thread,
 * then calls doWork repeatedly; each call runs at most one task and returns when the pump should
 * call again. The pump's methods ending in Locked are always called with this loop's monitor held,
 * because the pumps wait and notify on that monitor.
 */
package ashy.earl.common.task;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class MessageLoop extends MessagePump.Delegate {

    private static final String TAG = "MessageLoop";
    /**
     * runAt value that marks an item as belonging to the immediate list; removeItem uses it to
     * choose which list to unlink the item from.
     */
    private static final long RUN_AT_NOW = -1;

    /**
     * Holds the loop bound to each thread by doInit; current() checks it before falling back to
     * the Looper map.
     */
    private static final ThreadLocal<MessageLoop> sThreadLocal =
            new ThreadLocal<MessageLoop>();
    /**
     * One lazily created loop per Android Looper, so repeated fromLooper calls for the same Looper
     * share one loop and one queue.
     */
    private static final HashMap<Looper, MessageLoop> sLooperLoop =
            new HashMap<Looper, MessageLoop>();
    /**
     * For each loop, a RuntimeException named after the thread that ran doInit. A later doInit for
     * the same loop chains the previous exception as its cause, so a pool loop ends up with one
     * link per pool thread.
     */
    private static final HashMap<MessageLoop, RuntimeException> CREATE_STACK =
            new HashMap<MessageLoop, RuntimeException>();

    /**
     * When true, every queue change logs the whole queue through dumpTasksLocked.
     */
    private static boolean sDebugTask;

    private final MessagePump mPump;

    // Sentinel marking the ends of the task lists.
    private static final LoopItem NOTHING = new LoopItem();
    static {
        // The sentinel's pre and next point back to itself, so list code can write through NOTHING
        // (as doWork does when a list empties) without null checks.
        NOTHING.pre = NOTHING;
        NOTHING.next = NOTHING;
    }

    /**
     * Head and tail of the immediate list; postTask relies on both being NOTHING together whenever
     * the list is empty.
     */
    private LoopItem mTasks = NOTHING;
    private LoopItem mTaskEnd = NOTHING;
    /**
     * Head of the delayed list, in ascending runAt order; items with equal runAt keep their
     * posting order.
     */
    private LoopItem mDelayTasks = NOTHING;
    private boolean mQuiting = false;

    /**
     * When non-null, postTaskAtTime rejects every task and postTask rejects every task except this
     * one.
     */
    private Task mQuitTask;

    public MessageLoop(MessagePump pump) {
        mPump = pump;
        // Starting the pump is the last step, so the fields are set up before pump threads can
        // call back into doInit or doWork.
        pump.start(this);
    }

    /**
     * Returns the loop bound to this thread by doInit, otherwise the loop for this thread's Looper
     * (created on first use), otherwise null when the thread has neither.
     */
    public static MessageLoop current() {
        MessageLoop loop = sThreadLocal.get();
        if (loop != null)
            return loop;
        return fromLooper(Looper.myLooper());
    }

    public static MessageLoop fromLooper(Looper looper) {
        if (looper == null)
            return null;
        // Lookup and creation happen under one lock, so two threads asking for the same Looper get
        // the same loop.
        synchronized (sLooperLoop) {
            MessageLoop loop = sLooperLoop.get(looper);
            if (loop != null)
                return loop;
            loop = new MessageLoop(new MessagePump.LooperPump(looper));
            sLooperLoop.put(looper, loop);
            return loop;
        }
    }

    /**
     * Starts a new thread with this name that runs the loop; a null or empty name throws
     * NullPointerException.
     */
    public static MessageLoop prepare(String name) {
        if (TextUtils.isEmpty(name))
            throw new NullPointerException("name is null!");
        MessageLoop loop = new MessageLoop(new MessagePump.SingleThreadPump(name));
        return loop;
    }

    /**
     * Starts poolSize threads, named name_0 upward, all taking tasks from this one queue.
     */
    public static MessageLoop prepare(String name, int poolSize) {
        MessageLoop loop = new MessageLoop(new MessagePump.MultiThreadPump(name, poolSize));
        return loop;
    }

    @Override
    void doInit(MessagePump p) {
        ThreadLocal<MessageLoop> th = sThreadLocal;
        MessageLoop loop = th.get();
        if (loop != null)
            throw new IllegalStateException("Current thread[" + Thread.currentThread()
                    + "has already attached loop[" + loop
                    + ",can 't attach another loop[" + this + "!!!");

        synchronized (CREATE_STACK) {
            RuntimeException preE = CREATE_STACK.get(this);
            RuntimeException e;
            if (preE != null) {
                e = new RuntimeException(Thread.currentThread().getName(), preE);
            } else {
                e = new RuntimeException(Thread.currentThread().getName());
            }
            CREATE_STACK.put(this, e);
        }

        th.set(this);
    }

    @Override
    long doWork() {
        final LoopItem item;
        long tasksWeakupTime;
        synchronized (this) {
            if (mQuiting)
                return MessagePump.WEAK_UP_TIME_NEVER;
            if (mTasks != NOTHING) {
                item = mTasks;
                mTasks = mTasks.next;
                if (mTasks == NOTHING) {
                    mTaskEnd = NOTHING;
                    tasksWeakupTime = (mDelayTasks == NOTHING ?
                            MessagePump.WEAK_UP_TIME_NEVER :
                            mDelayTasks.runAt);
                } else {
                    tasksWeakupTime = MessagePump.WEAK_UP_TIME_NOW;
                }
                // When the list has just emptied, this writes to the sentinel, which leaves it
                // unchanged because NOTHING.pre is already NOTHING.
                mTasks.pre = NOTHING;
            } else {
                if (mDelayTasks == NOTHING)
                    return MessagePump.WEAK_UP_TIME_NEVER;
                long now = SystemClock.uptimeMillis();
                if (mDelayTasks.runAt > now)
                    return mDelayTasks.runAt;
                item = mDelayTasks;
                mDelayTasks = mDelayTasks.next;
                mDelayTasks.pre = NOTHING;
                if (mDelayTasks == NOTHING) {
                    tasksWeakupTime = MessagePump.WEAK_UP_TIME_NEVER;
                } else {
                    tasksWeakupTime = mDelayTasks.runAt;
                }
            }
            if (sDebugTask) {
                dumpTasksLocked("doWork");
            }
        }
        // The item is unlinked and returned to the pool before the task runs. The task then runs
        // outside the monitor, so it can post to this loop and other threads can post meanwhile;
        // it runs only if putInQueue(null) returns true.
        item.pre = NOTHING;
        item.next = NOTHING;
        Task task = item.task;
        item.recycle();
        if (task.putInQueue(null)) {
            task.run();
        }
        return tasksWeakupTime;
    }

    /**
     * A second call does nothing. Afterwards doWork returns WEAK_UP_TIME_NEVER without running the
     * tasks still queued, and new posts are dropped with a warning.
     */
    public synchronized void quit() {
        if (mQuiting)
            return;
        mQuiting = true;
        mPump.quitLocked();
    }

    /**
     * Appends to the tail of the immediate list, so tasks run in posting order on a single-thread
     * pump. A rejected post is logged and still returns the task.
     */
    public <T extends Task> T postTask(final T task) {
        final LoopItem item = LoopItem.obtain();
        item.runAt = RUN_AT_NOW;
        item.task = task;
        item.loop = this;
        synchronized (this) {
            if (mQuiting || mQuitTask != null && mQuitTask != task) {
                RuntimeException e = new RuntimeException("post task [" + task + " on a dead loop");
                Log.w(TAG, e.getMessage(), e);
                return task;
            }
            // A false result is logged as an already canceled task, and the unused item goes back
            // to the pool.
            if (!task.putInQueue(item)) {
                Log.w(TAG, "post task [" + task + "] already canceled!!!");
                item.recycle();
                return task;
            }
            if (mTasks == NOTHING) {
                mTasks = item;
                mTaskEnd = item;
                item.pre = NOTHING;
                item.next = NOTHING;
            } else {
                if (mTaskEnd == NOTHING)
                    throw new IllegalStateException("Something wrong!");
                item.pre = mTaskEnd;
                item.next = NOTHING;
                mTaskEnd.next = item;
                mTaskEnd = item;
            }
            if (sDebugTask) {
                dumpTasksLocked("postTask");
            }
            mPump.wakeupLocked(MessagePump.WEAK_UP_TIME_NOW, SystemClock.uptimeMillis());
        }
        return task;
    }

    /**
     * runAt is now plus the delay; a zero or negative delay gives a runAt that doWork treats as
     * already due.
     */
    public <T extends Task> T postTaskDelayed(final T task, long delayMillis) {
        long now = SystemClock.uptimeMillis();
        return postTaskAtTime(task, now + delayMillis, now);
    }

    private <T extends Task> T postTaskAtTime(final T task, long runAt, long now) {
        final LoopItem item = LoopItem.obtain();
        item.runAt = runAt;
        item.task = task;
        item.loop = this;
        synchronized (this) {
            if (mQuiting || mQuitTask != null) {
                RuntimeException e = new RuntimeException("post task [" + task + " on a dead loop");
                Log.w(TAG, e.getMessage(), e);
                return task;
            }
            if (!task.putInQueue(item)) {
                Log.w(TAG, "post task [" + task + "] already canceled!!!");
                item.recycle();
                return task;
            }

            // Walks past every item with runAt at or below the new one, then inserts before the
            // first later item, or appends at the end. Example: the list holds 100 and 200 and the
            // new runAt is 150; the walk stops at 200, and the item is linked between 100 and 200.
            // A runAt of 50 stops at the head and becomes the new head.
            if (mDelayTasks != NOTHING) {
                LoopItem pre = mDelayTasks;
                while (runAt >= pre.runAt) {
                    if (pre.next == NOTHING) {
                        pre.next = item;
                        item.pre = pre;
                        item.next = NOTHING;
                        pre = null;
                        break;
                    } else {
                        pre = pre.next;
                    }
                }
                if (pre != null) {
                    if (mDelayTasks == pre) {
                        mDelayTasks = item;
                        item.pre = NOTHING;
                        item.next = pre;
                        pre.pre = item;
                    } else {
                        item.next = pre;
                        item.pre = pre.pre;
                        pre.pre.next = item;
                        pre.pre = item;
                    }
                }
            } else {
                mDelayTasks = item;
                item.pre = NOTHING;
                item.next = NOTHING;
            }
            if (sDebugTask) {
                dumpTasksLocked("postTaskAtTime");
            }
            // Wakes at once if immediate tasks are pending, otherwise at the earliest delayed
            // time, which may be an earlier item than the one just added.
            if (mTasks != NOTHING) {
                mPump.wakeupLocked(MessagePump.WEAK_UP_TIME_NOW, now);
            } else {
                mPump.wakeupLocked(mDelayTasks.runAt, now);
            }
        }
        return task;
    }

    /**
     * Logs immediate tasks, then delayed tasks with milliseconds left until due; overdue items
     * show negative values.
     */
    private void dumpTasksLocked(String reason) {
        Log.v(TAG, "dumpTasks for " + mPump + "-" + reason + "---------------");
        LoopItem pre;
        pre = mTasks;
        while (pre != NOTHING) {
            Log.v(TAG, "  " + pre.task.toString());
            pre = pre.next;
        }
        pre = mDelayTasks;
        long now = SystemClock.uptimeMillis();
        while (pre != NOTHING) {
            Log.v(TAG, "  [" + (pre.runAt - now) + "ms] " + pre.task.toString());
            pre = pre.next;
        }
    }

    /**
     * Unlinks the item from the list its runAt names, moving the head, and for the immediate list
     * the tail, when the item sits at an end. It then clears the links and returns the item to the
     * pool.
     */
    void removeItem(LoopItem item) {
        if (item == null) {
            return;
        }
        synchronized (this) {
            if (item.pre == NOTHING && item.next == NOTHING)
                return;
            if (item.runAt == RUN_AT_NOW) {
                if (item == mTasks) {
                    mTasks = item.next;
                }
                if (item == mTaskEnd) {
                    mTaskEnd = item.pre;
                }
                if (item.pre != NOTHING) {
                    item.pre.next = item.next;
                }
                if (item.next != NOTHING) {
                    item.next.pre = item.pre;
                }
            } else {
                if (item == mDelayTasks) {
                    mDelayTasks = item.next;
                }
                if (item.pre != NOTHING) {
                    item.pre.next = item.next;
                }
                if (item.next != NOTHING) {
                    item.next.pre = item.pre;
                }
            }
            if (sDebugTask) {
                dumpTasksLocked("removeItem");
            }
        }
        item.pre = NOTHING;
        item.next = NOTHING;
        item.recycle();
    }

    /**
     * List node that also carries the task, its due time and its loop. Spare nodes sit in a static
     * free list chained through recycleLink, shared by all loops.
     */
    static class LoopItem {
        private static final Object POOL_LOCK = new Object();
        private static LoopItem sPool;
        private static int sPoolSize;
        private static final int MAX_POOL_SIZE = 50;

        MessageLoop loop;
        long runAt;
        Task task;
        LoopItem pre;
        LoopItem next;
        private LoopItem recycleLink;

        /**
         * Pops a node from the free list under POOL_LOCK, or allocates a new one outside the lock
         * when the list is empty.
         */
        static LoopItem obtain() {
            synchronized (POOL_LOCK) {
                if (sPool != null) {
                    LoopItem item = sPool;
                    sPool = sPool.recycleLink;
                    item.recycleLink = null;
                    --sPoolSize;
                    return item;
                }
            }
            return new LoopItem();
        }

        /**
         * Pushes the node onto the free list, and leaves it for garbage collection once 50 are
         * pooled. pre and next are not cleared here, so callers unlink the node first, as doWork
         * and removeItem do.
         */
        void recycle() {
            synchronized (POOL_LOCK) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    recycleLink = sPool;
                    sPool = this;
                    ++sPoolSize;
                }
            }
        }

    }
}
