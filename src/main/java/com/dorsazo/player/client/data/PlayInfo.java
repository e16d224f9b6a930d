/*
 * Parcelable request that tells the player what to play: a play type plus optional item, animation
 * and play-control details. PlayInfo and its nested ItemInfo and PlayControl share one SafeParcel
 * layout. Each writes numbered fields between start and end markers and reads them back by number.
 * Readers skip unknown numbers and throw ReadException when the read does not end exactly at the
 * recorded end. The nested objects are written inside PlayInfo's own block and rebuilt through
 * their CREATOR, and fields that are absent come back as zero or null.
 */
package com.dorsazo.player.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import ashy.earl.common.safeparcel.SafeParcelReader;
import ashy.earl.common.safeparcel.SafeParcelWriter;
import ashy.earl.common.safeparcel.SafeParcelable;

@Keep
public class PlayInfo implements SafeParcelable {
    /**
     * Play types run from 1 to 5: next 1, previous 2, specified item 3, resume 4, linkmove-next 5.
     */
    public static final int PLAY_TYPE_NEXT = 1;
    public static final int PLAY_TYPE_PRE = PLAY_TYPE_NEXT + 1;
    public static final int PLAY_TYPE_SPEC = PLAY_TYPE_PRE + 1;
    public static final int PLAY_TYPE_RESUME = PLAY_TYPE_SPEC + 1;
    public static final int PLAY_TYPE_LINKMOVE_NEXT = PLAY_TYPE_RESUME + 1;

    public final int playType;
    /**
     * Null in the next, previous and resume requests built by PlayerClient; set for a
     * specified-item request.
     */
    public final ItemInfo extraItemInfo;
    public final AnimationInfo animationInfo;
    public final PlayControl playControl;

    public PlayInfo(int playType, ItemInfo extraItemInfo, AnimationInfo animationInfo, PlayControl playControl) {
        this.playType = playType;
        this.extraItemInfo = extraItemInfo;
        this.animationInfo = animationInfo;
        this.playControl = playControl;
    }

    /**
     * Reads fields by the numbers the writer uses: 1 play type, 2 item info, 3 animation info, 4
     * play control.
     */
    protected PlayInfo(Parcel in) {
        int __pos = SafeParcelReader.readStart(in);
        // A missing play type stays 0, which matches no constant and prints as "unknow-0".
        int playType = 0;
        ItemInfo extraItemInfo = null;
        AnimationInfo animationInfo = null;
        PlayControl playControl = null;
        while (in.dataPosition() < __pos) {
            final int __int = SafeParcelReader.readSingleInt(in);
            switch (SafeParcelReader.halfOf(__int)) {
                case 1:
                    playType = SafeParcelReader.readInt(in, __int);
                    break;
                case 2:
                    // Each nested object is decoded by its own CREATOR from within this object's
                    // field range.
                    extraItemInfo = SafeParcelReader.readParcelable(in, __int, ItemInfo.CREATOR);
                    break;
                case 3:
                    animationInfo = SafeParcelReader.readParcelable(in, __int, AnimationInfo.CREATOR);
                    break;
                case 4:
                    playControl = SafeParcelReader.readParcelable(in, __int, PlayControl.CREATOR);
                    break;
                default:
                    SafeParcelReader.skip(in, __int);
                    break;
            }
        }
        // Reading must stop exactly at the end marker, or a ReadException is thrown.
        if (in.dataPosition() != __pos) {
            throw new SafeParcelReader.ReadException(__pos, in);
        }
        this.playType = playType;
        this.extraItemInfo = extraItemInfo;
        this.animationInfo = animationInfo;
        this.playControl = playControl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field numbers here must match the cases in the Parcel constructor; flags are passed
        // on to the nested writers.
        int __pos = SafeParcelWriter.writeStart(dest);
        SafeParcelWriter.writeInt(dest, 1, this.playType);
        SafeParcelWriter.writeParcelable(dest, 2, this.extraItemInfo, flags);
        SafeParcelWriter.writeParcelable(dest, 3, this.animationInfo, flags);
        SafeParcelWriter.writeParcelable(dest, 4, this.playControl, flags);
        SafeParcelWriter.writeEnd(dest, __pos);
    }

    @Override
    public String toString() {
        return "PlayInfo{playType=" + playTypeToString(this.playType) + ", extraItemInfo=" + this.extraItemInfo
                + ", animationInfo=" + this.animationInfo + ", playControl=" + this.playControl + "}";
    }

