/*
 * Plays one video path on a SurfaceView. A player is created once the surface exists and a path is
 * set, and it is released when the surface is destroyed. surfaceCreated and setVideoPath both
 * reach startPlayInner, which first releases any current player, so a new path replaces the old
 * playback. surfaceDestroyed stores the position so the next player seeks back to it. Reported
 * video sizes, optionally reoriented by the hint from setVideoConfig, drive onMeasure, which fits
 * the view inside its parent at the video's aspect ratio unless fullscreen is set.
 */
package com.dorsazo.launch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import ashy.earl.common.app.App;

public class DorsazoVideoView extends SurfaceView {
    private DorsazoMediaPlayer.OnPlayListener mOnPlayListener;
    private DorsazoMediaPlayer mPlayer;
    private boolean mStarted;
    private int mVideoWidth;
    private int mVideoHeight;
    private String mVideoPath;
    private long mLastPlayAt;
    /**
     * Null until setVideoConfig is called. After that it forces the stored size to landscape
     * (true) or portrait (false).
     */
    private Boolean mHorizontalHint;
    private boolean mSurfaceOk;

    private boolean mOnlyPlayVideo;
    private boolean mFullscreen = false;

    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.e("", "zzz- surfaceCreated");

            mSurfaceOk = true;
            // Player creation is posted to run after this callback returns, rather than inside it.
            post(new Runnable() {
                @Override
                public void run() {
                    startPlayInner();
                }
            });
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.e("", "zzz- surfaceDestroyed");
            mSurfaceOk = false;
            // Saved before stopAndRelease clears mPlayer.
            if (mPlayer != null) {
                mLastPlayAt = mPlayer.getPlayPos();
            }
            stopAndRelease();
        }
    };

    private DorsazoMediaPlayer.OnVideoSizeChangeListener mVideoSizeChangeListener = new DorsazoMediaPlayer.OnVideoSizeChangeListener() {
        @Override
        public void onVideoSizeChanged(DorsazoMediaPlayer mp, int width, int height) {
            // Example: the player reports 1080x1920. With no hint it is stored as is; hint true
            // makes it 1920x1080, and false keeps 1080x1920.
            if (mHorizontalHint == null) {
                mVideoWidth = width;
                mVideoHeight = height;
            } else {
                int maxWidth = Math.max(width, height);
                int maxHeight = Math.min(width, height);
                if (mHorizontalHint) {
                    mVideoWidth = maxWidth;
                    mVideoHeight = maxHeight;
                } else {
                    mVideoWidth = maxHeight;
                    mVideoHeight = maxWidth;
                }
            }
            requestLayout();
        }
    };
    private DorsazoMediaPlayer.OnPlayListener mPlayListener = new DorsazoMediaPlayer.OnPlayListener() {
        @Override
        public void onPrepared(DorsazoMediaPlayer mp) {
            if (mOnPlayListener != null) {
                mOnPlayListener.onPrepared(mp);
            }
            // Resume from the position kept when the last surface was destroyed.
            if (mLastPlayAt > 0) {
                mp.seekTo((int)mLastPlayAt);
            }

            if (mStarted) {
                mLastPlayAt = 0;
            }

            mp.setLooping(true);
            mp.start();
        }

        @Override
        public void onPlayEnd(DorsazoMediaPlayer mp) {
            Log.d("View", "onPlayEnd");
            if (mOnPlayListener != null) {
                mOnPlayListener.onPlayEnd(mp);
            }
        }

        @Override
        public void onError(DorsazoMediaPlayer mp, Exception error) {
            Log.e("View", "onError", error);
            if (mOnPlayListener != null) {
                mOnPlayListener.onError(mp, error);
            }
        }
    };


    public DorsazoVideoView(Context context) {
        super(context);
        init();
    }

    public DorsazoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getHolder().addCallback(mCallback);
    }

    public void setOnPlayListener(DorsazoMediaPlayer.OnPlayListener listener) {
        mOnPlayListener = listener;
    }

    /**
     * Plays the file at path, at once when the surface exists, otherwise from surfaceCreated.
     */
    public void setVideoPath(String path) {
        mVideoPath = path;
        startPlayInner();
    }

    public void setVideoConfig(boolean fullscreen, boolean horizontal) {
        mFullscreen = fullscreen;
        mHorizontalHint = horizontal;
    }

    private void startPlayInner() {
        if (!mSurfaceOk) {
            return;
        }
        if (mVideoPath == null) {
            return;
        }
        // Drop any current player first, so calling setVideoPath again switches to the new file
        // instead of holding two players.
        stopAndRelease();
        mPlayer = DorsazoMediaPlayer.Factory.newCompatiblePlayer();
        mPlayer.setOnVideoSizeChangeListener(mVideoSizeChangeListener);
        mPlayer.setOnPlayListener(mPlayListener);
        mPlayer.setDataSource(mVideoPath);

        if (mPlayer == null) {
            return;
        }

        mPlayer.prepare(mOnlyPlayVideo ? 1 : 3,
                getHolder().getSurface(), App.getAppContext());
        mPlayer.prepare(mOnlyPlayVideo ? 1 : 3,
                getHolder().getSurface(), getHolder(), getWidth(), getHeight(), App.getAppContext());
    }

    public void stopAndRelease() {
        if (mPlayer != null) {
            mPlayer.stopAndRelease();
            mPlayer = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fullscreen ignores the video size and takes whatever the parent offers.
        if (mFullscreen) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        float aspectRatio = (float)mVideoWidth / mVideoHeight;

        float screenRatio = (float)w / h;
        int finalWidth;
        int finalHeight;
        // Fits the video inside the given space. For example, in 1920x1080 a 720x1280 video has
        // ratio 0.56, below 1.78, so the height stays 1080 and the width becomes 607.
        if (aspectRatio >= screenRatio) {
            finalWidth = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            finalHeight = View.MeasureSpec.makeMeasureSpec((int)(w / aspectRatio), View.MeasureSpec.EXACTLY);
        } else {
            finalHeight = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
            finalWidth = View.MeasureSpec.makeMeasureSpec((int)(h * aspectRatio), View.MeasureSpec.EXACTLY);
        }
        setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * Null until a surface and a path are both available, and again after the surface is
     * destroyed.
     */
    public DorsazoMediaPlayer getPlayer() {
        return mPlayer;
    }
}
