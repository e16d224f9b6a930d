/*
 * Immutable holder for two values that can travel in an Android Parcel; writeToParcel writes p1
 * then p2, and the Parcel constructor reads them back in that same order.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
@SuppressWarnings("unused")
public class P2<Param1, Param2> extends Params {

    public P2(final Param1 p1,
              final Param2 p2) {
        super();

        this.p1 = p1;

        this.p2 = p2;
    }

    public final Param1 p1;

    public final Param2 p2;

    @Override
    public String toString() {
        return "P2{p1:" + p1 + ", p2:" + p2 + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(this.p1);

        // This order must match the reads in the Parcel constructor, or p1 and p2 come back
        // swapped and cast to the wrong types.
        dest.writeValue(this.p2);
    }

    public P2() {

        p1 = null;

        p2 = null;
    }

    protected P2(Parcel in) {

        // Each readValue uses the runtime class's loader to resolve Parcelable or Serializable
        // values.
        p1 = (Param1) in.readValue(getClass().getClassLoader());

        p2 = (Param2) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<P2> CREATOR = new Parcelable.Creator<P2>() {

        @Override
        public P2 createFromParcel(final Parcel source) {
            return new P2(source);
        }

        @Override
        public P2[] newArray(final int size) {
            return new P2[size];
        }

    };

}
