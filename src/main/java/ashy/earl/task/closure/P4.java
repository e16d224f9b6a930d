/*
 * Immutable holder for four values that can travel in an Android Parcel; writeToParcel writes p1
 * to p4 in order, and the Parcel constructor reads them back in that same order.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
@SuppressWarnings("unused")
public class P4<Param1, Param2, Param3, Param4> extends Params {

    public P4(final Param1 p1,
              final Param2 p2,
              final Param3 p3,
              final Param4 p4) {
        super();

        this.p1 = p1;

        this.p2 = p2;

        this.p3 = p3;

        this.p4 = p4;
    }

    public final Param1 p1;

    public final Param2 p2;

    public final Param3 p3;

    public final Param4 p4;

    @Override
    public String toString() {
        return "P4{p1:" + p1 + ", p2:" + p2 + ", p3:" + p3 + ", p4:" + p4 + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // These writes must stay in the same order as the reads in the Parcel constructor, or
        // values land in the wrong fields and fail their casts.
        dest.writeValue(this.p1);

        dest.writeValue(this.p2);

        dest.writeValue(this.p3);

        dest.writeValue(this.p4);
    }

    public P4() {

        // The no-argument constructor leaves every field null; toString then prints null for each.
        p1 = null;

        p2 = null;

        p3 = null;

        p4 = null;
    }

    protected P4(Parcel in) {

        // Each readValue uses the runtime class's loader to resolve Parcelable or Serializable
        // values.
        p1 = (Param1) in.readValue(getClass().getClassLoader());

        p2 = (Param2) in.readValue(getClass().getClassLoader());

        p3 = (Param3) in.readValue(getClass().getClassLoader());

        p4 = (Param4) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<P4> CREATOR = new Parcelable.Creator<P4>() {

        @Override
        public P4 createFromParcel(final Parcel source) {
            // The creator builds a P4 through the protected Parcel constructor.
            return new P4(source);
        }

        @Override
        public P4[] newArray(final int size) {
            return new P4[size];
        }

    };
}
