/*
 * Plays one video path on a TextureView's surface. A DorsazoMediaPlayer is created only once a
 * path has been set and the surface texture is available, and it is torn down when the texture
 * goes away. setVideoPath and onSurfaceTextureAvailable both lead into startPlayInner, so
 * whichever happens second starts playback. onSurfaceTextureDestroyed saves the position into
 * mLastPlayAt before release, and the next player seeks back to it. The player's size callback
 * fills mVideoWidth and mVideoHeight, which onMeasure uses to fit the view inside its parent; with
 * soft rotation on, width and height are swapped and the view is drawn turned 90 degrees.
 */
package com.dorsazo.launch.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import ashy.earl.common.app.App;
import ashy.earl.common.util.L;

/**
 * A TextureView that owns one DorsazoMediaPlayer while its surface texture exists. It creates the
 * player when the texture becomes available and releases it when the texture is destroyed. The
 * playback position is kept so the next player can resume from it.
 */
public class DorsazoTextureVideoView extends TextureView {
    private DorsazoMediaPlayer.OnPlayListener mOnPlayListener;
    private DorsazoMediaPlayer mPlayer;
    private boolean mStarted;
    private boolean mPrepared;
    private int mVideoWidth;
    private int mVideoHeight;
    private String mVideoPath;
    /**
     * Position captured when the surface is destroyed. While it is above zero, the next player
     * seeks to it right after prepare and again once it reports prepared.
     */
    private long mLastPlayAt;
    private Boolean mHorizontalHint;
    private boolean mSurfaceOk;
    /**
     * When true, onMeasure swaps the available width and height, and softRotate turns the view 90
     * degrees to fill the swapped space.
     */
    private boolean mNeedSoftRotate;

    private boolean mOnlyPlayVideo;
    private boolean mFullscreen = false;
    private boolean mOnlyPrepare;
    /**
     * Wraps the current SurfaceTexture for the player. It is released and nulled both before a new
     * one is made and in stopAndRelease, so at most one is held at a time.
     */
    private Surface mSurface;

    private TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.e("zht", "zzz- surfaceTextureCreated");

