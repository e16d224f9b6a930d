/*
 * Caches one value produced by a Fetcher so that only one thread fetches while other callers wait
 * for its result. fetchOnceOrWait returns cached data, waits when another fetch is running
 * (mFetcher set), or becomes the fetcher itself. Results are stored through putResult, which
 * clears mFetcher and wakes waiters; invalid empties the cache.
 */
package com.dorsazo.util;

import android.os.SystemClock;

public class PropCache<R, E extends Throwable> {

    public static class AsyncRstException extends RuntimeException {}

    public interface Fetcher<R, E extends Throwable> {
        R fetch() throws E;
    }

    private R mData;
    private E mError;
    private Fetcher<R, E> mFetcher;

    public synchronized void invalid() {
        // Waiters are woken only when something was actually cleared.
        if (mData != null || mError != null) {
            mData = null;
            mError = null;
            notifyAll();
        }
    }

    /**
     * Get data immediately, or fetch data if no other thread is fetching.
     */
    public R fetchOnceOrWait(long timeout, Fetcher<R, E> fetcher) throws E {
        synchronized (this) {
            if (mData != null) {
                return mData;
            }
            if (mFetcher != null) {
                return waitLocked(timeout);
            }
            // Claimed under the lock, but fetch runs outside it, so other callers block in
            // waitLocked instead of starting a second fetch.
            mFetcher = fetcher;
        }
        try {
            R data = fetcher.fetch();
            putResult(data, null);
            return data;
        } catch (AsyncRstException ignored) {
            putResult(null, null);
            return null;
        } catch (Throwable throwable) {
            @SuppressWarnings("unchecked")
            E error = (E)throwable;
            putResult(null, error);
            throw error;
        }
    }

    public synchronized R getData() {
        return mData;
    }

    private R waitLocked(long timeout) throws E {
        long time = SystemClock.uptimeMillis();
        Object data;
        // wait releases the monitor; each notifyAll wakes the loop, which rechecks and waits only
        // the time left, returning null on timeout or interrupt.
        while ((data = mData) == null && mError == null) {
            long consumed = SystemClock.uptimeMillis() - time;
            long wait = timeout - consumed;
            if (wait <= 0) {
                return null;
            }
            try {
                wait(wait);
            } catch (InterruptedException ignored) {
                return null;
            }
        }
        if (data == null) {
            throw mError;
        }
        @SuppressWarnings("unchecked")
        R rst = (R)data;
        return rst;
    }

    public void putResult(R data) {
        // Null is ignored, so this overload can deliver a value but never clears one.
        if (data == null){
            return;
        }
        synchronized(this){
            this.mData = data;
            this.mError = null;
            this.mFetcher = null;
            this.notifyAll();
        }
    }
    private synchronized void putResult(R data, E err) {
        mData = data;
        mError = err;
        mFetcher = null;
        notifyAll();
    }
}
