/*
 * Runs programs through the remote "runtime" module of the MagicShell service and wraps each one
 * in a java.lang.Process, so callers can use its streams, waitFor and exitValue as they would with
 * a local process. The exec overloads either split a command string or take an argument array,
 * call the remote exec with a per-process callback, and wire the returned descriptors into a
 * RemoteProcess. Each live RemoteProcess stays in mProcesses, keyed by its token, until its exit
 * value arrives. When the service disconnects or dies, every tracked process gets exit value -1,
 * which also removes it. helperSimpleShell feeds commands to a shell and returns its output as one
 * string.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import ashy.earl.magicshell.IMagicShellService;
import ashy.earl.magicshell.module.IProcessCallback;
import ashy.earl.magicshell.module.IRuntimeModule;
import ashy.earl.magicshell.module.ProcessInfo;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class RuntimeModule extends ClientModule<IRuntimeModule> {

    private static final String SH_PATH = "/system/bin/sh";
    private static final File EXC_DIR = new File("/system/bin");

    /**
     * Volatile so the double-checked locking in get() hands other threads a fully constructed
     * instance.
     */
    private static volatile RuntimeModule sSelf;
    /**
     * Maps a remote token to its process, guarded by synchronizing on the map itself; entries
     * leave only through remoteProcessExit.
     */
    private final SparseArray<RemoteProcess> mProcesses = new SparseArray<RemoteProcess>();

    public static RuntimeModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (RuntimeModule.class) {
            if (sSelf == null) {
                sSelf = new RuntimeModule();
            }
        }
        return sSelf;
    }

    private RuntimeModule() {
        // Registering inside the constructor means the client already knows the module by the time
        // get() first returns it.
        super("runtime", false);
        MagicShellClient.get().registerModule(this);
    }

    @Override
    protected IRuntimeModule asInterfaceLocked(IBinder service) {
        return IRuntimeModule.Stub.asInterface(service);
    }

    @Override
    protected void onServiceChangeLocked(IMagicShellService service) {
        // Only a lost service (null) is handled; a newly connected service leaves tracked
        // processes alone.
        if (service != null) {
            return;
        }
        synchronized (mProcesses) {
            if (mProcesses.size() == 0) {
                return;
            }
            // The loop ends because setExitValue calls remoteProcessExit, which removes the entry
            // at index 0 on this same thread; the nested lock on mProcesses succeeds because Java
            // monitors are reentrant.
            while (mProcesses.size() > 0) {
                // -1 wakes any waitFor caller whose process can no longer report a real exit
                // value.
                mProcesses.valueAt(0).setExitValue(-1);
            }
        }
    }

    @Override
    protected void onServiceDiedBinderThread() {
        synchronized (mProcesses) {
            if (mProcesses.size() == 0) {
                return;
            }
            // Same drain as on disconnect, but run on the binder thread when the service dies.
            while (mProcesses.size() > 0) {
                mProcesses.valueAt(0).setExitValue(-1);
            }
        }
    }

    /**
     * Writes each command plus a newline, then "exit". It returns stdout, or stderr when stdout is
     * empty, or the stack trace text of any exception; a null process gives null.
     */
    public static String helperSimpleShell(Process process, String... cmds) {
        if (process == null) {
            closeQuitly(null);
            closeQuitly(null);
            closeQuitly(null);
            return null;
        }
        InputStream in = null;
        InputStream es = null;
        DataOutputStream os = null;
        String res = null;
        try {
            os = new DataOutputStream(process.getOutputStream());
            in = process.getInputStream();
            es = process.getErrorStream();
            for (String cmd : cmds) {
                // getBytes uses the platform default charset.
                os.write(cmd.getBytes());
                os.writeBytes("\n");
            }
            // Without the trailing exit the shell keeps waiting on stdin, and getString(in) never
            // reaches end of stream.
            os.write("exit".getBytes());
            os.writeBytes("\n");
            os.flush();
            // Stderr is read beside stdout, so a full stderr pipe cannot stop the shell.
            final InputStream errorStream = es;
            final String[] error = new String[1];
            Thread errorReader = new Thread("shellStderr") {
                @Override
                public void run() {
                    error[0] = getString(errorStream);
                }
            };
            errorReader.start();
            res = getString(in);
            // Joining first makes sure error[0] is fully written and visible before it is read.
            errorReader.join();
            if (TextUtils.isEmpty(res)) {
                res = error[0];
            }
            // waitFor blocks until the remote exit callback arrives; destroy then ends the process
            // remotely and closes its descriptors.
            process.waitFor();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            res = Log.getStackTraceString(e);
        } finally {
            // Runs on the exception path too; closeQuitly skips nulls and ignores close failures.
            closeQuitly(os);
            closeQuitly(es);
            closeQuitly(in);
        }
        return res;
    }


    /**
     * Runs the commands in /system/bin/sh with /system/bin as working directory and a null
     * environment. If exec returns null because the service is absent or the call fails, this
     * returns null.
     */
    public String helperSimpleShell(String... cmds) {
        Process process;
        try {
            // SH_PATH goes through the String overload, which splits it into a single token.
            process = exec(SH_PATH, null, EXC_DIR);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException becomes the result text, as in the static helper.
            return Log.getStackTraceString(e);
        }
        return helperSimpleShell(process, cmds);
    }

    public Process exec(String[] progArray, String[] envp, File directory)
            throws IOException {
        return exec(progArray, envp, directory, false);
    }

    /**
     * Returns null when the service is unavailable or the remote call fails, instead of throwing.
     */
    public Process exec(String[] progArray, String[] envp, File directory,
            boolean redirectErrorStream) throws IOException {
        final String dir = directory == null ? null : directory.getAbsolutePath();
        // Built before the service check because its callback stub must be passed to the remote
        // exec.
        RemoteProcess process = new RemoteProcess();
        // Read once into a local, so mModule changing concurrently cannot make it null between the
        // check and the call.
        IRuntimeModule module = mModule;
        if (module == null) {
            logError("exec", "service not available!", null);
            return null;
        }
        try {
            ProcessInfo info = module.exec(process.mCallback, progArray, envp,
                    dir, redirectErrorStream);
            // Streams are wrapped before registration, so a registered process already has them.
            process.init(info);
            synchronized (mProcesses) {
                // Keyed by token so remoteProcessExit and the service-loss drain can find it.
                mProcesses.put(info.token, process);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        return process;
    }

    private void remoteProcessExit(ProcessInfo info) {
        synchronized (mProcesses) {
            mProcesses.remove(info.token);
        }
    }

    /**
     * StringTokenizer splits on whitespace without honoring quotes: "ls -l /data" gives
     * ["ls","-l","/data"], and "echo 'a b'" gives three tokens. A string of only spaces passes
     * both checks and yields an empty array.
     */
    public Process exec(String prog, String[] envp, File directory)
            throws IOException {
        if (prog == null) {
            throw new NullPointerException("prog == null");
        }
        if (prog.isEmpty()) {
            throw new IllegalArgumentException("prog is empty");
        }
        StringTokenizer tokenizer = new StringTokenizer(prog);
        int size = tokenizer.countTokens();
        String[] progArray = new String[size];
        for (int i = 0; i < size; i++) {
            progArray[i] = tokenizer.nextToken();
        }

        return exec(progArray, envp, directory);
    }

    /**
     * Process backed by the remote runtime module; {@link #waitFor()} blocks on a
     * monitor until the exit value is delivered.
     */
    public static class RemoteProcess extends Process {

        /**
         * Null means the process has not exited yet; it is read and written only under
         * exitValueMutex.
         */
        private Integer exitValue = null;
        private final Object exitValueMutex = new Object();

        private ProcessInfo mProcessInfo;
        private InputStream mErrorStream;
        private OutputStream mOutputStream;
        private InputStream mInputStream;

        /**
         * Passed to the remote exec; the service calls onProcessExit on a binder thread, which
         * stores the value and wakes waiters.
         */
        final IProcessCallback.Stub mCallback = new IProcessCallback.Stub() {

            @Override
            public void onProcessExit(int value) throws RemoteException {
                setExitValue(value);
            }

        };

        /**
         * A stream stays null, and its getter returns null, when the matching descriptor is absent
         * from ProcessInfo.
         */
        private void init(ProcessInfo info) {
            mProcessInfo = info;
            if (info.error != null) {
                mErrorStream = new FileInputStream(info.error.getFileDescriptor());
            }
            if (info.output != null) {
                mOutputStream = new FileOutputStream(info.output.getFileDescriptor());
            }
            if (info.input != null) {
                mInputStream = new FileInputStream(info.input.getFileDescriptor());
            }
        }

        @Override
        public void destroy() {
            // Asks the remote side to end the process by token, unless the service is already
            // gone, then closes both the stream wrappers and the parcel descriptors.
            IRuntimeModule module = get().mModule;
            try {
                if (module != null) {
                    module.destory(mProcessInfo.token);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            closeQuitly(mErrorStream);
            closeQuitly(mInputStream);
            closeQuitly(mOutputStream);
            closeQuitly(mProcessInfo.error);
            closeQuitly(mProcessInfo.output);
            closeQuitly(mProcessInfo.input);
        }

        @Override
        public int exitValue() {
            synchronized (exitValueMutex) {
                if (exitValue == null) {
                    // Matches the java.lang.Process contract of throwing before termination; the
                    // pid is put in the message.
                    throw new IllegalThreadStateException(
                            "Process has not yet terminated: " + mProcessInfo.pid);
                }
                return exitValue;
            }
        }

        @Override
        public InputStream getErrorStream() {
            return mErrorStream;
        }

        @Override
        public InputStream getInputStream() {
            return mInputStream;
        }

        @Override
        public OutputStream getOutputStream() {
            return mOutputStream;
        }

        @Override
        public int waitFor() throws InterruptedException {
            synchronized (exitValueMutex) {
                // The loop guards against spurious wakeups; a process ended by service loss
                // returns -1.
                while (exitValue == null) {
                    exitValueMutex.wait();
                }
                return exitValue;
            }
        }

        /**
         * notifyAll wakes every waitFor caller. Registry removal happens after exitValueMutex is
         * released, so this method never holds both locks at once.
         */
        private void setExitValue(int value) {
            synchronized (exitValueMutex) {
                exitValue = value;
                exitValueMutex.notifyAll();
            }
            get().remoteProcessExit(mProcessInfo);
        }

    }

    /**
     * Swallows every Throwable thrown by close, not only IOException.
     */
    private static void closeQuitly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
        }

    }

    /**
     * Reads to end of stream in 1024-byte chunks, decoding each chunk with the default charset; on
     * an IOException it returns whatever was read so far.
     */
    private static String getString(InputStream is) {
        byte[] b = new byte[1024];
        int r;
        StringBuilder sb = new StringBuilder();
        try {
            while ((r = is.read(b)) != -1) {
                sb.append(new String(b, 0, r));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
