/*
 * Immutable holder for five values that can travel in an Android Parcel; writeToParcel writes p1
 * to p5 in order, and the Parcel constructor reads them back in that same order.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
@SuppressWarnings("unused")
public class P5<Param1, Param2, Param3, Param4, Param5> extends Params {

    public P5(final Param1 p1,
              final Param2 p2,
              final Param3 p3,
              final Param4 p4,
              final Param5 p5) {
        super();

        this.p1 = p1;

        this.p2 = p2;

        this.p3 = p3;

        this.p4 = p4;

        this.p5 = p5;
    }

    public final Param1 p1;

    public final Param2 p2;

    public final Param3 p3;

    public final Param4 p4;

    public final Param5 p5;

    @Override
    public String toString() {
        // With the values 1 to 5 the result is P5{p1:1, p2:2, p3:3, p4:4, p5:5}.
        return "P5{p1:" + p1 + ", p2:" + p2 + ", p3:" + p3 + ", p4:" + p4 + ", p5:" + p5 + "}";
    }

    @Override
    public int describeContents() {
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

        // These writes must stay in the same order as the reads in the Parcel constructor, or
        // values land in the wrong fields.
        dest.writeValue(this.p5);
    }

    public P5() {

        p1 = null;

        p2 = null;

        p3 = null;

        p4 = null;

        p5 = null;
    }

    protected P5(Parcel in) {

        // Each readValue uses the runtime class's loader to resolve Parcelable or Serializable
        // values.
        p1 = (Param1) in.readValue(getClass().getClassLoader());

        p2 = (Param2) in.readValue(getClass().getClassLoader());

        p3 = (Param3) in.readValue(getClass().getClassLoader());

        p4 = (Param4) in.readValue(getClass().getClassLoader());

        p5 = (Param5) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<P5> CREATOR = new Parcelable.Creator<P5>() {

        @Override
        public P5 createFromParcel(final Parcel source) {
            // The creator builds a P5 through the protected Parcel constructor.
            return new P5(source);
        }

        @Override
        public P5[] newArray(final int size) {
            return new P5[size];
        }

    };
}
