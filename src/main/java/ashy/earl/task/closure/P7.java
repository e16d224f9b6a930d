/*
 * Immutable holder for seven values that can travel in an Android Parcel; writeToParcel writes p1
 * to p7 in order, and the Parcel constructor reads them back in that same order.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
@SuppressWarnings("unused")
public class P7<Param1, Param2, Param3, Param4, Param5, Param6, Param7> extends Params {

    public P7(final Param1 p1,
              final Param2 p2,
              final Param3 p3,
              final Param4 p4,
              final Param5 p5,
              final Param6 p6,
              final Param7 p7) {
        super();

        this.p1 = p1;

        this.p2 = p2;

        this.p3 = p3;

        this.p4 = p4;

        this.p5 = p5;

        this.p6 = p6;

        this.p7 = p7;
    }

    public final Param1 p1;

    public final Param2 p2;

    public final Param3 p3;

    public final Param4 p4;

    public final Param5 p5;

    public final Param6 p6;

    public final Param7 p7;

    @Override
    public String toString() {
        // With the values 1 to 7 the result is P7{p1:1, p2:2, p3:3, p4:4, p5:5, p6:6, p7:7}.
        return "P7{p1:" + p1 + ", p2:" + p2
                + ", p3:" + p3 + ", p4:" + p4
                + ", p5:" + p5 + ", p6:" + p6
                + ", p7:" + p7 + "}";
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are flagged in the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // writeValue tags each value with its type so readValue can rebuild it; a null value is
        // allowed.
        dest.writeValue(this.p1);

        dest.writeValue(this.p2);

        dest.writeValue(this.p3);

        dest.writeValue(this.p4);

        dest.writeValue(this.p5);

        dest.writeValue(this.p6);

        // These writes must stay in the same order as the reads in the Parcel constructor, or
        // values land in the wrong fields.
        dest.writeValue(this.p7);
    }

    public P7() {

        p1 = null;

        p2 = null;

        p3 = null;

        p4 = null;

        p5 = null;

        p6 = null;

        p7 = null;
    }

    protected P7(Parcel in) {

        // Each readValue uses the runtime class's loader to resolve Parcelable or Serializable
        // values.
        p1 = (Param1) in.readValue(getClass().getClassLoader());

        p2 = (Param2) in.readValue(getClass().getClassLoader());

        p3 = (Param3) in.readValue(getClass().getClassLoader());

        p4 = (Param4) in.readValue(getClass().getClassLoader());

        p5 = (Param5) in.readValue(getClass().getClassLoader());

        p6 = (Param6) in.readValue(getClass().getClassLoader());

        p7 = (Param7) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<P7> CREATOR = new Parcelable.Creator<P7>() {

        @Override
        public P7 createFromParcel(final Parcel source) {
            // The creator builds a P7 through the protected Parcel constructor.
            return new P7(source);
        }

        @Override
        public P7[] newArray(final int size) {
            // newArray only allocates the array; every slot starts null.
            return new P7[size];
        }

    };

}
