// Stand-in for ExoPlayer r1's DataSpec (com.google.android.exoplayer.upstream), served by no registry.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    /** -1 means to the end. */
    public final long length;

    public DataSpec(Uri uri) {
        this.uri = uri;
        this.position = 0;
        this.length = -1;
    }
}
