// Stand-in for ExoPlayer r1's ExtractorSampleSource (com.google.android.exoplayer.extractor), served by no registry: reads its data source from start to end.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource {
    private final Uri mUri;
    private final DataSource mDataSource;
    private final int mBufferSize;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
            Extractor... extractors) {
        mUri = uri;
        mDataSource = dataSource;
        // The buffer is capped at 64 KiB and the allocator and extractors are ignored: load counts
        // raw bytes and parses no container format, unlike ExoPlayer.
        mBufferSize = Math.min(requestedBufferSize, 64 * 1024);
    }

    @Override
    public long load() throws IOException {
        byte[] buffer = new byte[mBufferSize];
        long total = 0;
        mDataSource.open(new DataSpec(mUri));
        try {
            int read;
            while ((read = mDataSource.read(buffer, 0, buffer.length)) != -1) {
                total += read;
            }
        } finally {
            mDataSource.close();
        }
        return total;
    }
}