            // Set before startPlayInner so its surface check passes. If no path is set yet, the
            // call returns and setVideoPath starts playback later.
            mSurfaceOk = true;
            startPlayInner();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.e("zht", "zzz- surfaceSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.e("zht", "zzz- surfaceTextureDestroyed");
            mSurfaceOk = false;
            // Read the position before stopAndRelease, which nulls mPlayer.
            if (mPlayer != null) {
                mLastPlayAt = mPlayer.getPlayPos();
            }
            stopAndRelease();
            // Returning true lets the framework release the SurfaceTexture itself; the Surface
            // wrapping it was already released by stopAndRelease.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private DorsazoMediaPlayer.OnVideoSizeChangeListener mVideoSizeChangeListener = new DorsazoMediaPlayer.OnVideoSizeChangeListener() {
        @Override
        public void onVideoSizeChanged(DorsazoMediaPlayer mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            // Re-measure so onMeasure can fit the view to the new aspect ratio.
            requestLayout();
        }
    };
    private DorsazoMediaPlayer.OnPlayListener mPlayListener = new DorsazoMediaPlayer.OnPlayListener() {
        @Override
        public void onPrepared(DorsazoMediaPlayer mp) {
            mPrepared = true;
            if (mOnPlayListener != null) {
                mOnPlayListener.onPrepared(mp);
            }
            mp.setLooping(true);
            // Resume where the previous player stopped when its surface was destroyed.
            if (mLastPlayAt > 0) {
                mp.seekTo((int)mLastPlayAt);
            }
            if (mStarted) {
                mLastPlayAt = 0;
                mp.start();
            } else if (mOnlyPrepare) {
                // prepare only, don't start
            } else {
                mp.start();
            }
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


    public DorsazoTextureVideoView(Context context) {
        super(context);
        init();
    }

    public DorsazoTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSurfaceTextureListener(mTextureListener);
    }

    public void setSoftRotate(boolean softRotate) {
        if (mNeedSoftRotate == softRotate) {
            return;
        }
        mNeedSoftRotate = softRotate;
        // Layout is re-run only on a real change, because onMeasure decides both the size and
        // whether the rotation is applied.
        requestLayout();
    }

    public void setOnPlayListener(DorsazoMediaPlayer.OnPlayListener listener) {
        mOnPlayListener = listener;
    }

    /**
     * Plays the file at path, at once when the surface exists, otherwise from
     * onSurfaceTextureAvailable.
     */
    public void setVideoPath(String path) {
        // startPlayInner makes a new player without releasing one made for an earlier path.
        stopAndRelease();
        mVideoPath = path;
        startPlayInner();
    }

    public void setVideoConfig(boolean fullscreen, boolean horizontal) {
        mFullscreen = fullscreen;
        mHorizontalHint = horizontal;
    }

    /**
     * Does nothing until the surface is available and a path is set. Both events call it, so
     * playback starts on whichever comes second.
     */
    private void startPlayInner() {
        if (!mSurfaceOk) {
            return;
        }
        if (mVideoPath == null) {
            return;
        }
        mPlayer = DorsazoMediaPlayer.Factory.newCompatiblePlayer();
		mPlayer.setOnVideoSizeChangeListener(mVideoSizeChangeListener);
		mPlayer.setOnPlayListener(mPlayListener);
        mPlayer.setDataSource(mVideoPath);

        // Release a Surface left from an earlier player before wrapping the current texture again.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        mSurface = new Surface(getSurfaceTexture());
        mPlayer.prepare(mOnlyPlayVideo ? 1 : 3,
                mSurface, App.getAppContext());

        mPlayer.prepare(mOnlyPlayVideo ? 1 : 3,
                mSurface, getSurfaceTexture(), getWidth(), getHeight(), App.getAppContext());
        if (mLastPlayAt > 0) {
            mPlayer.seekTo((int)mLastPlayAt);
        }
    }

    public void stopAndRelease() {
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.stopAndRelease();
            mPlayer = null;
        }
        if (mSurface != null) {
        mSurface.release();
        mSurface = null;}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mFullscreen) {
            if (mNeedSoftRotate) {
                // Swapped specs make the view measure as if the parent were turned sideways;
                // softRotate then turns it back into the parent's space.
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                softRotate();
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                resetRotate();
            }
            return;
        }
        // Until the player reports a size, fall back to default measuring.
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        float aspectRatio = (float)mVideoWidth / mVideoHeight;
        // Fit the video to the rotated space. Example: a 1920x1080 parent with soft rotation gives
        // w=1080, h=1920.
        if (mNeedSoftRotate) {
            int t = w;
            w = h;
            h = t;
        }

        float screenRatio = (float)w / h;
        int finalWidth;
        int finalHeight;
        // A video wider than the space fills the width and shrinks the height; otherwise it fills
        // the height. Continuing the example, a 1920x1080 video has aspectRatio 1.78 against
        // screenRatio 0.56, so the view measures 1080 by 607.
        if (aspectRatio >= screenRatio) {
            finalWidth = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            finalHeight = View.MeasureSpec.makeMeasureSpec((int)(w / aspectRatio), View.MeasureSpec.EXACTLY);
        } else {
            finalHeight = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
            finalWidth = View.MeasureSpec.makeMeasureSpec((int)(h * aspectRatio), View.MeasureSpec.EXACTLY);
        }
        L.e("launch", "%s~ onMeasure, %dx%d mFullscreen:%b -> %dx%d", "video",
                mVideoWidth, mVideoHeight, mFullscreen, w, h);
        setMeasuredDimension(finalWidth, finalHeight);
        if (mNeedSoftRotate) {
            softRotate();
        } else {
            resetRotate();
        }
    }

    /**
     * Turns the view 90 degrees around pivot (h/2, w/2) and shifts it by (h-w)/2 on both axes. For
     * a measured 1080x607 view, that is pivot (303, 540) and a shift of -236 in integer math.
     */
    private void softRotate() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        setPivotX(h / 2);
        setPivotY(w / 2);
        setRotation(90f);
        setTranslationX((h - w) / 2);
        setTranslationY((h - w) / 2);
    }

    /**
     * Undoes softRotate: the pivot goes back to the centre, with no rotation and no shift, so
     * turning soft rotation off restores the normal placement.
     */
    private void resetRotate() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        setPivotX(w / 2);
        setPivotY(h / 2);
        setRotation(0f);
        setTranslationX(0f);
        setTranslationY(0f);
    }

    /**
     * Null while the surface or path is missing, and again after stopAndRelease.
     */
    public DorsazoMediaPlayer getPlayer() {
        return mPlayer;
    }
}
