/*
 * Drives one playable item through a state machine bound to the thread and MessageLoop that
 * constructed it. Subclasses announce readiness, failure and natural end with reportPrepared,
 * reportError and reportPlayEnd. Each of these posts a task to the creating loop, and the task's
 * callback re-checks the state before calling setState, which logs and notifies the listener
 * stored by reportPrepared. Callers drive start, stop, pause, resume and release synchronously:
 * each throws IllegalStateException from a wrong state, stores the new state and then invokes the
 * subclass hook. The usual order is idle, prepared, started (optionally paused and resumed), end,
 * then stopped or error, then released.
 */
package com.dorsazo.launch.core;

import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.L;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class LaunchItem<T> {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARED = 3;
    public static final int STATE_STARTED = 4;
    public static final int STATE_END = 5;
    public static final int STATE_STOPED = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_RELEASED = 8;
    public static final int STATE_PAUSED = 9;

    /**
     * Maps a state constant to its log name; any other value, such as 2, falls through to
     * "unknow-" followed by the number.
     */
    public static String stateToString(int state){
        switch (state){
            case STATE_IDLE: return "idle";
            case STATE_PREPARED: return "prepared";
            case STATE_STARTED: return "started";
            case STATE_END: return "play-end";
            case STATE_STOPED: return "stoped";
            case STATE_ERROR: return "error";
            case STATE_RELEASED: return "released";
            case STATE_PAUSED: return "paused";

            default: return "unknow-" + state;
        }
    }

    /**
     * Receives every state change made through setState, on the creating thread, after the new
     * state has been stored.
     */
    public interface ItemListener {
        void onItemStateChanged(LaunchItem item, int state);
    }
    /**
     * Subclass-supplied error description; it is handed to reportError, kept as the last error and
     * formatted into the error log line.
     */
    public interface ErrorDetail {
        String debugMsg();
    }

    public final String tag;
    public final long id;

    /**
     * Per-tag counters shared by all items, holding the last id handed out for each tag.
     */
    private static Map<String, Integer> sLastIds = new HashMap<>();

    /**
     * Returns one more than the tag's last id, starting at 1: the first two items tagged "a" get 1
     * and 2, while a first item tagged "b" gets 1 again, so ids are unique only within a tag.
     */
    private int getNextId(){
        Integer last = sLastIds.get(tag);
        int id = (last == null ? 0 : last.intValue()) + 1;
        sLastIds.put(tag, id);
        return id;
    }
    /**
     * Captures the current thread and MessageLoop, so the item must be built on the thread whose
     * loop will run its report callbacks.
     */
    public LaunchItem(String tag, T data) {
        this.data = data;
        this.mCreateLoop = MessageLoop.current();
        mCreateThread = Thread.currentThread();
        this.tag = tag;
        this.id = getNextId();
    }

    /**
     * Guards accessors and transitions; a call from any thread other than the constructing one
     * throws IllegalAccessError.
     */
    private void throwIfWrongThread() {
        if (Thread.currentThread() != mCreateThread)
            throw new IllegalAccessError(
                    "This method must be invoked in create loop["+mCreateThread+"], current is: " + Thread.currentThread());
    }

    private void setState(int newState, String event) {
        setState(newState, event, null);
    }

    /**
     * A repeat of the current state is dropped without logging or notifying. Transitions to error
     * log at WARN together with the extra text, all others at DEBUG. Every transition is reachable
     * only after reportPrepared has stored the listener, since leaving idle requires its posted
     * callback.
     */
    private void setState(int newState, String event, String extra) {
        if (mState == newState)
            return;

        if (newState == STATE_ERROR) {
            if (L.loggable("launch", L.WARN)) {
                if (extra == null)
                    L.w("launch", "%s[%d]~ %s: %s -> %s", tag, id, event, stateToString(mState), stateToString(newState));
                else
                    L.w("launch", "%s[%d]~ %s: %s -> %s, %s", tag, id, event, stateToString(mState), stateToString(newState), extra);
            }
        } else {
            if (L.loggable("launch", L.DEBUG)) {
                if (extra == null)
                    L.d("launch", "%s[%d]~ %s: %s -> %s", tag, id, event, stateToString(mState), stateToString(newState));
                else
                    L.d("launch", "%s[%d]~ %s: %s -> %s, %s", tag, id, event, stateToString(mState), stateToString(newState), extra);
            }
        }

        // The state is stored before the callback, so a listener that calls getState sees the new
        // value.
        mState = newState;
        mItemListener.onItemStateChanged(this, newState);
    }

    /**
     * Null-safe log label such as "video[3] - started"; it reads the state without the thread
     * check.
     */
    public static String toLogString(LaunchItem item){
        if(item == null){
            return null;
        }
        return item.tag+"["+item.id+"] - "+stateToString(item.mState);
    }

    private final Thread mCreateThread;
    protected final MessageLoop mCreateLoop;
    /**
     * Pending report tasks; each is non-null only between posting and either its callback or its
     * cancellation.
     */
    private Task mReportPrepareTask;
    private Task mReportErrorTask;
    private ErrorDetail mLastError;
    private Task mReportPlayEndTask;
    private int mState = STATE_IDLE;
    private ItemListener mItemListener;
    protected final T data;

    public int getState() {
        throwIfWrongThread();
        return mState;
    }
    public T getData(){
        return data;
    }

    /**
     * Accepted only while idle and while no error report is pending, though the listener is stored
     * even in the second case. Calling it again before the callback cancels the earlier task, so
     * only one prepared transition is queued.
     */
    protected final void reportPrepared(ItemListener listener) {
        throwIfWrongThread();

        if (mState != STATE_IDLE) {
            if(L.loggable("launch", L.WARN)) {
                L.w("launch", new RuntimeException(), "%s[%d]~ reportPrepared ignore by state[%s], must be state[%s]", tag, id, stateToString(mState), stateToString(STATE_IDLE));
            }
            return;
        }

        mItemListener = listener;
        if (mReportErrorTask != null) {
            if(L.loggable("launch", L.WARN)) {
                L.w("launch", "%s[%d]~ reportPrepared ignore by ongoing error report", tag, id);
            }
            return;
        }

        cancelReportPreparedLocked();
        // Posting instead of calling didPrepared directly means the listener hears of the
        // transition on a later loop turn, not from inside the subclass's call.
        mReportPrepareTask = Earl.bind(didPrepared, this).task();
        mCreateLoop.postTask(mReportPrepareTask);
    }

    void cancelReportPreparedLocked() {
        if (mReportPrepareTask != null) {
            mReportPrepareTask.cancel();
            mReportPrepareTask = null;
        }
    }

    /**
     * Static closure descriptor: Earl.bind pairs it with an item, and run forwards to that item's
     * private didPrepared.
     */
    private static final Method0_0<LaunchItem, Void> didPrepared = new Method0_0<LaunchItem, Void>(LaunchItem.class, "didPrepared") {
        @Override
        public Void run(LaunchItem p0, Params0 params) {
            p0.didPrepared();
            return null;
        }
    };

    /**
     * Re-checks idle because the state may have changed between posting and running.
     */
    private void didPrepared() {
        mReportPrepareTask = null;
        if (mState != STATE_IDLE) {
            if(L.loggable("launch", L.WARN)) {
                L.w("launch", "%s[%d]~ didPrepared ignore by state[%s], must be state[%s]", tag, id, stateToString(mState), stateToString(STATE_IDLE));
            }
            return;
        }
        setState(STATE_PREPARED, "didPrepared");
    }

    /**
     * Accepted from prepared, started or end; reports from idle, paused, stopped, error or
     * released are logged and dropped. Only the first pending error is kept, and it cancels
     * pending prepared and play-end reports so the error is the transition that lands.
     */
    protected final void reportError(ErrorDetail detail) {
        throwIfWrongThread();

        if (mState != STATE_PREPARED && mState != STATE_END && mState != STATE_STARTED) {
            if(L.loggable("launch", L.WARN)) {
                L.w("launch", "%s[%d]~ reportError ignore by state[%s], error:%s", tag, id, stateToString(mState), detail);
            }
            return;
        }

        if (mReportErrorTask != null) {
            if(L.loggable("launch", L.WARN)) {
                L.w("launch", "%s[%d]~ reportError ignore by ongoing error report, error:%s", tag, id, detail);
            }
            return;
        }

        if(L.loggable("launch", L.WARN)) {
            L.w("launch", "%s[%d]~ reportError, error:%s", tag, id, detail);
        }

        cancelReportPreparedLocked();
        cancelReportPlayEnd();

        mReportErrorTask = Earl.bind(didError, this, detail).task();
        mCreateLoop.postTask(mReportErrorTask);
    }

    private void cancelReportErrorLocked() {
        if (mReportErrorTask == null)
            return;
        mReportErrorTask.cancel();
        mReportErrorTask = null;
    }

    private static final Method1_0<LaunchItem, Void, ErrorDetail> didError = new Method1_0<LaunchItem, Void, ErrorDetail>(LaunchItem.class, "didError") {
        @Override
        public Void run(LaunchItem p0, Params1<ErrorDetail> p1) {
            p0.didError(p1.p1);
            return null;
        }
    };

    /**
     * Runs on the creating loop; if stop moved the item to stopped in the meantime, the error is
     * discarded and mLastError keeps its previous value.
     */
    private void didError(ErrorDetail detail) {
        mReportErrorTask = null;
        if (mState != STATE_PREPARED && mState != STATE_END && mState != STATE_STARTED) {
            if(L.loggable("launch", L.WARN)) {
                L.w("launch", "%s[%d]~ didError ignore by state[%s], error:%s", tag, id, stateToString(mState), detail);
            }
            return;
        }

        mLastError = detail;
        setState(STATE_ERROR, "didError", "error:"+detail);
    }

    public ErrorDetail getLastError() {
        throwIfWrongThread();
        return mLastError;
    }

    /**
     * Valid only while started and with no error pending; a newer call replaces any earlier
     * pending play-end task.
     */
    protected final void reportPlayEnd(){
        throwIfWrongThread();

        if (mState != STATE_STARTED) {
            if(L.loggable("launch", L.WARN)) {
                L.w("launch", "%s[%d]~ reportPlayEnd ignore by state[%s], must be state[%s]", tag, id, stateToString(mState), stateToString(STATE_STARTED));
            }
            return;
        }

        if (mReportErrorTask != null) {
            if(L.loggable("launch", L.WARN)) {
                L.w("launch", "%s[%d]~ reportPrepared ignore by ongoing error report", tag, id);
            }
            return;
        }

        cancelReportPlayEnd();
        mReportPlayEndTask = Earl.bind(didPlayEnd, this).task();
        mCreateLoop.postTask(mReportPlayEndTask);
    }

    protected final void cancelReportPlayEnd(){
        throwIfWrongThread();
        if (mReportPlayEndTask != null) {
            mReportPlayEndTask.cancel();
            mReportPlayEndTask = null;
        }
    }

    private static final Method0_0<LaunchItem, Void> didPlayEnd = new Method0_0<LaunchItem, Void>(LaunchItem.class, "didPlayEnd") {
        @Override
        public Void run(LaunchItem p0, Params0 params) {
            p0.didPlayEnd();
            return null;
        }
    };
    /**
     * Re-checked because pause or stop may run before the task: a play-end reported just before
     * pause is dropped, since the state is then paused.
     */
    private void didPlayEnd() {
        mReportPlayEndTask = null;
        if (mState != STATE_STARTED) {
            if(L.loggable("launch", L.WARN)) {
                L.w("launch", "%s[%d]~ didPlayEnd ignore by state[%s], must be state[%s]", tag, id, stateToString(mState), stateToString(STATE_STARTED));
            }
            return;
        }
        setState(STATE_END, "didPlayEnd");
    }

    /**
     * The state and listener are updated before onStart runs, so a reportPlayEnd or reportError
     * made inside onStart already passes its started check.
     */
    public final void start()  {
        throwIfWrongThread();

        if (mState != STATE_PREPARED)
            throw new IllegalStateException(
                    "start must be in state[" + stateToString(STATE_PREPARED) + "], current is state[" + stateToString(mState) + "]");

        setState(STATE_STARTED, "start");
        onStart();
    }

    public final void stop()  {
        throwIfWrongThread();

        // Paused is not accepted here, so a paused item has to be resumed before it can be
        // stopped.
        if (mState != STATE_PREPARED && mState != STATE_STARTED && mState != STATE_END) {
            throw new IllegalStateException(
                    String.format(Locale.CHINA,"stop must be in state[%s, %s, %s], current is state[%s]",
                            stateToString(STATE_PREPARED), stateToString(STATE_STARTED), stateToString(STATE_END), stateToString(mState)));
        }

        setState(STATE_STOPED, "stop");
        onStop();
    }

    /**
     * Allowed only from stopped or error, and no method leads out of released, so it is the final
     * state.
     */
    public final void release()  {
        if (mState != STATE_STOPED && mState != STATE_ERROR) {
            throw new IllegalStateException(
                    String.format(Locale.CHINA,"release must be in state[%s, %s], current is state[%s]",
                            stateToString(STATE_STOPED), stateToString(STATE_ERROR), stateToString(mState)));
        }
        setState(STATE_RELEASED, "release");
        // Pending reports are cancelled after the state change so none fires on a released item;
        // mLastError is cleared only after onRelease, so the hook can still read it.
        cancelReportPreparedLocked();
        cancelReportPlayEnd();
        cancelReportErrorLocked();
        onRelease();
        mLastError = null;
    }

    //paused state do not allow playing! you should resume it first!
    public void pause() {
        // Only a started item can pause; while paused, reportPlayEnd and reportError are dropped
        // and start and stop throw.
        throwIfWrongThread();
        if (mState != STATE_STARTED) {
            throw new IllegalStateException(
                    "pause must be in state[" + stateToString(STATE_STARTED) + "], current is state[" + stateToString(mState) + "]");
        }
        setState(STATE_PAUSED, "pause");
        onPause();
    }

    /**
     * Returns to started before onResume runs, after which play-end and error reports are accepted
     * again.
     */
    public void resume() {
        throwIfWrongThread();
        if (mState != STATE_PAUSED) {
            throw new IllegalStateException(
                    "resume must be in state[" + stateToString(STATE_PAUSED) + "], current is state[" + stateToString(mState) + "]");
        }
        setState(STATE_STARTED, "resume");
        onResume();
    }

    /**
     * Abstract hooks, each invoked after its transition has been stored and the listener notified.
     */
    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void onRelease();

    /**
     * Optional hooks; the defaults do nothing.
     */
    protected void onPause() {
    }

    protected void onResume() {
    }
}
