/*
 * Parcelable packet carried in both directions over the IPC binders: a method number, a request
 * id, a packet type and a Params payload. A request received from a peer gets a reply path through
 * setIpcCallbackImpl. After that, postResult or postError sends back a new closure with the same
 * method and request id and a P2 holding the result and the error. Registered MethodImpl objects
 * turn method numbers into names for logging.
 */
package ashy.earl.ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Keep;

import ashy.earl.task.closure.P2;
import ashy.earl.task.closure.Params;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Keep
public class IpcClosure implements Parcelable {
    private static final String TAG = "IpcClosure";

    /**
     * Shared by all closures; toString asks each entry in order of registration.
     */
    private static List<MethodImpl> sMethodImpls = new ArrayList<MethodImpl>(2);

    public static final int TYPE_REQUEST = 1;
    public static final int TYPE_RESPONSE = 2;
    public static final int TYPE_ERROR = 3;

    public final int method;
    public final int requestId;
    public final int packageType;
    public final Params params;

    /**
     * Not written to the parcel, so after unparcelling it is 0 until set on this side.
     */
    public int callerUid;

    /**
     * Not parcelled either, so a closure read from a parcel has no reply path until
     * setIpcCallbackImpl is called.
     */
    private IpcInvoker.IpcImpl mCallbackImpl;

    public void setIpcCallbackImpl(IpcInvoker.IpcImpl ipcCallback) {
        mCallbackImpl = ipcCallback;
    }

    public IpcInvoker.IpcImpl getCallbackImpl() {
        return mCallbackImpl;
    }

    public IpcClosure(int method, int requestId, int packageType, Params params) {
        this.method = method;
        this.requestId = requestId;
        this.packageType = packageType;
        this.params = params;
    }

    /**
     * Placeholder values: request id and packet type of -1, method 0 and null params.
     */
    public IpcClosure() {
        this.method = 0;
        this.requestId = -1;
        this.packageType = -1;
        this.params = null;
    }

    public static void addMethodNameImpl(MethodImpl method) {
        sMethodImpls.add(method);
    }

    public void postResult(Object result) {
        // Copies method and requestId so the peer can pair the response with its request; the P2
        // holds (result, null).
        postCallback(new IpcClosure(method, requestId, TYPE_RESPONSE, new P2<Object, IpcException>(result, null)));
    }

    public void postError(Exception e) {
        // A plain exception is wrapped as a TYPE_REMOTE IpcException, which keeps its message and
        // stack trace as text.
        postCallback(new IpcClosure(method, requestId, TYPE_RESPONSE, new P2<Object, IpcException>(null, new IpcException(IpcException.TYPE_REMOTE, e))));
    }

    public void postError(IpcException ipce) {
        postCallback(new IpcClosure(method, requestId, TYPE_RESPONSE, new P2<Object, IpcException>(null, ipce)));
    }

    private void postCallback(IpcClosure ipcClosure) {
        // Without a reply path, the response is dropped after a warning instead of being thrown.
        if (mCallbackImpl == null) {
            Log.w("IPC", String.format(Locale.CHINA, "%s~ postCallback[%s] failed by peer lost!", TAG, ipcClosure));
            return;
        }
        try {
            if (Log.isLoggable("IPC", Log.DEBUG)) {
                Log.d("IPC", String.format(Locale.CHINA, "%s~ postCallback:%s", TAG, ipcClosure));
            }
            // A RemoteException from the peer is logged and swallowed, so callers of postResult
            // and postError never see delivery failures.
            mCallbackImpl.invoke(ipcClosure);
        } catch (RemoteException e) {
            Log.w("IPC", String.format(Locale.CHINA, "%s~ postCallback[%s] failed by remote exception:%s", TAG, ipcClosure, e));
        }
    }

    public static String packageTypeToString(int type) {
        switch (type) {
            case TYPE_ERROR: return "error";

            case TYPE_REQUEST: return "request";

            case TYPE_RESPONSE: return "response";
        }
        // Unknown types fall through here; for example, 7 gives "unknow-7".
        return "unknow-" + type;
    }

    @Override
    public String toString() {
        return "IpcClosure{" +
                "method:" + methodToString(method) +
                ", requestId:" + requestId +
                ", packageType:" + packageTypeToString(packageType) +
                ", params:" + params +
                '}';
    }

    private String methodToString(int method) {
        // The first MethodImpl that returns a non-null name wins; if none knows the number, for
        // example 12, the text is just "12".
        for (MethodImpl methodImpl : sMethodImpls) {
            String name = methodImpl.getMethodName(method);
            if (name != null) {
                return name;
            }
        }
        return String.valueOf(method);
    }

    public interface MethodImpl {
        String getMethodName(int method);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor, which reads the same three ints and
        // then params.
        out.writeInt(this.method);
        out.writeInt(this.requestId);
        out.writeInt(this.packageType);
        out.writeParcelable(this.params, 0);
    }

    protected IpcClosure(Parcel in) {
        this.method = in.readInt();
        this.requestId = in.readInt();
        this.packageType = in.readInt();
        // Params' class loader is used so the concrete Params class can be found when
        // unparcelling.
        this.params = in.readParcelable(Params.class.getClassLoader());
    }

    public static final Parcelable.Creator<IpcClosure> CREATOR = new Parcelable.Creator<IpcClosure>() {
        @Override
        public IpcClosure createFromParcel(Parcel source) {
            return new IpcClosure(source);
        }

        @Override
        public IpcClosure[] newArray(int size) {
            return new IpcClosure[size];
        }
    };
}
