/*
 * Describes one playable section as an immutable value: a play type, an interaction event,
 * schedule and cache fields, and an optional PlayAttr holding web or web-video parameters. Static
 * helpers map the integer play-type and interaction codes to their string names and back, and
 * toString uses them for readable output. Section, WebAttr and WebVideoAttr are all Parcelable.
 * Each writeToParcel writes fields in exactly the order that the matching Parcel constructor or
 * CREATOR reads them, and WebVideoAttr writes and reads WebAttr's fields before its own. equals
 * and hashCode cover every field, including the nested PlayAttr.
 */
package com.dorsazo.base.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/**
 * Every field is final and set once, by the public constructor or through CREATOR when
 * unparcelling.
 */
public class Section extends UniqueResource implements Parcelable {
    /**
     * Integer play-type codes stored in playType. The code is also the first int in a Section
     * parcel, where CREATOR uses it to pick the class loader for playAttrs.
     */
    public static final int PLAY_TYPE_NONE = 0;
    public static final int PLAY_TYPE_WEB = 1;
    public static final int PLAY_TYPE_WEB_VIDEO = 2;

    /**
     * Lowercase names for the play types. playTypeFromString matches them case-sensitively, so
     * "Web" is not recognised.
     */
    public static final String PLAY_TYPE_NONE_STR = "none";
    public static final String PLAY_TYPE_WEB_STR = "web";
    public static final String PLAY_TYPE_WEB_VIDEO_STR = "webvideo";

    /**
     * Maps a known code to its name; any other value yields the code appended to a fixed prefix,
     * e.g. 7 becomes "unknow-7", so logging never throws on unexpected input.
     */
    public static String playTypeToString(int type) {
        switch (type) {
            case PLAY_TYPE_NONE:
                return PLAY_TYPE_NONE_STR;
            case PLAY_TYPE_WEB:
                return PLAY_TYPE_WEB_STR;
            case PLAY_TYPE_WEB_VIDEO:
                return PLAY_TYPE_WEB_VIDEO_STR;
        }
        return "unknow-" + type;
    }

    public static int playTypeFromString(String s) {
        // Null and empty both fall back to PLAY_TYPE_NONE here. This also keeps a null out of the
        // string switch, where it would throw NullPointerException.
        if (TextUtils.isEmpty(s)) {
            return PLAY_TYPE_NONE;
        }
        switch (s) {
            case PLAY_TYPE_NONE_STR:
                return PLAY_TYPE_NONE;
            case PLAY_TYPE_WEB_STR:
                return PLAY_TYPE_WEB;
            case PLAY_TYPE_WEB_VIDEO_STR:
                return PLAY_TYPE_WEB_VIDEO;
        }
        // Unrecognised names also map to PLAY_TYPE_NONE, so the round trip loses information:
        // playTypeFromString("video") returns 0, and converting 0 back yields "none".
        return PLAY_TYPE_NONE;
    }

    /**
     * Interaction event codes stored in interactEvent. The same code is written as the last int of
     * a Section parcel.
     */
    public static final int INTERACT_NONE = 0;
    public static final int INTERACT_TOUCH = 1;
    public static final int INTERACT_ANDROID_NOTIFY = 2;

    public static final String INTERACT_NONE_STR = "none";
    public static final String INTERACT_TOUCH_STR = "touch";
    public static final String INTERACT_ANDROID_NOTIFY_STR = "android-notify";

    /**
     * Same shape as playTypeToString: known codes map to names, and anything else, e.g. 5, gives
     * "unknow-5".
     */
    public static String interactEventToString(int interactEvent) {
        switch (interactEvent) {
            case INTERACT_NONE:
                return INTERACT_NONE_STR;
            case INTERACT_TOUCH:
                return INTERACT_TOUCH_STR;
            case INTERACT_ANDROID_NOTIFY:
                return INTERACT_ANDROID_NOTIFY_STR;
        }
        return "unknow-" + interactEvent;
    }

