/*
 * Wraps one ExoPlayer behind a small player interface. A caller stores a path with setDataSource,
 * sets looping and listeners, then calls prepare with a track mask and output surface, and calls
 * start to play. prepare picks a data source from the path prefix ("pfd:", the assets prefix, or a
 * plain file path), builds one extractor sample source and gives ExoPlayer an audio renderer, a
 * video renderer or both. ExoPlayer state changes come back through an internal listener that
 * reports the first READY, loops by seeking to zero, or reports the end. Renderer size events go
 * to the size listener.
 */
package com.dorsazo.launch.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import ashy.earl.common.app.App;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.dorsazo.screen.ScreenClient;

import java.io.File;
import java.io.IOException;

public interface DorsazoMediaPlayer {
    String START_ASSETS = "assets://";
    String TAG = "DorsazoMediaPlayer";
    /**
     * Track mode bits: video is 1, audio is 2, both together are 3. prepare tests each bit on its
     * own, so a mask with neither bit builds no renderer.
     */
    int TRACK_VIDEO = 1;
    int TRACK_AUDIO = 1 << 1;
    int TRACK_AUDIO_AND_VIDEO = TRACK_VIDEO | TRACK_AUDIO;

    void setDataSource(String path);
    void setLooping(boolean loop);
    void start();
    void stopAndRelease();

    void prepare(int trackMode, Surface sc, Context context);
    void prepare(int trackMode, Surface sc, SurfaceTexture st, int width, int height, Context context);
    void prepare(int trackMode, Surface sc, SurfaceHolder holder, int format, int flags, Context context);

    /**
     * Listener events come from ExoPlayer callbacks. onPrepared fires on READY, only once per
     * prepare while looping. onPlayEnd fires on ENDED when not looping. onError fires on playback
     * errors and when a "pfd:" config can't be opened.
     */
    interface OnPlayListener {
        void onPrepared(DorsazoMediaPlayer player);
        void onPlayEnd(DorsazoMediaPlayer player);
        void onError(DorsazoMediaPlayer player, Exception e);
    }
    void setOnPlayListener(OnPlayListener l);

    interface OnVideoSizeChangeListener {
        void onVideoSizeChanged(DorsazoMediaPlayer player, int width, int height);
    }

    void seekTo(int pos);
    long getPlayPos();
    void setOnVideoSizeChangeListener(OnVideoSizeChangeListener l);

    class Factory {
        /**
         * Returns the ExoPlayer-backed implementation.
         */
        public static DorsazoMediaPlayer newCompatiblePlayer() {
            return new ExoMediaPlayer();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    class ExoMediaPlayer implements DorsazoMediaPlayer {
        /**
         * The segment size and count set the sample source's buffer limit: 64 KiB × 256 = 16 MiB,
         * split into 64 KiB allocations.
         */
        private static final int BUFFER_SEGMENT_SIZE   = 64 * 1024;
        private static final int BUFFER_SEGMENT_COUNT  = 256;
        private static final int BUFFER_SIZE = 10 * 1024 * 1024;

        private String mLocalFilePath;
        /**
         * Set when READY is first reported and cleared by prepare, so each preparation reports
         * READY once even when rewinds bring READY again.
         */
        private boolean mFirstPrepareFired;
        private ExoPlayer mExoPlayer;
        private OnPlayListener mPlayListener;
        private OnVideoSizeChangeListener mVideoSizeChangeListener;
        private boolean mLoop;

        private MediaCodecAudioTrackRenderer mAudioTrack;

        private ExoPlayer.Listener mExoPlayerListener = new ExoPlayer.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                switch (state) {
                    case ExoPlayer.STATE_READY:{
                        // While looping, later READY states come from the rewind and are not reported again.
                        if (mFirstPrepareFired && mLoop) {
                            return;
                        }
                        mFirstPrepareFired = true;
                        if (mPlayListener != null) {
                            mPlayListener.onPrepared(ExoMediaPlayer.this);
                        }
                    } break;
                    case ExoPlayer.STATE_ENDED:{
                        // Looping restarts at position 0 instead of reporting the end, and the
                        // READY that follows is suppressed by the check above.
                        if (mLoop) {
                            mExoPlayer.seekTo(0);
                        } else {
                            if (mPlayListener != null) {
                                mPlayListener.onPlayEnd(ExoMediaPlayer.this);
                            }
                        }
                    } break;
                }
            }
            @Override
            public void onPlayWhenReadyCommitted() {}

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                if (mPlayListener != null) {
                    mPlayListener.onError(ExoMediaPlayer.this, e);
                }
            }
        };

