// Stand-in for ExoPlayer r1's player (com.google.android.exoplayer), served by no registry: it decodes nothing; prepare reads each renderer's source to its end, then the player is ready, and it ends PLAY_TIME_MS after play starts.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class ExoPlayerImpl implements ExoPlayer {
    /** How long the stand-in "plays" the data it read, from the start position. */
    static final long PLAY_TIME_MS = 1000;

    private final Handler mHandler;
    private final List<Listener> mListeners = new ArrayList<>();
    private boolean mPlayWhenReady;
    private int mState = STATE_IDLE;
    private long mPositionMs;
    private long mPlayStartUptime = -1;

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            mPositionMs = PLAY_TIME_MS;
            mPlayStartUptime = -1;
            setState(STATE_ENDED);
        }
    };

    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        setState(STATE_PREPARING);
        List<SampleSource> loaded = new ArrayList<>();
        try {
            // Each distinct source is read to its end on the calling thread before prepare
            // returns, unlike ExoPlayer, which prepares on its own playback thread and returns at
            // once.
            for (TrackRenderer renderer : renderers) {
                SampleSource source = renderer.getSource();
                if (source != null && !loaded.contains(source)) {
                    source.load();
                    loaded.add(source);
                }
            }
        } catch (final IOException e) {
            mState = STATE_IDLE;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : new ArrayList<>(mListeners)) {
                        l.onPlayerError(new ExoPlaybackException(e));
                    }
                }
            });
            return;
        }
        mPositionMs = 0;
        postReady();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : new ArrayList<>(mListeners)) {
                    l.onPlayWhenReadyCommitted();
                }
            }
        });
        if (mState != STATE_READY) {
            return;
        }
        if (playWhenReady) {
            scheduleEnd();
        } else {
            mPositionMs = getCurrentPosition();
            mPlayStartUptime = -1;
            mHandler.removeCallbacks(mEnd);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        if (mState != STATE_READY && mState != STATE_ENDED) {
            mPositionMs = positionMs;
            return;
        }
        mHandler.removeCallbacks(mEnd);
        mPlayStartUptime = -1;
        mPositionMs = Math.min(positionMs, PLAY_TIME_MS);
        postReady();
    }

    @Override
    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        mPlayStartUptime = -1;
        mState = STATE_IDLE;
    }

    @Override
    public void release() {
        stop();
        mListeners.clear();
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            // The renderer gets the message at once on the caller's thread, and an error goes
            // straight to the listeners, unlike ExoPlayer's sendMessage, which delivers on its
            // playback thread.
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            for (Listener l : new ArrayList<>(mListeners)) {
                l.onPlayerError(e);
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        if (mPlayStartUptime < 0) {
            return mPositionMs;
        }
        return Math.min(PLAY_TIME_MS, mPositionMs + SystemClock.uptimeMillis() - mPlayStartUptime);
    }

    private void postReady() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_READY);
                if (mPlayWhenReady) {
                    scheduleEnd();
                }
            }
        });
    }

    private void scheduleEnd() {
        if (mPlayStartUptime >= 0) {
            return;
        }
        mPlayStartUptime = SystemClock.uptimeMillis();
        mHandler.postDelayed(mEnd, PLAY_TIME_MS - mPositionMs);
    }

    private void setState(int state) {
        mState = state;
        for (Listener l : new ArrayList<>(mListeners)) {
            l.onPlayerStateChanged(mPlayWhenReady, state);
        }
    }
}