    public static int interactEventFromString(String string) {
        // Null, empty and unknown names all resolve to INTERACT_NONE, mirroring
        // playTypeFromString.
        if (TextUtils.isEmpty(string)) {
            return INTERACT_NONE;
        }
        switch (string) {
            case INTERACT_NONE_STR:
                return INTERACT_NONE;
            case INTERACT_TOUCH_STR:
                return INTERACT_TOUCH;
            case INTERACT_ANDROID_NOTIFY_STR:
                return INTERACT_ANDROID_NOTIFY;
        }
        return INTERACT_NONE;
    }

    /**
     * Marker type for the play-specific attributes attached to a Section. Extending Parcelable
     * lets Section write it with writeParcelable.
     */
    public interface PlayAttr extends Parcelable {};

    /**
     * Parameters for web playback: template and product ids, play, edit and cached URLs, and a
     * width and height, all fixed at construction.
     */
    public static class WebAttr implements PlayAttr {
        public final long templateId;
        public final long productId;
        public final String playUrl;
        public final String editUrl;
        public final String html5CacheUrl;
        public final int width;
        public final int height;

        public WebAttr(long templateId, long productId, String playUrl,
                       String editUrl, String html5CacheUrl, int width, int height) {
            this.templateId = templateId;
            this.productId = productId;
            this.playUrl = playUrl;
            this.editUrl = editUrl;
            this.html5CacheUrl = html5CacheUrl;
            this.width = width;
            this.height = height;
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

        /**
         * The getClass comparison, rather than instanceof, means a WebAttr never equals a
         * WebVideoAttr even when every shared field matches. This keeps equals symmetric with the
         * subclass override.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WebAttr webAttr = (WebAttr) o;
            return templateId == webAttr.templateId &&
                    productId == webAttr.productId &&
                    width == webAttr.width &&
                    height == webAttr.height &&
                    Objects.equals(playUrl, webAttr.playUrl) &&
                    Objects.equals(editUrl, webAttr.editUrl) &&
                    Objects.equals(html5CacheUrl, webAttr.html5CacheUrl);
        }

        @Override
        public int hashCode() {
            // Hashes the same seven fields that equals compares, so equal instances hash alike.
            return Objects.hash(templateId, productId, playUrl, editUrl, html5CacheUrl, width, height);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This field order is the parcel format. The Parcel constructor below reads the same
            // seven values in the same order, and WebVideoAttr appends its own fields after them.
            dest.writeLong(this.templateId);
            dest.writeLong(this.productId);
            dest.writeString(this.playUrl);
            dest.writeString(this.editUrl);
            dest.writeString(this.html5CacheUrl);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
        }

        /**
         * Protected so WebVideoAttr can reuse it through super(in), consuming the base fields
         * before reading its own.
         */
        protected WebAttr(Parcel in) {
            this.templateId = in.readLong();
            this.productId = in.readLong();
            this.playUrl = in.readString();
            this.editUrl = in.readString();
            this.html5CacheUrl = in.readString();
            this.width = in.readInt();
            this.height = in.readInt();
        }

        /**
         * Used when the parcel names WebAttr as the class; a WebVideoAttr payload is rebuilt
         * through that class's own CREATOR instead.
         */
        public static final Creator<WebAttr> CREATOR = new Creator<WebAttr>() {
            @Override
            public WebAttr createFromParcel(Parcel source) {
                return new WebAttr(source);
            }

            @Override
            public WebAttr[] newArray(int size) {
                return new WebAttr[size];
            }
        };
    }

    /**
     * Web playback plus an embedded video region (x, y, w, h), a video source and thumbnail,
     * fullscreen and stream flags, and stream connection fields.
     */
    public static class WebVideoAttr extends WebAttr {
        public final int x, y, w, h;
        public final String videoUrl;
        public final String videoThumb;
        public final boolean fullscreen;
        public final boolean isStream;
        public final String name;
        public final String streamHost;
        public final String streamUser;
        public final String streamPass;
        public final String streamDid;
        public final String streamType;
        public final String streamMip;

