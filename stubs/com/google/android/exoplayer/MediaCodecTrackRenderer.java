// Stand-in for ExoPlayer r1's MediaCodecTrackRenderer (com.google.android.exoplayer), served by no registry: holds its source; decodes nothing.
package com.google.android.exoplayer;

import android.media.MediaCodec;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message) {
            super(message);
        }
    }

    /**
     * Nothing in these stubs calls these callbacks, unlike ExoPlayer, which reports decoder setup
     * and errors through them.
     */
    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    private final SampleSource mSource;

    MediaCodecTrackRenderer(SampleSource source) {
        mSource = source;
    }

    @Override
    SampleSource getSource() {
        return mSource;
    }
}
