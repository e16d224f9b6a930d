/*
 * Immutable holder for three values that can travel in an Android Parcel; writeToParcel writes p1,
 * p2, p3 in order, and the Parcel constructor reads them back in that same order.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
@SuppressWarnings("unused")
public class P3<Param1, Param2, Param3> extends Params {

    public P3(final Param1 p1,
              final Param2 p2,
              final Param3 p3) {
        super();

        this.p1 = p1;

        this.p2 = p2;

        this.p3 = p3;
    }

    public final Param1 p1;

    public final Param2 p2;

    public final Param3 p3;

    @Override
    public String toString() {
        return "P3{p1:" + p1 + ", p2:" + p2 + ", p3:" + p3 + "}";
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
    }

    public P3() {

        p1 = null;

        p2 = null;

        p3 = null;
    }

    protected P3(Parcel in) {

        // Each readValue uses the runtime class's loader to resolve Parcelable or Serializable
        // values.
        p1 = (Param1) in.readValue(getClass().getClassLoader());

        p2 = (Param2) in.readValue(getClass().getClassLoader());

        p3 = (Param3) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<P3> CREATOR = new Parcelable.Creator<P3>() {

        @Override
        public P3 createFromParcel(final Parcel source) {
            // The creator builds a P3 through the protected Parcel constructor.
            return new P3(source);
        }

        @Override
        public P3[] newArray(final int size) {
            return new P3[size];
        }

    };

}
