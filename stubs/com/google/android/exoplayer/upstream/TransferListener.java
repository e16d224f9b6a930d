// Stand-in for ExoPlayer r1's TransferListener (com.google.android.exoplayer.upstream), served by no registry.
package com.google.android.exoplayer.upstream;

public interface TransferListener {
}
