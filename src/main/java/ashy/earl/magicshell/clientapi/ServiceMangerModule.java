/*
 * Asks the MagicShell "service" module to dump a named system service into a file descriptor.
 * dumpServiceAsync writes to a descriptor the caller supplies. dumpService creates a pipe, hands
 * the write end to that async call and returns the read end as a stream. dumpServiceAsString
 * drains that stream into a String. Failures return false or null, except for missing arguments,
 * which throw.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import ashy.earl.common.util.IoUtil;
import ashy.earl.magicshell.module.AutoCloseInputStream;
import ashy.earl.magicshell.module.IServiceManagerModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServiceMangerModule extends ClientModule<IServiceManagerModule> {

    private static volatile ServiceMangerModule sSelf;

    /**
     * Lazily creates the one instance using double-checked locking on the volatile sSelf.
     */
    public static ServiceMangerModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (ServiceMangerModule.class) {
            if (sSelf == null) {
                sSelf = new ServiceMangerModule();
            }
        }
        return sSelf;
    }
    
    private ServiceMangerModule() {
        super("service");
    }

    @Override
    protected IServiceManagerModule asInterfaceLocked(IBinder service) {
        return IServiceManagerModule.Stub.asInterface(service);
    }
    
    public boolean dumpServiceAsync(String name, String[] args, ParcelFileDescriptor to) {
        // An empty name also throws NullPointerException, not only null.
        if (TextUtils.isEmpty(name)) {
            throw new NullPointerException("name is null");
        }
        if (to == null) {
            throw new NullPointerException("to is null");
        }
        IServiceManagerModule module = mModule;
        if (module == null) {
            logError("dumpServiceAsync", "service not available!", null);
            return false;
        }
        try {
            return module.dumpAsync(name, args, to);
        } catch (RemoteException e) {
            logError("dumpServiceAsync", null, e);
            return false;
        }
    }

    public InputStream dumpService(String name, String[] args) {
        final ParcelFileDescriptor[] pipe;
        try {
            // pipe[0] is the read end returned to the caller; pipe[1] is the write end given to
            // the service.
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        InputStream is = null;
        try {
            is = new AutoCloseInputStream(pipe[0]);
            if (dumpServiceAsync(name, args, pipe[1])) {
                return is;
            }
            // A false result closes the read end so it is not leaked before null is returned.
            IoUtil.closeQuitly(is);
        } catch (RuntimeException e) {
            // Argument exceptions from dumpServiceAsync propagate after the read end is closed.
            IoUtil.closeQuitly(is);
            throw e;
        } finally {
            // The local write end is closed on every path once handed over; while it stayed open,
            // the reader would never see end of stream.
            IoUtil.closeQuitly(pipe[1]);
        }
        return null;
    }

    public String dumpServiceAsString(String name, String[] args) {
        InputStream in = dumpService(name, args);
        if (in == null) {
            return null;
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int size;
        try {
            while ((size = in.read(buf)) != -1) {
                bos.write(buf,0,size);
            }
            // Decodes with the default charset; an IOException falls through to return null after
            // the stream is closed.
            return new String(bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuitly(in);
        }
        return null;
    }


}
