// Stand-in for ExoPlayer r1's SampleSource (com.google.android.exoplayer), served by no registry.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {
    /** Reads the whole stream; returns the bytes read. */
    long load() throws IOException;
}
