package com.dorsazo.launch.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import ashy.earl.common.app.App;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link DataSource} for reading from a local asset.
 */
public final class MyAssetDataSource implements DataSource {
    /**
     * Thrown when an {@link IOException} is encountered reading a local asset.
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
    public MyAssetDataSource(Context context) {
        this(context, null);
    }

    /**
     * @param context A context.
     * @param listener An optional listener.
     */
    public MyAssetDataSource(Context context, TransferListener listener) {
        this.assetManager = context.getAssets();
    }

    @Override
    public long open(DataSpec dataSpec) throws AssetDataSourceException {
        try {
            uriString = dataSpec.uri.toString();
            String path = dataSpec.uri.getPath();
            String packageName = dataSpec.uri.getHost();
            AssetManager assetManager = App.getAppContext().createPackageContext(packageName, 0).getAssets();

            if (path.startsWith("/android_asset/")) {
                path = path.substring(15);
            } else if (path.startsWith("/")) {
                path = path.substring(1);
            }
            uriString = dataSpec.uri.toString();
            inputStream = assetManager.open(path, AssetManager.ACCESS_RANDOM);
            long skipped = inputStream.skip(dataSpec.position);
            if (skipped < dataSpec.position) {
                // assetManager.open() returns an AssetInputStream, whose skip() implementation only skips
                // fewer bytes than requested if the skip is beyond the end of the asset's data.
                throw new EOFException();
            }
            // -1 means the caller wants everything to the end. In that case the remaining length
            // is reported, or -1 if unknown.
            if (dataSpec.length != -1L) {
                bytesRemaining = dataSpec.length;
            } else {
                // assetManager.open() returns an AssetInputStream, whose available() implementation returns
                // the remaining length of the asset's data.
                bytesRemaining = inputStream.available();
                if (bytesRemaining == Integer.MAX_VALUE) {
                    // If available() returns Integer.MAX_VALUE then either the length of the asset's
                    // data is Integer.MAX_VALUE, or the length is unknown. AssetInputStream's
                    // available() implementation determines the return value by subtracting the
                    // current position from the length of the data. Since we know the current position
                    // is zero (we've just opened the stream and not yet skipped/read anything), this
                    // must mean that the length of the data is actually unknown.
                    bytesRemaining = -1L;
                }
            }
        } catch (IOException e) {
            throw new AssetDataSourceException(e);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssetDataSourceException(new IOException(e));
        }
        opened = true;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws AssetDataSourceException {
        if (bytesRemaining == 0) {
            return -1;
        } else {
            int bytesRead = 0;
            try {
                if (bytesRemaining != -1L) {
                    readLength = (int) Math.min(bytesRemaining, readLength);
                }
                bytesRead = inputStream.read(buffer, offset, readLength);
            } catch (IOException e) {
                throw new AssetDataSourceException(e);
            }
            // An end-of-stream result (-1) leaves the count unchanged and is passed on.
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
                inputStream = null;
                if (opened) {
                    opened = false;
                }
            }
        }
    }

}