        public WebVideoAttr(long templateId, long productId, String playUrl,
                            String editUrl, String html5CacheUrl, int width, int height,
                            int x, int y, int w, int h, String videoUrl, String videoThumb, boolean fullscreen, boolean isStream, String name,
                            String streamHost, String streamUser, String streamPass, String streamDid, String streamType, String streamMip) {
            super(templateId, productId, playUrl, editUrl, html5CacheUrl, width, height);
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.videoUrl = videoUrl;
            this.videoThumb = videoThumb;
            this.fullscreen = fullscreen;
            this.isStream = isStream;
            this.name = name;
            this.streamHost = streamHost;
            this.streamUser = streamUser;
            this.streamPass = streamPass;
            this.streamDid = streamDid;
            this.streamType = streamType;
            this.streamMip = streamMip;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // The getClass check above guarantees that the super call compares against another
            // WebVideoAttr. Its own getClass check therefore passes, and it compares only the base
            // fields.
            if (!super.equals(o)) return false;
            WebVideoAttr that = (WebVideoAttr) o;
            return x == that.x &&
                    y == that.y &&
                    w == that.w &&
                    h == that.h &&
                    fullscreen == that.fullscreen &&
                    isStream == that.isStream &&
                    Objects.equals(videoUrl, that.videoUrl) &&
                    Objects.equals(videoThumb, that.videoThumb) &&
                    Objects.equals(name, that.name) &&
                    Objects.equals(streamHost, that.streamHost) &&
                    Objects.equals(streamUser, that.streamUser) &&
                    Objects.equals(streamPass, that.streamPass) &&
                    Objects.equals(streamDid, that.streamDid) &&
                    Objects.equals(streamType, that.streamType) &&
                    Objects.equals(streamMip, that.streamMip);
        }

        @Override
        public int hashCode() {
            // Folds super.hashCode in as the first element so that base and subclass fields both
            // contribute, matching the two-level equals.
            return Objects.hash(super.hashCode(), x, y, w, h, videoUrl, videoThumb, fullscreen, isStream,
                    name, streamHost, streamUser, streamPass, streamDid, streamType, streamMip);
        }

        @Override
        public String toString() {
            return "WebVideoAttr{" +
                    "x=" + x +
                    ", y=" + y +
                    ", w=" + w +
                    ", h=" + h +
                    ", videoUrl='" + videoUrl + '\'' +
                    ", videoThumb='" + videoThumb + '\'' +
                    ", fullscreen=" + fullscreen +
                    ", isStream=" + isStream +
                    ", name='" + name + '\'' +
                    ", streamHost='" + streamHost + '\'' +
                    ", streamUser='" + streamUser + '\'' +
                    ", streamPass='" + streamPass + '\'' +
                    ", streamDid='" + streamDid + '\'' +
                    ", streamType='" + streamType + '\'' +
                    ", streamMip='" + streamMip + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Base fields must come first because the Parcel constructor calls super(in) before
            // reading x. Inserting any write before this call would shift every later read.
            super.writeToParcel(dest, flags);
            dest.writeInt(this.x);
            dest.writeInt(this.y);
            dest.writeInt(this.w);
            dest.writeInt(this.h);
            dest.writeString(this.videoUrl);
            dest.writeString(this.videoThumb);
            // Booleans travel as single bytes, 1 for true and 0 for false; the reader treats any
            // non-zero byte as true.
            dest.writeByte(this.fullscreen ? (byte) 1 : (byte) 0);
            dest.writeByte(this.isStream ? (byte) 1 : (byte) 0);
            dest.writeString(this.name);
            dest.writeString(this.streamHost);
            dest.writeString(this.streamUser);
            dest.writeString(this.streamPass);
            dest.writeString(this.streamDid);
            dest.writeString(this.streamType);
            dest.writeString(this.streamMip);
        }

