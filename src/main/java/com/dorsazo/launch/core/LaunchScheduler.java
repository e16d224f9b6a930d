/*
 * Base for schedulers that choose what an ItemControl plays, tracking two ScheduleInfo slots: the
 * preparing one, set whenever a schedule is posted, and the playing one, set when the player
 * reports that info started. The player binds and unbinds through start and stop, and forwards
 * item events through the item* methods, which update the slots before reaching the subclass
 * hooks. Subclasses post work with newSchedule(item), the builder setters and post(caller). That
 * stores the info as preparing and, while mOkToPlay holds, calls notifyScheduleInfoChanged on the
 * bound player.
 */
package com.dorsazo.launch.core;

import ashy.earl.common.util.L;

public abstract class LaunchScheduler {
    int priority;
    public final String logTag;
    private boolean mStarted;
    private ItemControl mItemPlayer;

    private ScheduleInfo mPlayingInfo;
    private ScheduleInfo mPreparingInfo;

    /**
     * Gate for notifying the player; set by start, cleared by stop and toggled by okPlayChanged.
     */
    private boolean mOkToPlay = false;

    protected LaunchScheduler(String logTag) {
        this.logTag = logTag;
    }

    /**
     * A repeat call with the same player does nothing. With a different player the scheduler
     * restarts: onStop, both slots cleared, then onStart, while mOkToPlay keeps its current value.
     */
    final void start(ItemControl player) {
        if (mStarted) {
            if (player != mItemPlayer) {
                mItemPlayer = player;
                onStop();
                mPreparingInfo = mPlayingInfo = null;
                onStart();
                L.w("launch", "%s~ start update new item player", logTag);
            }
            return;
        }
        mStarted = true;
        mItemPlayer = player;
        mOkToPlay = true;
        onStart();
    }

    /**
     * Only the bound player can stop the scheduler, and other callers are logged and ignored; the
     * slots are cleared after onStop, so the hook can still read them.
     */
    final void stop(ItemControl player) {
        if (!mStarted)
            return;
        if (player != mItemPlayer){
            L.w("launch", "%s~ stop ingored by bad caller!", logTag);
            return;
        }
        mStarted = false;
        mOkToPlay = false;
        onStop();
        mPreparingInfo = mPlayingInfo = null;
    }

    //may be null
    protected final ScheduleInfo getPreparingInfo() {
        return mPreparingInfo;
    }

    protected final ScheduleInfo getPlayingInfo() {
        return mPlayingInfo;
    }

    final void itemPrepared(ScheduleInfo info) {
        onItemPrepared(info.item);
    }

    protected void onItemPrepared(LaunchItem item) {

    }

    /**
     * When the started info is the one last posted, it moves from the preparing slot to the
     * playing slot.
     */
    final void itemStart(ScheduleInfo info) {
        mPlayingInfo = info;
        if (mPlayingInfo == mPreparingInfo) {
            mPreparingInfo = null;
        }
        onItemStart(info.item);
    }

    protected void onItemStart(LaunchItem item) {

    }

    final void itemEnd(ScheduleInfo info) {
        onItemEnd(info.item);
    }

    /**
     * isPlayNow is true only when the failing info is the one in the playing slot.
     */
    final void itemError(ScheduleInfo info, LaunchItem.ErrorDetail detail) {
        onItemError(info.item, info == mPlayingInfo, detail);
    }

    /**
     * Clears whichever slot holds this info, checking playing first; an info held in neither slot
     * only reaches the hook.
     */
    final void itemRelease(ScheduleInfo info) {
        if (info == mPlayingInfo) {
            mPlayingInfo = null;
        } else if (info == mPreparingInfo) {
            mPreparingInfo = null;
        }
        onItemRelease(info.item);
    }

    protected void onItemRelease(LaunchItem item) {

    }

    /**
     * No-op when the flag is unchanged, so the hook sees only real changes.
     */
    final void okPlayChanged(boolean okPlay, ScheduleInfo source) {
        if (mOkToPlay == okPlay)
            return;
        L.v("launch", "%s~ okPlayChanged =%b ScheduleInfo =%s", "LaunchScheduler", okPlay, source);
        mOkToPlay = okPlay;
        onOkPlayChanged(okPlay, source);
    }

    protected final boolean isOkToPlay() {
        return mOkToPlay;
    }

    abstract protected void onStart();

    abstract protected void onStop();

    abstract protected void onItemError(LaunchItem item, boolean isPlayNow, LaunchItem.ErrorDetail detail);

    protected abstract void onItemEnd(LaunchItem item);

    protected abstract void onOkPlayChanged(boolean okToPlay, ScheduleInfo source);

    protected ScheduleBuilder newSchedule(LaunchItem item) {
        return new ScheduleBuilder(item);
    }

    /**
     * Sets stopAt to 2 on the playing and preparing infos and, if either existed, posts a null
     * schedule, which empties the preparing slot and notifies the player.
     */
    protected void postStopPlayNow(String postCaller) {
        boolean playExcept = false;
        if (mPlayingInfo != null) {
            mPlayingInfo.stopAt = 2;
            playExcept = true;
        }

        if (mPreparingInfo != null) {
            mPreparingInfo.stopAt = 2;
            playExcept = true;
        }

        if (playExcept) {
            postNewScheduleInfo(null, postCaller);
        }
    }

    /**
     * Asks the player to re-read the schedule without changing either slot; skipped while not ok
     * to play.
     */
    protected void scheduleInfoChanged(String callFrom) {
        if (!mOkToPlay) {
            L.w("launch", "%s~ postNewScheduleInfo ignored by not ok to play!", logTag);
            return;
        }

        mItemPlayer.notifyScheduleInfoChanged(this, callFrom);
    }

    /**
     * The preparing slot is replaced before the gate check, so the info is recorded even when the
     * player is not told.
     */
    private void postNewScheduleInfo(ScheduleInfo info, String postCaller) {
        mPreparingInfo = info;

        if (!mOkToPlay) {
            L.w("launch", "%s~ postNewScheduleInfo ignored by not ok to play!", logTag);
            return;
        }

        mItemPlayer.notifyScheduleInfoChanged(this, postCaller);
    }

    public abstract void dumpPlayList(StringBuilder sb, String prefix);

    /**
     * Fills one ScheduleInfo owned by the enclosing scheduler; its constructor is private, so
     * newSchedule is the way to obtain one.
     */
    public class ScheduleBuilder {
        private ScheduleInfo mScheduleInfo;

        private ScheduleBuilder(LaunchItem item) {
            mScheduleInfo = new ScheduleInfo(item, LaunchScheduler.this);
        }

        /**
         * Rejects AT_NEVER as a start value; stopAt has no such check.
         */
        public ScheduleBuilder startAt(int startAt) {
            if (startAt == ScheduleInfo.AT_NEVER) {
                throw new IllegalArgumentException("AT_NEVER not allowed!");
            }
            mScheduleInfo.startAt = startAt;
            return this;
        }

        public ScheduleBuilder stopAt(int stopAt) {
            mScheduleInfo.stopAt = stopAt;
            return this;
        }

        public ScheduleBuilder playIndex(int playIndex) {
            mScheduleInfo.playIndex = playIndex;
            return this;
        }

        public void post(String postCaller) {
            postNewScheduleInfo(mScheduleInfo, postCaller);
        }
    }
}
