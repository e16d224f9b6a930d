/*
 * Base class for a one-shot unit of work that moves from created to started to exactly one
 * finished state: ok, error or cancel. Subclasses implement onStart and later call one of the
 * finishWith methods. Every state change must happen on the thread that built the job, or an
 * IllegalAccessError is thrown. Each job owns a MarkTracker named after its track name, which
 * records timed marks from construction to finish and logs them when logging is enabled.
 */
package ashy.earl.common.task;

import android.util.SparseArray;

public abstract class Job {
    public static final int STATE_CREATED = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_FINISH_WITH_OK = 3;
    public static final int STATE_FINISH_WITH_ERROR = 4;
    public static final int STATE_FINISH_WITH_CANCEL = 5;

    private final Thread mCreateThread;

    private final String mTrackName;

    /**
     * Holds an exception created at the first finish, so a second finish attempt can report where
     * the first one happened as its cause.
     */
    private RuntimeException mFinishTrack;

    @SuppressWarnings("unused")
    private SparseArray<Task> mTrackedTasks = new SparseArray<Task>();

    protected MarkTracker mTracker;
    private int mState = STATE_CREATED;


    public Job(String trackName) {
        mTrackName = trackName;
        mTracker = new MarkTracker(mTrackName);
        mTracker.addMark("job-create");
        mCreateThread = Thread.currentThread();
    }

    private void throwIfNotCreaterThread() {
        if (Thread.currentThread() != mCreateThread) {
            throw new IllegalAccessError("This method must access in creater thread["
                    + mCreateThread + "], current is: " + Thread.currentThread());
        }
    }

    private void throwIfFinished() {
        if (mState == STATE_FINISH_WITH_CANCEL || mState == STATE_FINISH_WITH_ERROR
                || mState == STATE_FINISH_WITH_OK) {
            if (mFinishTrack != null) {
                throw new RuntimeException("Job already finished!", mFinishTrack);
            } else {
                throw new IllegalAccessError("Job already finished!");
            }
        }
    }

    public final void start() {
        throwIfNotCreaterThread();

        // Starting a job that has already finished is silently ignored, while starting a running
        // job a second time throws.
        if (isFinished()) {
            return;
        }

        if (mState != STATE_CREATED) {
            throw new IllegalAccessError("already started! - " + mState);
        }

        mState = STATE_STARTED;
        onStart();
    }

    /**
     * Starting this job, override this method to implement your our of job.
     */
    protected abstract void onStart();

    protected void finishWithOk(String tag) {
        finishWithOk(tag, "");
    }

    protected void finishWithOk(String tag, String message) {
        throwIfNotCreaterThread();
        throwIfFinished();
        // This exception's stack trace records where the job finished; throwIfFinished attaches it
        // when a later finish is attempted.
        mFinishTrack = new RuntimeException();
        mState = STATE_FINISH_WITH_OK;
        mTracker.addMark(tag);
        // The finishing tag is recorded as the last mark before the tracker closes, and any
        // addMark call after this is dropped by the tracker.
        mTracker.finish(tag);
        if (MarkTracker.shouldLog()) {
            mTracker.logTracker(message);
        }
    }

    protected void finishWithError(String tag) {
        finishWithError(tag, "");
    }

    protected void finishWithError(String tag, String message) {
        throwIfNotCreaterThread();
        throwIfFinished();
        mFinishTrack = new RuntimeException();
        mState = STATE_FINISH_WITH_ERROR;
        mTracker.addMark(tag);
        mTracker.finish(tag);
        if (MarkTracker.shouldLog()) {
            // Error and cancel finishes log with highlight, while ok finishes use the plain log
            // levels.
            mTracker.logTracker(message, true);
        }

    }

    protected void finishWithCancel(String tag) {
        finishWithCancel(tag, "");
    }

    protected void finishWithCancel(String tag, String message) {
        throwIfNotCreaterThread();
        throwIfFinished();
        mFinishTrack = new RuntimeException();
        mState = STATE_FINISH_WITH_CANCEL;
        mTracker.addMark(tag);
        mTracker.finish(tag);
        if (MarkTracker.shouldLog()) {
            mTracker.logTracker(message, true);
        }
    }

    protected void addMark(String tag) {
        mTracker.addMark(tag);
    }

    public boolean isFinished() {
        return mState == STATE_FINISH_WITH_CANCEL || mState == STATE_FINISH_WITH_ERROR
                || mState == STATE_FINISH_WITH_OK;
    }
}
