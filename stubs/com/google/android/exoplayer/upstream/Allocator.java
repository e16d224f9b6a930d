// Stand-in for ExoPlayer r1's Allocator (com.google.android.exoplayer.upstream), served by no registry.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
