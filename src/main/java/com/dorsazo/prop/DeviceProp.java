/*
 * Holds one device's property set, filled by position from a varargs array, and turns its two
 * max-size strings into parsed width and height pairs on demand. The constructor reads each slot
 * through ofString, ofInt or ofBoolean, which fall back to a default when a slot is absent or of
 * another type. The two max-size getters parse lazily through MaxSize.parse, which relies on
 * Size.parse, and cache the outcome per instance. A process-wide version number sits in a static
 * field, apart from any instance.
 */
package com.dorsazo.prop;

import androidx.annotation.Keep;

@Keep
public class DeviceProp {

    /**
     * Shared by every instance and every caller in the process, and read or written only through
     * the two static accessors below.
     */
    private static int sPropVersion;

    public static void setPropVersion(int v) {
        sPropVersion = v;
    }

    public static int getPropVersion() {
        return sPropVersion;
    }

    public static final class Size {
        public final int width;
        public final int height;

        /**
         * Expects "width*height" split at the first '*', so "1920*1080" gives 1920 by 1080.
         * Returns null for null input, for input with no '*', or when a side is not a plain
         * integer, as in "1*2*3" (right side "2*3") or " 1080". Negative numbers pass, so "-1*-1"
         * parses.
         */
        static Size parse(String s) {
            if (s == null) return null;
            int splitIndex = s.indexOf('*');
            if (splitIndex == -1) return null;
            try {
                int width = Integer.valueOf(s.substring(0, splitIndex));
                int height = Integer.valueOf(s.substring(splitIndex + 1));
                return new Size(width, height);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class MaxSize {
        /**
         * Marks a string that failed to parse. The getters compare against it by identity and
         * return null instead, so a bad string is parsed only once.
         */
        static final MaxSize UNKNOW = new MaxSize(new Size(-1,-1), new Size(-1,-1));

        public final Size hSize;
        public final Size vSize;
        /**
         * Expects two Size strings split at the first ';', horizontal first. "1920*1080;1080*1920"
         * gives hSize 1920x1080 and vSize 1080x1920. If either half fails, the whole result is
         * null.
         */
        public static MaxSize parse(String s) {
            if (s == null) return null;
            int splitIndex = s.indexOf(';');
            if (splitIndex == -1) return null;

            Size horizontal = Size.parse(s.substring(0, splitIndex));
            if (horizontal == null) return null;

            Size vertical  = Size.parse(s.substring(splitIndex + 1));
            if (vertical == null) return null;

            return new MaxSize(horizontal, vertical);
        }


        public MaxSize(Size hs, Size vs) {
            hSize = hs;
            vSize = vs;
        }
    }

    /**
     * Values are matched by position: 0-5 are manufacturer through version, 6 is rotate, 7-8 are
     * the video counts (default 1), 9-10 are the fit flags, 11-12 are the root strings, 13 is the
     * texture flag and 14-15 are the max-size strings. new DeviceProp("m", "b") sets only
     * manufacturer and brand and leaves the rest at their defaults.
     */
    public DeviceProp(Object... vals) {
        manufacturer = ofString(vals, 0, null);
        brand = ofString(vals, 1, null);
        device = ofString(vals, 2, null);
        name = ofString(vals, 3, null);
        model = ofString(vals, 4,  null);
        version = ofString(vals, 5,  null);
        propSupportRotate = ofBoolean(vals, 6,  false);
        propMediaPlayerVideoCount = ofInt(vals, 7, 1);
        propMediaCodecVideoCount = ofInt(vals, 8, 1);
        propMediaPlayerSupportFit = ofBoolean(vals, 9,  false);
        propMediaCodecSupportFit = ofBoolean(vals, 10,  false);
        propUsbRoots =  ofString(vals, 11, null);
        propExtraSdcardRoots = ofString(vals, 12,  null);
        propUseTextureForVideo = ofBoolean(vals,13, false);
        propMediaPlayerMaxSize =  ofString(vals,14, null);
        propMediaCodecMaxSize =  ofString(vals,15, null);
    }

    private static String ofString(Object[] vals, int index, String def) {
        if (index >= vals.length) {
            return def;
        } else {
            try {
                return (String)vals[index];
            } catch (ClassCastException e) {
                return def;
            }
        }
    }

    /**
     * A slot of another type, such as a Long, raises ClassCastException and yields def. A null
     * slot passes the cast but throws NullPointerException when it is unboxed, and that exception
     * is not caught. ofBoolean behaves the same way.
     */
    private static int ofInt(Object[] vals, int index, int def) {
        if (index >= vals.length) {
            return def;
        } else {
            try {
                return (Integer) vals[index];
            } catch (ClassCastException ex) {
                return def;
            }
        }
    }

    private static boolean ofBoolean(Object[] vals, int index, boolean def) {
        if (index >= vals.length) {
            return def;
        } else {
            try {
                return (Boolean) vals[index];
            } catch (ClassCastException ex) {
                return def;
            }
        }
    }

    public final String manufacturer;
    public final String brand;
    public final String device;
    public final String name;
    public final String model;


    public final String version;
    public final boolean propSupportRotate;
    public final int propMediaPlayerVideoCount;
    public final int propMediaCodecVideoCount;
    public final boolean propMediaPlayerSupportFit;
    public final boolean propMediaCodecSupportFit;
    public final String propUsbRoots;
    public final String propExtraSdcardRoots;
    public final boolean propUseTextureForVideo;

    public final String propMediaPlayerMaxSize;
    public final String propMediaCodecMaxSize;

    private MaxSize mMediaPlayerMaxSizeCache;
    private MaxSize mMediaCodecMaxSizeCache;

    /**
     * Synchronized so the cache is filled once per instance. After the first call the field holds
     * either the parsed value or UNKNOW, and the same object comes back each time.
     */
    public synchronized MaxSize getMediaPlayerMaxSize() {
        if (mMediaPlayerMaxSizeCache == null) {
            mMediaPlayerMaxSizeCache = MaxSize.parse(propMediaPlayerMaxSize);
            if ( mMediaPlayerMaxSizeCache == null) {
                mMediaPlayerMaxSizeCache = MaxSize.UNKNOW;
            }
        }
        return mMediaPlayerMaxSizeCache == MaxSize.UNKNOW ? null : mMediaPlayerMaxSizeCache;
    }

    public synchronized MaxSize getMediaCodecMaxSize() {
        if (mMediaCodecMaxSizeCache == null) {
            mMediaCodecMaxSizeCache = MaxSize.parse(propMediaCodecMaxSize);
            if ( mMediaCodecMaxSizeCache == null) {
                mMediaCodecMaxSizeCache = MaxSize.UNKNOW;
            }
        }
        return mMediaCodecMaxSizeCache == MaxSize.UNKNOW ? null : mMediaCodecMaxSizeCache;
    }
}
