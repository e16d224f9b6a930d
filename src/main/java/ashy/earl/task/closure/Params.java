package ashy.earl.task.closure;

import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * The parcelable arguments of an ipc call, P1 to P7.
 */
@Keep
public abstract class Params implements Parcelable {
    public Params() {
    }
}
