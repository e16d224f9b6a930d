// Stand-in for ExoPlayer r1's Extractor (com.google.android.exoplayer.extractor), served by no registry.
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
