/*
 * Ties an outgoing IPC request to the closure and message loop that receive its outcome; result
 * and error stay mutable for later filling.
 */
package ashy.earl.ipc;

import ashy.earl.common.closure.Closure;
import ashy.earl.common.task.MessageLoop;

public class CallbackInfo {
    public final Closure callback;
    public final MessageLoop callbackLoop;
    public final IpcClosure request;
    public Object result;
    public IpcException error;

    public CallbackInfo(Closure callback, IpcClosure request, MessageLoop callbackLoop) {
        this.callback = callback;
        this.request = request;
        this.callbackLoop = callbackLoop;
    }
}
