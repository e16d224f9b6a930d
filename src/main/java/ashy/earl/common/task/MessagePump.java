/*
 * Drives a Delegate, which here is a MessageLoop: the pump calls doInit on each thread it serves,
 * then calls doWork repeatedly and uses its return value to decide when to call again. The
 * delegate calls wakeupLocked when work is posted and quitLocked to stop, holding its own monitor
 * in both cases. The thread pumps also wait and notify on that monitor. SingleThreadPump and
 * MultiThreadPump block their own threads; LooperPump schedules Handler messages on an Android
 * Looper instead. Wake-up times are SystemClock.uptimeMillis values, apart from two negative
 * sentinels.
 */
package ashy.earl.common.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class MessagePump {

    /**
     * Both sentinels are negative, so they cannot collide with uptime values; the pumps reject any
     * other negative value returned by doWork.
     */
    protected static final long WEAK_UP_TIME_NEVER = -1;
    protected static final long WEAK_UP_TIME_NOW = -2;
    protected Delegate mDelegate;

    void start(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * weakupTime is a sentinel or an absolute uptime; now is the caller's clock reading, which
     * resolves WEAK_UP_TIME_NOW.
     */
    abstract void wakeupLocked(long weakupTime, long now);

    abstract void quitLocked();

    static abstract class Delegate {
        abstract void doInit(MessagePump pump);

        abstract long doWork();
    }

    /**
     * Every thread runs the same run(), so each one binds the shared loop through doInit and
     * competes for tasks; wakeups use notifyAll, so any waiting thread may take the work.
     */
    public static class MultiThreadPump extends MessagePump implements Runnable {
        private static final String TAG = "MultiThreadPump";

        private boolean mQuiting;
        /**
         * Earliest wake-up requested since the last reset; Long.MAX_VALUE means no request. Read
         * and written only under the delegate's monitor.
         */
        private long mWeakupTime = Long.MAX_VALUE;
        private final Thread mThreads[];

        public MultiThreadPump(String name, int preSize) {
            Thread[] threads = new Thread[preSize];
            for (int i = 0; i < preSize; ++i) {
                threads[i] = new Thread(this, name + "_" + i);
            }
            mThreads = threads;
        }

        @Override
        void start(Delegate delegate) {
            // The threads are started only after mDelegate is set, so run() always finds the
            // delegate.
            super.start(delegate);
            for (Thread t : mThreads) {
                t.start();
            }
        }

        @Override
        void quitLocked() {
            mQuiting = true;
            // Needs the delegate's monitor held, as quit provides. Every waiting thread wakes,
            // sees mQuiting and returns.
            mDelegate.notifyAll();
        }

        @Override
        void wakeupLocked(long weakupTime, long now) {
            if (mQuiting) {
                Log.w(TAG, mThreads[0] + " wakeupLocked after quiting!!!");
                return;
            }
            if (weakupTime == WEAK_UP_TIME_NEVER)
                return;
            if (weakupTime == WEAK_UP_TIME_NOW)
                weakupTime = now;
            if (weakupTime < mWeakupTime) {
                mWeakupTime = weakupTime;
                mDelegate.notifyAll();
            }
        }

        @Override
        public void run() {
            Delegate delegate = mDelegate;
            delegate.doInit(this);
            for (;;) {
                long nextWeakup;
                synchronized (delegate) {
                    if (mQuiting)
                        return;
                    // Reset under the monitor before doWork, so wake-up requests made during
                    // doWork are kept for the inner loop instead of being erased.
                    mWeakupTime = Long.MAX_VALUE;
                }
                nextWeakup = delegate.doWork();
                // Decides how long to wait: NOW loops at once; NEVER waits for a notify unless a
                // request arrived; a time keeps the earlier of it and mWeakupTime. wait releases
                // the monitor so posts can get in, and any return (notify, timeout or interrupt)
                // recomputes. Example: doWork returns 1000 at now 900, so wait 100 ms. A post at
                // 950 records 950 and notifies; 950 minus now is then not positive, so the loop
                // breaks to doWork.
                for (;;) {
                    synchronized (delegate) {
                        if (mQuiting)
                            return;
                        if (nextWeakup == WEAK_UP_TIME_NOW) {
                            break;
                        }
                        long now = SystemClock.uptimeMillis();
                        long waitTime;
                        if (nextWeakup == WEAK_UP_TIME_NEVER) {
                            if (mWeakupTime == Long.MAX_VALUE)
                                waitTime = Long.MAX_VALUE;
                            else
                                waitTime = mWeakupTime - now;
                        } else if (nextWeakup < 0) {
                            throw new IllegalStateException("nextWakeup < 0 : " + nextWeakup);
                        } else if (nextWeakup < mWeakupTime) {
                            mWeakupTime = nextWeakup;
                            waitTime = mWeakupTime - now;
                        } else {
                            waitTime = mWeakupTime - now;
                        }

                        if (waitTime == Long.MAX_VALUE) {
                            try {
                                delegate.wait();
                            } catch (InterruptedException e) {
                            }
                        } else if (waitTime <= 0) {
                            break;
                        } else {
                            try {
                                delegate.wait(waitTime);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "ThreadsPump-" + mThreads[0].getName();
        }
    }

    /**
     * Same scheduling as MultiThreadPump, but with one thread, so tasks run one at a time.
     */
    static class SingleThreadPump extends MessagePump implements Runnable {
        private static final String TAG = "SingleThreadPump";

        private boolean mQuiting;
        private long mWeakupTime = Long.MAX_VALUE;
        private final Thread mThread;

        public SingleThreadPump(String name) {
            mThread = new Thread(this, name);
        }

        @Override
        void start(Delegate delegate) {
            super.start(delegate);
            mThread.start();
        }

        @Override
        public void run() {
            Delegate delegate = mDelegate;
            delegate.doInit(this);
            for (;;) {
                long nextWeakup;
                synchronized (delegate) {
                    if (mQuiting)
                        return;
                    mWeakupTime = Long.MAX_VALUE;
                }
                nextWeakup = delegate.doWork();
                // Same wait computation as MultiThreadPump.run; an interrupt only causes a
                // recomputation.
                for (;;) {
                    synchronized (delegate) {
                        if (mQuiting)
                            return;
                        if (nextWeakup == WEAK_UP_TIME_NOW) {
                            break;
                        }
                        long now = SystemClock.uptimeMillis();
                        long waitTime;
                        if (nextWeakup == WEAK_UP_TIME_NEVER) {
                            if (mWeakupTime == Long.MAX_VALUE)
                                waitTime = Long.MAX_VALUE;
                            else
                                waitTime = mWeakupTime - now;
                        } else if (nextWeakup < 0) {
                            throw new IllegalStateException("nextWakeup < 0 : " + nextWeakup);
                        } else if (nextWeakup < mWeakupTime) {
                            mWeakupTime = nextWeakup;
                            waitTime = mWeakupTime - now;
                        } else {
                            waitTime = mWeakupTime - now;
                        }

                        if (waitTime == Long.MAX_VALUE) {
                            try {
                                delegate.wait();
                            } catch (InterruptedException e) {
                            }
                        } else if (waitTime <= 0) {
                            break;
                        } else {
                            try {
                                delegate.wait(waitTime);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }

        @Override
        void quitLocked() {
            mQuiting = true;
            mDelegate.notifyAll();
        }

        @Override
        void wakeupLocked(long weakupTime, long now) {
            if (mQuiting) {
                Log.w(TAG, mThread + " wakeupLocked after quiting!!!");
                return;
            }
            if (weakupTime == WEAK_UP_TIME_NEVER)
                return;
            if (weakupTime == WEAK_UP_TIME_NOW)
                weakupTime = now;
            if (weakupTime < mWeakupTime) {
                mWeakupTime = weakupTime;
                mDelegate.notifyAll();
            }
        }

        @Override
        public String toString() {
            return "threadPump-" + mThread.getName();
        }
    }

    /**
     * Calls doWork inside handleMessage on the Looper's thread, sharing that thread with the
     * Looper's other messages.
     */
    static class LooperPump extends MessagePump implements Handler.Callback {
        private static final String TAG = "LooperPump";
        private static final int MSG_RUN_TASK = 123456;
        /**
         * Limit on the send count kept in mMsgCount; past it, queued run messages are cleared.
         */
        private static final int MAX_MSG_COUNT = 50;
        /**
         * Milliseconds one handleMessage may spend on back-to-back tasks before yielding the
         * Looper.
         */
        private static final long MAX_RUN_TIME = 3;

        private boolean mQuiting;
        private AtomicInteger mMsgCount = new AtomicInteger();
        /**
         * Time of the earliest scheduled run message; guarded by the delegate's monitor.
         */
        private long mWeakupTime = Long.MAX_VALUE;
        private final Handler mHandler;

        LooperPump(Looper looper) {
            mHandler = new Handler(looper, this);
        }

        @Override
        public boolean handleMessage(Message msg) {
            mMsgCount.decrementAndGet();
            long startAt = SystemClock.uptimeMillis();
            long deadline = startAt;
            Delegate delegate = mDelegate;
            for (;;) {
                long nextWakeup;
                synchronized (delegate) {
                    if (mQuiting)
                        return true;
                    // The recorded time is cleared only if it is not after this message's start,
                    // meaning this message served it. A later recorded time stands for a message
                    // still pending and is kept, so wakeupLocked skips requests at or after it.
                    if (mWeakupTime <= deadline)
                        mWeakupTime = Long.MAX_VALUE;
                }
                nextWakeup = delegate.doWork();
                if (nextWakeup == WEAK_UP_TIME_NEVER)
                    break;
                long now = SystemClock.uptimeMillis();
                if (nextWakeup == WEAK_UP_TIME_NOW) {
                    if (now - startAt >= MAX_RUN_TIME)
                        nextWakeup = now;
                    else
                        continue;
                } else if (nextWakeup < 0) {
                    throw new IllegalStateException("nextWakeup < 0 : " + nextWakeup);
                }
                // wakeupLocked needs the delegate's monitor, which doWork has released by this
                // point.
                synchronized (delegate) {
                    wakeupLocked(nextWakeup, now);
                }
                break;
            }
            return true;
        }

        @Override
        void quitLocked() {
            mQuiting = true;
            // Drops scheduled run messages; a message already being handled sees mQuiting and
            // returns.
            mHandler.removeMessages(MSG_RUN_TASK);
        }

        @Override
        void wakeupLocked(long weakupTime, long now) {
            if (mQuiting) {
                Log.w(TAG, mHandler.getLooper().getThread() + " wakeupLocked after quiting!!!");
                return;
            }
            if (weakupTime == WEAK_UP_TIME_NEVER)
                return;
            if (weakupTime == WEAK_UP_TIME_NOW) {
                if (mWeakupTime <= now)
                    return;
                mWeakupTime = now;
                if (mMsgCount.incrementAndGet() > MAX_MSG_COUNT) {
                    mMsgCount.set(0);
                    mHandler.removeMessages(MSG_RUN_TASK);
                }
                mHandler.sendEmptyMessageAtTime(MSG_RUN_TASK, now);
            } else if (weakupTime < mWeakupTime) {
                mWeakupTime = weakupTime;
                if (mMsgCount.incrementAndGet() > MAX_MSG_COUNT) {
                    mMsgCount.set(0);
                    mHandler.removeMessages(MSG_RUN_TASK);
                }
                mHandler.sendEmptyMessageAtTime(MSG_RUN_TASK, weakupTime);
            }
        }

        @Override
        void start(final Delegate delegate) {
            super.start(delegate);
            if (mHandler.getLooper() == Looper.myLooper()) {
                delegate.doInit(this);
            } else {
                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        delegate.doInit(LooperPump.this);
                    }
                });
            }
        }

        @Override
        public String toString() {
            return "looperPump-" + mHandler.getLooper().getThread().getName();
        }
    }
}