        private MediaCodecVideoTrackRenderer.EventListener mVideoEventListener = new MediaCodecVideoTrackRenderer.EventListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                if (mVideoSizeChangeListener != null) {
                    mVideoSizeChangeListener.onVideoSizeChanged(ExoMediaPlayer.this, width, height);
                }
            }

            @Override public void onDrawnToSurface(Surface s) { }
            @Override public void onDroppedFrames(int n, long ms) { }
            @Override public void onCryptoError(android.media.MediaCodec.CryptoException e) { }
            @Override
            public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {}
            @Override
            public void onDecoderInitialized(String decoderName, long a, long b) {}
        };

        public ExoMediaPlayer() {
            // Created with two renderer slots, enough for the audio-plus-video case; the renderers
            // are only supplied later by prepare.
            mExoPlayer = ExoPlayer.Factory.newInstance(2);
            mExoPlayer.addListener(mExoPlayerListener);
        }

        @Override
        public void setDataSource(String path) {
            Log.v("ExoMediaPlayer", "setDataSource:" + path);
            // The path is only stored and is read by prepare, so this must be called first; a null
            // path would throw at startsWith there.
            mLocalFilePath = path;
        }

        @Override
        public void setLooping(boolean loop) {
            mLoop = loop;
        }

        @Override
        public void start() {
            // Only sets the play-when-ready flag; ExoPlayer plays once it reaches READY.
            mExoPlayer.setPlayWhenReady(true);
        }

        @Override
        public void stopAndRelease() {
            // mExoPlayer is assigned only in the constructor, so the released player stays in the
            // field and the instance is not prepared anew.
            mExoPlayer.stop();
            mExoPlayer.release();
        }

        @Override
        public void prepare(int trackMode, Surface outputSurface, Context context) {
            // Cleared so the READY of this preparation reaches onPrepared even while looping.
            mFirstPrepareFired = false;

            boolean playVideo = (trackMode & TRACK_VIDEO) != 0;
            boolean playAudio = (trackMode & TRACK_AUDIO) != 0;

            DataSource ds = null;
            Uri fileUri;
            // For "pfd:" paths the rest is a config name that must open through ScreenClient
            // first. On failure onError gets an IOException and nothing is prepared.
            if (mLocalFilePath.startsWith("pfd:")) {
                String config = mLocalFilePath.substring("pfd:".length());
                Log.d(TAG, "setDataSource() pfd : " + config);
                if (ScreenClient.get().openConfigFile(config) == null) {
                    if (mPlayListener != null) {
                        mPlayListener.onError(ExoMediaPlayer.this, new IOException("Can't open " + config));
                    }
                    return;
                }
                // The config string itself is parsed as the URI for the sample source.
                fileUri = Uri.parse(config);
                ds = new MyPfdSource(App.getAppContext());
            } else if (mLocalFilePath.startsWith(START_ASSETS)) {
                fileUri = Uri.parse(mLocalFilePath);
                ds = new MyAssetDataSource(App.getAppContext());
            } else {
                // Any other path is taken as a local file.
                fileUri = Uri.fromFile(new File(mLocalFilePath));
                ds = new FileDataSource();
            }

            // One allocator and one sample source are shared by whichever renderers are built
            // below.
            DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
            ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                    fileUri, ds, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);

            // Audio only: the renderer is kept in mAudioTrack and the video listener is never
            // attached, so no size events occur.
            if (playAudio && !playVideo) {
                mAudioTrack = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
                mExoPlayer.prepare(mAudioTrack);
            } else if (playAudio && playVideo) {
                MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
                MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                        App.getAppContext(),
                        sampleSource, MediaCodecSelector.DEFAULT,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                        0, new Handler(), mVideoEventListener, 0);
                mAudioTrack = audioRenderer;
                // outputSurface is passed to the video renderer through an ExoPlayer message
                // queued before prepare.
                mExoPlayer.sendMessage(videoRenderer, 1, outputSurface);
                mExoPlayer.prepare(audioRenderer, videoRenderer);
            } else if (!playAudio && playVideo) {
                MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                        App.getAppContext(),
                        sampleSource, MediaCodecSelector.DEFAULT,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                        0, new Handler(), mVideoEventListener, 0);
                mExoPlayer.sendMessage(videoRenderer, 1, outputSurface);
                mExoPlayer.prepare(videoRenderer);
            }
        }
        @Override
        public void prepare(int trackMode, Surface outputSurface, SurfaceTexture st, int width, int height, Context context) {
        }

        @Override
        public void prepare(int trackMode, Surface outputSurface, SurfaceHolder holder, int format, int flags, Context context) {
        }

        @Override
        public void setOnPlayListener(OnPlayListener l) {
            mPlayListener = l;
        }

        @Override
        public void setOnVideoSizeChangeListener(OnVideoSizeChangeListener l) {
            mVideoSizeChangeListener = l;
        }

        @Override
        public void seekTo(int pos) {
            if (mExoPlayer != null) {
                mExoPlayer.seekTo(pos);
            }
        }

        @Override
        public long getPlayPos() {
            if (mExoPlayer == null) {
                return 0;
            }
            return mExoPlayer.getCurrentPosition();
        }
    }
}
