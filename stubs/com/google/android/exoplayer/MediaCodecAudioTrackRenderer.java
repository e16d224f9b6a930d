// Stand-in for ExoPlayer r1's MediaCodecAudioTrackRenderer (com.google.android.exoplayer), served by no registry.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        super(source);
    }
}
