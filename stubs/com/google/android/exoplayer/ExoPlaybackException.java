// Stand-in for ExoPlayer r1's ExoPlaybackException (com.google.android.exoplayer), served by no registry.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
