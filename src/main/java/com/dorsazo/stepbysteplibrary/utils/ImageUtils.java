/*
 * Decodes an image file at a local path into a Bitmap, or wraps that Bitmap as a BitmapDrawable
 * tied to the app's resources. Both methods return null when the file is missing, cannot be read
 * or does not decode as an image. Failures are logged, not thrown.
 */
package com.dorsazo.stepbysteplibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import ashy.earl.common.app.App;

import java.io.File;
import java.io.FileInputStream;

public class ImageUtils {

    public static Drawable getDrawableFromLocal(String url) {
        Log.d("lk", "getBitmapFromLocal start");
        Bitmap bitmap = null;
        Drawable drawable = null;
        try {
            File file = new File(url);
            if (file.exists()) {
                Log.d("lk", "getBitmapFromLocal start step 1");
                // try-with-resources closes the stream even if decoding throws. decodeStream
                // itself returns null for data it cannot decode.
                try (FileInputStream in = new FileInputStream(file)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception e) {
            Log.d("lk", "Exception e:" + e.getMessage());
            e.printStackTrace();
        }
        Log.d("lk", "getBitmapFromLocal bitmap:" + bitmap);
        if (bitmap != null) {
            // Passing the app context's resources sets the drawable's target density from the
            // current display.
            drawable = new BitmapDrawable(App.getAppContext().getResources(), bitmap);
        }
        return drawable;
    }

    public static Bitmap getBitmapFromLocal(String url) {
        Log.d("lk", "getBitmapFromLocal start");
        Bitmap bitmap = null;
        try {
            File file = new File(url);
            if (file.exists()) {
                Log.d("lk", "getBitmapFromLocal start step 1");
                try (FileInputStream in = new FileInputStream(file)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception e) {
            Log.d("lk", "Exception e:" + e.getMessage());
            e.printStackTrace();
        }
        Log.d("lk", "getBitmapFromLocal bitmap:" + bitmap);
        // A null result covers a missing file, a read error and undecodable data alike, and the
        // caller cannot tell which happened.
        return bitmap;
    }
}
