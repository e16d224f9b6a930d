package ashy.earl.common.task;

/**
 * A unit of work a MessageLoop queues. It is queued at most once at a time, and may be posted
 * again after it ran. Once canceled it never runs.
 */
public abstract class Task implements Runnable {
    private MessageLoop.LoopItem mItem;
    private boolean mCanceled;

    /**
     * A non-null item means the task was queued, null means it is about to run.
     *
     * @return false once the task is canceled.
     */
    final synchronized boolean putInQueue(MessageLoop.LoopItem item) {
        if (mCanceled)
            return false;
        mItem = item;
        return true;
    }

    public final void cancel() {
        MessageLoop.LoopItem item;
        synchronized (this) {
            if (mCanceled)
                return;
            mCanceled = true;
            onCancelLocked();
            item = mItem;
            mItem = null;
        }
        // The item may have been recycled and reused by now, so it is removed only while it still
        // holds this task.
        if (item != null && item.task == this && item.loop != null) {
            item.loop.removeItem(item);
        }
    }

    public synchronized boolean isCanceled() {
        return mCanceled;
    }

    protected void onCancelLocked() {
    }
}