        protected WebVideoAttr(Parcel in) {
            super(in);
            this.x = in.readInt();
            this.y = in.readInt();
            this.w = in.readInt();
            this.h = in.readInt();
            this.videoUrl = in.readString();
            this.videoThumb = in.readString();
            this.fullscreen = in.readByte() != 0;
            this.isStream = in.readByte() != 0;
            this.name = in.readString();
            this.streamHost = in.readString();
            this.streamUser = in.readString();
            this.streamPass = in.readString();
            this.streamDid = in.readString();
            this.streamType = in.readString();
            this.streamMip = in.readString();
        }

        /**
         * Hides WebAttr.CREATOR. Parcel looks up CREATOR on the concrete class whose name was
         * written, so this one is used for WebVideoAttr payloads.
         */
        public static final Creator<WebVideoAttr> CREATOR = new Creator<WebVideoAttr>() {
            @Override
            public WebVideoAttr createFromParcel(Parcel source) {
                return new WebVideoAttr(source);
            }

            @Override
            public WebVideoAttr[] newArray(int size) {
                return new WebVideoAttr[size];
            }
        };
    }

    /**
     * One of the PLAY_TYPE_* codes. Section does not check that it agrees with the runtime type of
     * playAttrs.
     */
    public final int playType;
    public final long sectionId;
    public final long modifyTime;
    public final String etag;
    public final String bigTplSnap;
    public final String thumbUrl;
    /**
     * equals compares this with Float.compare, so two NaN durations are equal, while 0.0f and
     * -0.0f are not.
     */
    public final float duration;
    public final long scheduleId;
    public final String sectionType;
    public final int cachePolicy;
    public final PlayAttr playAttrs;
    public final String adSector;
    public final int playOrder;
    public final int minPlayCount;
    public final String tplName;
    public final boolean shouldCacheThumb;
    public final int interactEvent;

    public Section(int playType, PlayAttr playAttrs,
                   long scheduleId, String sectionType, long sectionId, String etag,
                   long modifyTime, String bigTplSnap,
                   String thumbUrl, float duration, int cachePolicy, String adSector,
                   int playOrder, int minPlayCount, String tplName,
                   boolean shouldCacheThumb, int interactEvent) {
        // The parent receives a key joining type and id with an underscore, together with the
        // etag. For example, sectionType "ad" and sectionId 42 give "ad_42", and a null
        // sectionType gives "null_42" through string concatenation.
        super(sectionType + "_" + sectionId, etag);
        this.playType = playType;
        this.sectionId = sectionId;
        this.modifyTime = modifyTime;
        this.etag = etag;
        this.bigTplSnap = bigTplSnap;
        this.thumbUrl = thumbUrl;
        this.duration = duration;
        this.scheduleId = scheduleId;
        this.sectionType = sectionType;
        this.cachePolicy = cachePolicy;
        this.playAttrs = playAttrs;
        this.adSector = adSector;
        this.playOrder = playOrder;
        this.minPlayCount = minPlayCount;
        this.tplName = tplName;
        this.shouldCacheThumb = shouldCacheThumb;
        this.interactEvent = interactEvent;
    }

