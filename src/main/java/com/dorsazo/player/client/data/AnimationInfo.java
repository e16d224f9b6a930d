/*
 * Parcelable description of a transition animation: a type constant and a duration. writeToParcel
 * stores the two values as numbered fields (1 for type, 2 for duration) between SafeParcelWriter
 * start and end markers. The Parcel constructor reads them back by number, so both sides must keep
 * the same numbering. typeToString gives readable labels for logging.
 */
package com.dorsazo.player.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import ashy.earl.common.safeparcel.SafeParcelReader;
import ashy.earl.common.safeparcel.SafeParcelWriter;
import ashy.earl.common.safeparcel.SafeParcelable;

@Keep
public class AnimationInfo implements SafeParcelable {
    /**
     * Types are numbered consecutively from 1: alpha 1, slide-to-right 2, slide-to-left 3,
     * push-bottom-to-top 4, push-top-to-bottom 5.
     */
    public static final int TYPE_ALPHA = 1;
    public static final int TYPE_SLIDE_CENTER_TO_RIGHT = TYPE_ALPHA + 1;
    public static final int TYPE_SLIDE_CENTER_TO_LEFT = TYPE_SLIDE_CENTER_TO_RIGHT + 1;
    public static final int TYPE_PUSH_BOTTOM_TO_TOP = TYPE_SLIDE_CENTER_TO_LEFT + 1;
    public static final int TYPE_PUSH_TOP_TO_BOTTOM = TYPE_PUSH_BOTTOM_TO_TOP + 1;

    /**
     * Unlisted values print as "unknow-" plus the number, so 0 gives "unknow-0".
     */
    public static String typeToString(int type) {
        switch (type) {
            case TYPE_ALPHA:
                return "alpha";
            case TYPE_SLIDE_CENTER_TO_RIGHT:
                return "slide-center-to-right";
            case TYPE_SLIDE_CENTER_TO_LEFT:
                return "slide-center-to-left";
            case TYPE_PUSH_BOTTOM_TO_TOP:
                return "push-bottom-to-top";
            case TYPE_PUSH_TOP_TO_BOTTOM:
                return "push-top-to-bottom";
            default:
                return "unknow-" + type;
        }
    }

    public final int type;
    public final long duration;

    public AnimationInfo(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    protected AnimationInfo(Parcel in) {
        // readStart yields the position where this object's data ends; the loop reads one field
        // header at a time until it reaches that point.
        int __pos = SafeParcelReader.readStart(in);
        // Defaults used when a field is absent: TYPE_ALPHA and a duration of 0.
        int type = TYPE_ALPHA;
        long duration = 0;
        while (in.dataPosition() < __pos) {
            final int __int = SafeParcelReader.readSingleInt(in);
            switch (SafeParcelReader.halfOf(__int)) {
                case 1:
                    type = SafeParcelReader.readInt(in, __int);
                    break;
                case 2:
                    duration = SafeParcelReader.readLong(in, __int);
                    break;
                // Fields with numbers this reader does not know are skipped, so data that carries
                // extra fields still reads.
                default:
                    SafeParcelReader.skip(in, __int);
                    break;
            }
        }
        // Ending anywhere but exactly at the recorded end means the field sizes did not match, and
        // reading stops with a ReadException.
        if (in.dataPosition() != __pos) {
            throw new SafeParcelReader.ReadException(__pos, in);
        }
        this.type = type;
        this.duration = duration;
    }

    @Override
    public String toString() {
        // For example, new AnimationInfo(2, 300) prints as
        // AnimationInfo{type=slide-center-to-right, duration=300}.
        return "AnimationInfo{type=" + typeToString(this.type) + ", duration=" + duration + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int __pos = SafeParcelWriter.writeStart(dest);
        SafeParcelWriter.writeInt(dest, 1, this.type);
        SafeParcelWriter.writeLong(dest, 2, this.duration);
        SafeParcelWriter.writeEnd(dest, __pos);
    }

    public static final Parcelable.Creator<AnimationInfo> CREATOR = new Parcelable.Creator<AnimationInfo>() {
        @Override
        public AnimationInfo createFromParcel(Parcel source) {
            return new AnimationInfo(source);
        }

        @Override
        public AnimationInfo[] newArray(int size) {
            return new AnimationInfo[size];
        }
    };
}
