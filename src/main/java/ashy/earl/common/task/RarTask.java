/*
 * Runs a result-producing closure on whichever loop this task is posted to, and delivers the
 * result or the thrown error to a callback on the loop that was current when the task was built.
 * run does the work and posts a RelayTask to the reply loop; relay then runs the callback there
 * unless the task was canceled in between. A cancel after the work has finished posts any release
 * closure to the loop that did the work, and clearing mReleaseLoop keeps relay from posting it a
 * second time.
 */
package ashy.earl.common.task;

import ashy.earl.common.closure.Closure;
import ashy.earl.common.closure.Closure1;
import ashy.earl.common.closure.Closure2;

public class RarTask extends Task {

    private final Closure mRunClosure;
    private final Closure2 mCallbackClosure;
    private final Closure1 mReleaseClosure;

    private final MessageLoop mReplyLoop;
    private Object mResult;
    private Throwable mError;
    private MessageLoop mReleaseLoop;
    private Task mReplyTask;

    public <R, E extends Throwable> RarTask(Closure<R, E> runClosure,
            Closure2<?, R, E, ?> callbackClosure) {
        mRunClosure = runClosure;
        mCallbackClosure = callbackClosure;
        mReleaseClosure = null;
        // Must be built on a thread with a loop, either bound by doInit or from an Android Looper;
        // otherwise it throws IllegalAccessError.
        mReplyLoop = MessageLoop.current();
        if (mReplyLoop == null)
            throw new IllegalAccessError("Current thread no loopBlocked attached!");
    }

    @Override
    public void run() {
        if (isCanceled())
            return;
        Object result = null;
        Throwable error = null;
        // Any Throwable becomes the error passed to the callback, and the run closure is recycled
        // in both cases.
        try {
            result = mRunClosure.execute();
        } catch (Throwable e) {
            error = e;
        } finally {
            mRunClosure.recycle();
        }
        // Cancellation is checked again under the monitor, because a cancel can arrive while the
        // closure executes.
        synchronized (this) {
            if (isCanceled()) {
                if (mReleaseClosure != null) {
                    try {
                        mReleaseClosure.execute(result);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    mReleaseClosure.recycle();
                }
                if (mCallbackClosure != null) {
                    mCallbackClosure.recycle();
                }
                return;
            }
            mResult = result;
            mError = error;
            mReleaseLoop = MessageLoop.current();
            if (mCallbackClosure != null) {
                RelayTask relayTask = new RelayTask();
                mReplyTask = relayTask;
                mReplyLoop.postTask(relayTask);
            }
        }
    }

    @Override
    protected void onCancelLocked() {
        super.onCancelLocked();
        // mReleaseLoop is non-null only between run storing a result and relay or this method
        // posting the release.
        if (mReleaseLoop == null) {
            return;
        }

        if (mReleaseClosure != null) {
            mReleaseClosure.setParams(mResult);
            mReleaseLoop.postTask(mReleaseClosure.task());
        }
        mReleaseLoop = null;
    }

    private void relay() {
        synchronized (this) {
            if (isCanceled()) {
                if (mReleaseLoop == null) {
                    return;
                }
                if (mReleaseClosure != null) {
                    mReleaseClosure.setParams(mResult);
                    mReleaseLoop.postTask(mReleaseClosure.task());
                }
                mReleaseLoop = null;
                return;
            }
            mCallbackClosure.setParams(mResult, mError);
        }
        // The callback runs outside the monitor, after its parameters were set while holding it.
        mCallbackClosure.run();
        mCallbackClosure.recycle();
    }

    @Override
    public String toString() {
        return mRunClosure + " -> " + mCallbackClosure;
    }

    private class RelayTask extends Task {

        @Override
        public void run() {
            relay();
        }

        @Override
        public String toString() {
            return "callback:" + mCallbackClosure;
        }
    }
}