    /**
     * Value equality over every field, including a deep comparison of playAttrs through its own
     * equals; Objects.equals lets a null field match only a null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Section section = (Section) o;
        return playType == section.playType &&
                scheduleId == section.scheduleId &&
                sectionId == section.sectionId &&
                modifyTime == section.modifyTime &&
                Float.compare(section.duration, duration) == 0 &&
                cachePolicy == section.cachePolicy &&
                playOrder == section.playOrder &&
                minPlayCount == section.minPlayCount &&
                shouldCacheThumb == section.shouldCacheThumb &&
                interactEvent == section.interactEvent &&
                Objects.equals(playAttrs, section.playAttrs) &&
                Objects.equals(sectionType, section.sectionType) &&
                Objects.equals(etag, section.etag) &&
                Objects.equals(bigTplSnap, section.bigTplSnap) &&
                Objects.equals(thumbUrl, section.thumbUrl) &&
                Objects.equals(adSector, section.adSector) &&
                Objects.equals(tplName, section.tplName);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. duration is boxed, and Float.hashCode
        // agrees with the Float.compare used in equals.
        return Objects.hash(playType, playAttrs, scheduleId, sectionType, sectionId, etag,
                modifyTime, bigTplSnap, thumbUrl, duration, cachePolicy, adSector, playOrder,
                minPlayCount, tplName, shouldCacheThumb, interactEvent);
    }

    @Override
    public String toString() {
        // Prints the play type and interaction event through their string helpers, so unknown
        // codes appear with the prefix rather than as bare numbers.
        return "Section{" +
                "playType:" + playTypeToString(playType) +
                ", sectionId:" + sectionId +
                ", modifyTime:" + modifyTime +
                ", etag:'" + etag + '\'' +
                ", bigTplSnap:'" + bigTplSnap + '\'' +
                ", thumbUrl:'" + thumbUrl + '\'' +
                ", duration:" + duration +
                ", scheduleId:" + scheduleId +
                ", sectionType:'" + sectionType + '\'' +
                ", cachePolicy:" + cachePolicy +
                ", playAttrs:" + playAttrs +
                ", adSector:" + adSector +
                ", playOrder:" + playOrder +
                ", minPlayCount:" + minPlayCount +
                ", tplName:" + tplName +
                ", shouldCacheThumb:" + shouldCacheThumb +
                ", interactEvent=" + interactEventToString(interactEvent) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // playType must be written first, because CREATOR reads it before anything else to choose
        // the class loader for playAttrs. The remaining order matches the Section constructor's
        // parameter order exactly.
        dest.writeInt(this.playType);
        // writeParcelable records the concrete class name ahead of the payload, so a WebVideoAttr
        // comes back as a WebVideoAttr. A null playAttrs is written as a null marker and read back
        // as null.
        dest.writeParcelable(this.playAttrs, flags);
        dest.writeLong(this.scheduleId);
        dest.writeString(this.sectionType);
        dest.writeLong(this.sectionId);
        dest.writeString(this.etag);
        dest.writeLong(this.modifyTime);
        dest.writeString(this.bigTplSnap);
        dest.writeString(this.thumbUrl);
        dest.writeFloat(this.duration);
        dest.writeInt(this.cachePolicy);
        dest.writeString(this.adSector);
        dest.writeInt(this.playOrder);
        dest.writeInt(this.minPlayCount);
        dest.writeString(this.tplName);
        // Written as 1 or 0; CREATOR treats only exactly 1 as true.
        dest.writeByte(this.shouldCacheThumb ? (byte) 1 : (byte) 0);
	dest.writeInt(this.interactEvent);
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            // Reads the leading play type so that the switch can pick a class loader before the
            // attribute payload is read.
            final int playType = source.readInt();
            PlayAttr playAttrs = null;
            switch (playType) {
                case PLAY_TYPE_WEB:
                    playAttrs = source.readParcelable(WebAttr.class.getClassLoader());
                    break;
                case PLAY_TYPE_WEB_VIDEO:
                    playAttrs = source.readParcelable(WebVideoAttr.class.getClassLoader());
                    break;
                // PLAY_TYPE_NONE and any unknown code use WebAttr's class loader. The class
                // actually created still comes from the class name stored in the parcel.
                default:
                    playAttrs = source.readParcelable(WebAttr.class.getClassLoader());
                    break;
            }
            // Java evaluates arguments left to right, so these reads consume the parcel in
            // constructor parameter order, which is the order writeToParcel used. Reordering
            // either side, or the constructor's parameters, would silently swap fields of the same
            // type.
            return new Section(playType, playAttrs, source.readLong(), source.readString(),
                    source.readLong(), source.readString(), source.readLong(), source.readString(),
                    source.readString(), source.readFloat(), source.readInt(), source.readString(),
                    source.readInt(), source.readInt(), source.readString(), source.readByte() == 1,
                    source.readInt());
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
}
