// Stand-in for ExoPlayer r1's TrackRenderer (com.google.android.exoplayer), served by no registry: a renderer knows the source it reads.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** The source the player loads when it prepares this renderer, or null. */
    SampleSource getSource() {
        return null;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
