// Stand-in for ExoPlayer r1's DefaultAllocator (com.google.android.exoplayer.upstream), served by no registry.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
