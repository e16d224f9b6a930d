// Stand-in for ExoPlayer r1's DataSource (com.google.android.exoplayer.upstream), served by no registry.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {
    /** Returns the bytes that can be read, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    /** Returns the bytes read, or -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;
}
