/*
 * Immutable holder for one value that can travel in an Android Parcel; writeToParcel and the
 * Parcel constructor keep the value in a single slot.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
@SuppressWarnings("unused")
public class P1<Param1> extends Params {

    public P1(final Param1 p1) {
        super();
        this.p1 = p1;
    }

    public final Param1 p1;

    @Override
    public String toString() {
        return "P1{p1:" + p1 + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // writeValue tags the value with its type so readValue can rebuild it; a null value is
        // allowed.
        dest.writeValue(this.p1);
    }

    public P1() {

        p1 = null;
    }

    protected P1(Parcel in) {

        // The class loader of the runtime class resolves Parcelable or Serializable values.
        p1 = (Param1) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<P1> CREATOR = new Parcelable.Creator<P1>() {

        @Override
        public P1 createFromParcel(final Parcel source) {
            return new P1(source);
        }

        @Override
        public P1[] newArray(final int size) {
            return new P1[size];
        }
    };
}
