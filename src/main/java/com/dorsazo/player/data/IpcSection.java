/*
 * Describes one playable section, sent between processes as a Parcelable built on
 * CompatibleIpcData's Bundle scheme. The nested WebAttr and WebVideoAttr classes hold the play
 * attributes for the two known play types, and each has its own Bundle keys and CREATOR.
 * IpcSection stores that object in playAttrs. When reading back, obtainFromBundle uses playType to
 * decide whether playAttrs is read at all, so playType and the attribute class must agree.
 * cachePolicy packs two flags into decimal digits, and shouldCache and playWhenNoNetwork read
 * them.
 */
package com.dorsazo.player.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class IpcSection extends CompatibleIpcData implements Parcelable {
    /**
     * Selects which attribute class playAttrs holds: PLAY_TYPE_WEB for WebAttr,
     * PLAY_TYPE_WEB_VIDEO for WebVideoAttr.
     */
    public int playType;
    public long sectionId;
    public long modifyTime;
    public String etag;
    public String bigTplSnap;
    public String thumbUrl;
    public float duration;
    public long scheduleId;
    public String sectionType;
    /**
     * Two decimal digits: tens for caching, units for offline play. For example, 11 means both, 10
     * means cache only and 1 means offline only.
     */
    public int cachePolicy;
    /**
     * Holds a WebAttr or a WebVideoAttr. After unparceling it is set only when playType is 1 or 2.
     */
    public Parcelable playAttrs;
    public String adSector;
    public int playOrder;
    public long interval_time;
    public String partner_attrs;


    public static final int PLAY_TYPE_WEB = 1;
    public static final int PLAY_TYPE_WEB_VIDEO = 2;

    // Tens digit of cachePolicy: 1 means the section should be cached.
    public boolean shouldCache() {
        // Integer division keeps the tens digit: 11 / 10 = 1 gives true, while 21 / 10 = 2 and 111
        // / 10 = 11 both give false.
        return (cachePolicy / 10) == 1;
    }

    // Units digit of cachePolicy: 1 means the section may play offline.
    public boolean playWhenNoNetwork() {
        // 10 % 10 = 0 gives false and 21 % 10 = 1 gives true. A negative policy such as -1 gives
        // -1, so it returns false.
        return (cachePolicy % 10) == 1;
    }

    /**
     * Readable name for a play type; any other value appears as "unknow-" followed by the number.
     */
    public static String playTypeToString(int playType) {
        switch (playType) {
            case PLAY_TYPE_WEB:
                return "web";
            case PLAY_TYPE_WEB_VIDEO:
                return "webvideo";
            default:
                return "unknow-" + playType;
        }
    }

    /**
     * Attributes for a web play type, packed into their own nested Bundle with the same
     * putToBundle and obtainFromBundle pairing.
     */
    @Keep
    public static class WebAttr extends CompatibleIpcData implements Parcelable {
        public long templateId;
        public long productId;
        public String playUrl;
        public String editUrl;
        public String html5CacheUrl;
        public int width;
        public int height;

        @Override
        public void putToBundle(Bundle b) {
            if (b == null) return;
            b.putLong("templateId", templateId);
            b.putLong("productId", productId);
            b.putString("playUrl", playUrl);
            b.putString("editUrl", editUrl);
            b.putString("html5CacheUrl", html5CacheUrl);
            b.putInt("width", width);
            b.putInt("height", height);
        }

        @Override
        public void obtainFromBundle(Bundle b) {
            if (b == null) return;
            this.templateId = b.getLong("templateId");
            this.productId = b.getLong("productId");
            this.playUrl = b.getString("playUrl");
            this.editUrl = b.getString("editUrl");
            this.html5CacheUrl = b.getString("html5CacheUrl");
            this.width = b.getInt("width");
            this.height = b.getInt("height");
        }

        public WebAttr() {
        }

        public static final Creator<WebAttr> CREATOR = new Creator<WebAttr>() {
            @Override
            public WebAttr createFromParcel(Parcel in) {
                return new WebAttr(in);
            }

            @Override
            public WebAttr[] newArray(int size) {
                return new WebAttr[size];
            }
        };

        /**
         * Reads the Bundle written by the inherited writeToParcel, then fills the fields from it.
         */
        protected WebAttr(Parcel in) {
            obtainFromBundle(in.readBundle(getClass().getClassLoader()));
        }

        @Override
        public String toString() {
            return "WebAttr{" +
                "templateId:" + templateId +
                ", productId:" + productId +
                ", playUrl:'" + playUrl + '\'' +
                ", editUrl:'" + editUrl + '\'' +
                ", html5CacheUrl:'" + html5CacheUrl + '\'' +
                ", width:" + width +
                ", height:" + height +
                '}';
        }
    }

    @Keep
    public static class WebVideoAttr extends WebAttr {

        public int x, y, w, h;
        public String videoUrl;
        public String videoThumb;
        public boolean fullscreen;
        public boolean isStream;

        @Override
        public void putToBundle(Bundle b) {
            if (b == null) return;
            // Writes the parent's fields first, so one Bundle holds both levels.
            super.putToBundle(b);
            b.putInt("x", x);
            b.putInt("y", y);
            b.putInt("w", w);
            b.putInt("h", h);
            b.putString("videoUrl", videoUrl);
            b.putString("videoThumb", videoThumb);
            b.putBoolean("fullscreen", fullscreen);
            b.putBoolean("isStream", isStream);
        }

        @Override
        public void obtainFromBundle(Bundle b) {
            if (b == null) return;
            // Reads the parent's fields from the same Bundle before reading this class's own
            // fields.
            super.obtainFromBundle(b);
            this.x = b.getInt("x");
            this.y = b.getInt("y");
            this.w = b.getInt("w");
            this.h = b.getInt("h");
            this.videoUrl = b.getString("videoUrl");
            this.videoThumb = b.getString("videoThumb");
            this.fullscreen = b.getBoolean("fullscreen");
            this.isStream = b.getBoolean("isStream");
        }

        public WebVideoAttr() {
        }

        /**
         * Its own CREATOR, so that an unparceled WebVideoAttr comes back as a WebVideoAttr and not
         * as a WebAttr.
         */
        public static final Creator<WebVideoAttr> CREATOR = new Creator<WebVideoAttr>() {
            @Override
            public WebVideoAttr createFromParcel(Parcel in) {
                return new WebVideoAttr(in);
            }

            @Override
            public WebVideoAttr[] newArray(int size) {
                return new WebVideoAttr[size];
            }
        };

        protected WebVideoAttr(Parcel in) {
            obtainFromBundle(in.readBundle(getClass().getClassLoader()));
        }

        @Override
        public String toString() {
            return "WebVideoAttr{" +
                "templateId:" + templateId +
                ", productId:" + productId +
                ", playUrl:'" + playUrl + '\'' +
                ", editUrl:'" + editUrl + '\'' +
                ", html5CacheUrl:'" + html5CacheUrl + '\'' +
                ", width:" + width +
                ", height:" + height +
                ", x:" + x +
                ", y:" + y +
                ", w:" + w +
                ", h:" + h +
                ", videoUrl:'" + videoUrl + '\'' +
                ", videoThumb:'" + videoThumb + '\'' +
                ", fullscreen:" + fullscreen +
                ", isStream:" + isStream +
                '}';
        }
    }



    /**
     * Writes every field; playAttrs goes in as a nested Parcelable, and a null value is also
     * stored.
     */
    @Override
    public void putToBundle(Bundle b) {
        if (b == null) return;
        b.putInt("playType", playType);
        b.putLong("sectionId", sectionId);
        b.putLong("modifyTime", modifyTime);
        b.putString("etag", etag);
        b.putString("bigTplSnap", bigTplSnap);
        b.putString("thumbUrl", thumbUrl);
        b.putFloat("duration", duration);
        b.putLong("scheduleId", scheduleId);
        b.putString("sectionType", sectionType);
        b.putInt("cachePolicy", cachePolicy);
        b.putParcelable("playAttrs", playAttrs);
        b.putString("adSector", adSector);
        b.putInt("playOrder", playOrder);
        b.putLong("interval_time",interval_time);
        // This key, including its leading space, must match the key read in obtainFromBundle
        // character for character.
        b.putString(" partner_attrs",partner_attrs);
    }

    @Override
    public void obtainFromBundle(Bundle b) {
        if (b == null) return;
        this.playType = b.getInt("playType");
        this.sectionId = b.getLong("sectionId");
        this.modifyTime = b.getLong("modifyTime");
        this.etag = b.getString("etag");
        this.bigTplSnap = b.getString("bigTplSnap");
        this.thumbUrl = b.getString("thumbUrl");
        this.duration = b.getFloat("duration");
        this.scheduleId = b.getLong("scheduleId");
        this.sectionType = b.getString("sectionType");
        this.cachePolicy = b.getInt("cachePolicy");
        // The Bundle needs a class loader that can find the attribute classes before getParcelable
        // can rebuild playAttrs. For any other playType the key is not read, and playAttrs keeps
        // its current value, which is null on a new object.
        switch (this.playType) {
            case PLAY_TYPE_WEB:
                b.setClassLoader(WebAttr.class.getClassLoader());
                this.playAttrs = b.getParcelable("playAttrs");
                break;
            case PLAY_TYPE_WEB_VIDEO:
                b.setClassLoader(WebVideoAttr.class.getClassLoader());
                this.playAttrs = b.getParcelable("playAttrs");
                break;
            default:
                break;
        }
        this.adSector = b.getString("adSector");
        this.playOrder = b.getInt("playOrder");
        this.interval_time=b.getLong("interval_time");
        this.partner_attrs=b.getString(" partner_attrs");
    }

    public IpcSection() {
    }

    public static final Creator<IpcSection> CREATOR = new Creator<IpcSection>() {
        @Override
        public IpcSection createFromParcel(Parcel in) {
            return new IpcSection(in);
        }

        @Override
        public IpcSection[] newArray(int size) {
            return new IpcSection[size];
        }
    };

    protected IpcSection(Parcel in) {
        // Reads the one Bundle that writeToParcel wrote and fills the fields from it.
        obtainFromBundle(in.readBundle(getClass().getClassLoader()));
    }

    @Override
    public String toString() {
        return "IpcSection{" +
            "playType=" + playType +
            ", sectionId=" + sectionId +
            ", modifyTime=" + modifyTime +
            ", etag='" + etag + '\'' +
            ", bigTplSnap='" + bigTplSnap + '\'' +
            ", thumbUrl='" + thumbUrl + '\'' +
            ", duration=" + duration +
            ", scheduleId=" + scheduleId +
            ", sectionType='" + sectionType + '\'' +
            ", cachePolicy=" + cachePolicy +
            ", playAttrs=" + playAttrs +
            ", adSector='" + adSector + '\'' +
            ", playOrder=" + playOrder +
            ", interval_time="+interval_time +
            ", partner_attrs='"+partner_attrs + '\'' +
            '}';
    }
}
