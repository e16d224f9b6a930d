/*
 * Streams a file for the player through the DataSource open, read and close cycle, obtaining the
 * file from ScreenClient by the full URI string. open wraps the returned ParcelFileDescriptor in
 * an AutoCloseInputStream, so closing the stream also closes the descriptor. It then skips to the
 * requested position and fixes how many bytes read may return. read counts that budget down, and
 * close drops the stream.
 */
package com.dorsazo.launch.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;
import com.dorsazo.screen.ScreenClient;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link DataSource} for reading from a config file opened through {@link ScreenClient}.
 */
public final class MyPfdSource implements DataSource {
    /**
     * Thrown when an {@link IOException} is encountered reading the file.
     */
    public static final class AssetDataSourceException extends IOException {

        public AssetDataSourceException(IOException cause) {
            super(cause);
        }

    }

    private final AssetManager assetManager;

    private String uriString;
    private InputStream inputStream;
    private long bytesRemaining;
    private boolean opened;

    /**
     * @param context A context.
     */
    public MyPfdSource(Context context) {
        this(context, null);
    }

    /**
     * @param context A context.
     * @param listener An optional listener.
     */
    public MyPfdSource(Context context, TransferListener listener) {
        this.assetManager = context.getAssets();
    }

    @Override
    public long open(DataSpec dataSpec) throws AssetDataSourceException {
        try {
            uriString = dataSpec.uri.toString();
            ParcelFileDescriptor info = ScreenClient.get().openConfigFile(uriString);
            // A null descriptor becomes an IOException, which the catch below wraps like any other
            // open failure.
            if (info == null) {
                throw new IOException("Can't open " + uriString);
            }
            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(info);
            long skipped = inputStream.skip(dataSpec.position);
            // Skipping fewer bytes than asked means the position lies past the data; the
            // EOFException is wrapped by the catch below.
            if (skipped < dataSpec.position) {
                throw new EOFException();
            }
            if (dataSpec.length != -1L) {
                bytesRemaining = dataSpec.length;
            } else {
                bytesRemaining = inputStream.available();
                // Integer.MAX_VALUE from available() is taken as an unknown length and stored as
                // -1, which read treats as no limit.
                if (bytesRemaining == Integer.MAX_VALUE) {
                    // length unknown
                    bytesRemaining = -1L;
                }
            }
        } catch (IOException e) {
            throw new AssetDataSourceException(e);
        }
        // Marked open only when every step above succeeded.
        opened = true;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws AssetDataSourceException {
        // A budget of exactly zero ends the stream at once. A budget of -1 means an unknown
        // length, so reads go on until the stream itself returns -1.
        if (bytesRemaining == 0) {
            return -1;
        } else {
            int bytesRead = 0;
            try {
                if (bytesRemaining != -1L) {
                    // Example: with 100 bytes left, a 4096-byte request reads at most 100, and
                    // after that the next call returns -1.
                    readLength = (int) Math.min(bytesRemaining, readLength);
                }
                bytesRead = inputStream.read(buffer, offset, readLength);
            } catch (IOException e) {
                throw new AssetDataSourceException(e);
            }
            if (bytesRead > 0) {
                if (bytesRemaining != -1L) {
                    bytesRemaining -= bytesRead;
                }
            }
            return bytesRead;
        }
    }

    @Override
    public void close() throws AssetDataSourceException {
        uriString = null;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new AssetDataSourceException(e);
            } finally {
                // Cleared even when close throws, so a second close does nothing.
                inputStream = null;
                if (opened) {
                    opened = false;
                }
            }
        }
    }

}
