// Stand-in for ExoPlayer r1's FileDataSource (com.google.android.exoplayer.upstream), served by no registry: reads a local file.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {
    private RandomAccessFile mFile;
    private long mBytesRemaining;

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // A failure here surfaces as a plain IOException, unlike ExoPlayer's FileDataSource, which
        // wraps it in FileDataSourceException.
        mFile = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        mFile.seek(dataSpec.position);
        mBytesRemaining = dataSpec.length == -1 ? mFile.length() - dataSpec.position : dataSpec.length;
        return mBytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (mBytesRemaining == 0) {
            return -1;
        }
        int read = mFile.read(buffer, offset, (int) Math.min(mBytesRemaining, readLength));
        if (read > 0) {
            mBytesRemaining -= read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        if (mFile != null) {
            mFile.close();
            mFile = null;
        }
    }
}