    /**
     * Unlisted values print as "unknow-" plus the number.
     */
    public static String playTypeToString(int playType) {
        switch (playType) {
            case PLAY_TYPE_NEXT:
                return "next";
            case PLAY_TYPE_PRE:
                return "pre";
            case PLAY_TYPE_SPEC:
                return "spec";
            case PLAY_TYPE_RESUME:
                return "resume";
            case PLAY_TYPE_LINKMOVE_NEXT:
                return "linkmove-next";
            default:
                return "unknow-" + playType;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 属性信息
     */
    @Keep
    public static final class ItemInfo implements SafeParcelable {
        /**
         * Identify the item to play; when read from a parcel, a missing field leaves null and 0.
         */
        public final String sectionType;
        public final long sectionId;

        public ItemInfo(String sectionType, long sectionId) {
            this.sectionType = sectionType;
            this.sectionId = sectionId;
        }

        /**
         * Field 1 is the section type string and field 2 the section id; any other number is
         * skipped.
         */
        protected ItemInfo(Parcel in) {
            int __pos = SafeParcelReader.readStart(in);
            String sectionType = null;
            long sectionId = 0;
            while (in.dataPosition() < __pos) {
                final int __int = SafeParcelReader.readSingleInt(in);
                switch (SafeParcelReader.halfOf(__int)) {
                    case 1:
                        sectionType = SafeParcelReader.readString(in, __int);
                        break;
                    case 2:
                        sectionId = SafeParcelReader.readLong(in, __int);
                        break;
                    default:
                        SafeParcelReader.skip(in, __int);
                        break;
                }
            }
            // A read that ends off the recorded end position throws ReadException.
            if (in.dataPosition() != __pos) {
                throw new SafeParcelReader.ReadException(__pos, in);
            }
            this.sectionType = sectionType;
            this.sectionId = sectionId;
        }

        @Override
        public String toString() {
            // For example, new ItemInfo("news", 7) prints as ItemInfo{sectionType='news',
            // sectionId=7}.
            return "ItemInfo{" +
                    "sectionType='" + this.sectionType + '\'' +
                    ", sectionId=" + this.sectionId +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flag) {
            int __pos = SafeParcelWriter.writeStart(dest);
            SafeParcelWriter.writeString(dest, 1, this.sectionType);
            SafeParcelWriter.writeLong(dest, 2, this.sectionId);
            SafeParcelWriter.writeEnd(dest, __pos);
        }

        public static final Parcelable.Creator<ItemInfo> CREATOR = new Parcelable.Creator<ItemInfo>() {
            @Override
            public ItemInfo createFromParcel(Parcel source) {
                return new ItemInfo(source);
            }

            @Override
            public ItemInfo[] newArray(int size) {
                return new ItemInfo[size];
            }
        };
    }

    /**
     * 播放控制
     */
    @Keep
    public static final class PlayControl implements SafeParcelable {
        /**
         * -1 repeats playback, and playCountToString labels 0 as one-time-forever; any other value
         * prints as the number itself.
         */
        public static final int PLAY_COUNT_REPEATE = -1;
        public static final int PLAY_COUNT_ONE_FOREVER = 0;

        /**
         * Bit 0 of flag.
         */
        public static final int FLAG_START_WHEN_NOT_IN_FRONT = 0x00000001;

        public final int playCount;
        public final long playDuration;
        public final int flag;

        public PlayControl(int playCount, long playDuration, int flag) {
            this.playCount = playCount;
            this.playDuration = playDuration;
            this.flag = flag;
        }

        /**
         * Reads field 1 playCount, 2 playDuration and 3 flag, each defaulting to 0. An absent play
         * count therefore reads as PLAY_COUNT_ONE_FOREVER.
         */
        public PlayControl(Parcel in) {
            int __pos = SafeParcelReader.readStart(in);
            int playCount = 0;
            long playDuration = 0;
            int flag = 0;
            while (in.dataPosition() < __pos) {
                final int __int = SafeParcelReader.readSingleInt(in);
                switch (SafeParcelReader.halfOf(__int)) {
                    case 1:
                        playCount = SafeParcelReader.readInt(in, __int);
                        break;
                    case 2:
                        playDuration = SafeParcelReader.readLong(in, __int);
                        break;
                    case 3:
                        flag = SafeParcelReader.readInt(in,__int);
                        break;
                    default:
                        SafeParcelReader.skip(in, __int);
                        break;
                }
            }
            if (in.dataPosition() != __pos) {
                throw new SafeParcelReader.ReadException(__pos, in);
            }
            this.playCount = playCount;
            this.playDuration = playDuration;
            this.flag = flag;
        }

        /**
         * 播放次数转换成字符串方便理解
         *
         * @param playCount 播放次数定义
         * @return 播放次数字符串
         */
        public static String playCountToString(int playCount) {
            // The literals 0 and -1 equal PLAY_COUNT_ONE_FOREVER and PLAY_COUNT_REPEATE. For
            // example, 3 gives "3" and -1 gives "repeate".
            if (playCount == 0) {
                return "one-time-forever";
            }
            if (playCount == -1) {
                return "repeate";
            }
            return String.valueOf(playCount);
        }

        @Override
        public String toString() {
            // For example, new PlayControl(-1, 5000, 0) prints as PlayControl{playCount=repeate,
            // playDuration=5000}.
            return "PlayControl{playCount=" + playCountToString(this.playCount) + ", playDuration=" + this.playDuration + "}";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int __pos = SafeParcelWriter.writeStart(dest);
            SafeParcelWriter.writeInt(dest, 1, this.playCount);
            SafeParcelWriter.writeLong(dest, 2, this.playDuration);
            // Field 3 carries the flag bits after the count and the duration.
            SafeParcelWriter.writeInt(dest, 3, this.flag);
            SafeParcelWriter.writeEnd(dest, __pos);
        }

        public static final Parcelable.Creator<PlayControl> CREATOR = new Parcelable.Creator<PlayControl>() {
            @Override
            public PlayControl createFromParcel(Parcel source) {
                return new PlayControl(source);
            }

            @Override
            public PlayControl[] newArray(int size) {
                return new PlayControl[size];
            }
        };
    }

    /**
     * Creator that rebuilds a PlayInfo through the Parcel constructor; newArray only allocates an
     * empty array of the given size.
     */
    public static final Parcelable.Creator<PlayInfo> CREATOR = new Parcelable.Creator<PlayInfo>() {
        @Override
        public PlayInfo createFromParcel(Parcel source) {
            return new PlayInfo(source);
        }

        @Override
        public PlayInfo[] newArray(int size) {
            return new PlayInfo[size];
        }
    };
}
