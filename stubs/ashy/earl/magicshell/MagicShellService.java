// Stand-in for the device's privileged MagicShell service (app ashy.earl.magicshell): serves IMagicShellService with the modules "settings", "runtime" (commands run by this machine's /bin/sh, with the device's own log, logcat and wm), "service", "package" and "activity".
package ashy.earl.magicshell;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import ashy.earl.magicshell.module.IActivityManagerModule;
import ashy.earl.magicshell.module.IPackageManagerModule;
import ashy.earl.magicshell.module.IProcessCallback;
import ashy.earl.magicshell.module.IRuntimeModule;
import ashy.earl.magicshell.module.IServiceManagerModule;
import ashy.earl.magicshell.module.ISettingsModule;
import ashy.earl.magicshell.module.ProcessInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MagicShellService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceImpl(this);
    }

    public static class ServiceImpl extends IMagicShellService.Stub {
        private final IBinder mSettings;
        private final IBinder mRuntime;
        private final IBinder mService;
        private final IBinder mPackage;
        private final IBinder mActivity;

        public ServiceImpl(Context context) {
            mSettings = new SettingsImpl(context.getContentResolver());
            mRuntime = new RuntimeImpl(context);
            mService = new ServiceManagerImpl();
            mPackage = new PackageImpl(context.getPackageManager());
            mActivity = new ActivityImpl(
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE),
                    context.getPackageManager());
        }

        @Override
        public int getModuleVersion() {
            return 1;
        }

        @Override
        public IBinder getModule(String type) {
            switch (type) {
                case "settings":
                    return mSettings;
                case "runtime":
                    return mRuntime;
                case "service":
                    return mService;
                case "package":
                    return mPackage;
                case "activity":
                    return mActivity;
                default:
                    return null;
            }
        }
    }

    /**
     * table: 1 system, 2 secure, 3 global; only user 0 exists here.
     */
    static class SettingsImpl extends ISettingsModule.Stub {
        private final ContentResolver mResolver;

        SettingsImpl(ContentResolver resolver) {
            mResolver = resolver;
        }

        @Override
        public boolean put(int userId, int table, String name, String value) {
            switch (table) {
                case 1:
                    return Settings.System.putString(mResolver, name, value);
                case 2:
                    return Settings.Secure.putString(mResolver, name, value);
                case 3:
                    return Settings.Global.putString(mResolver, name, value);
                default:
                    return false;
            }
        }

        @Override
        public String get(int userId, int table, String name) {
            switch (table) {
                case 1:
                    return Settings.System.getString(mResolver, name);
                case 2:
                    return Settings.Secure.getString(mResolver, name);
                case 3:
                    return Settings.Global.getString(mResolver, name);
                default:
                    return null;
            }
        }
    }

    /**
     * Runs each process under /bin/sh with its stdin, stdout and stderr on named pipes, which
     * are handed back as descriptors. The device's /system/bin is a folder of this service that
     * holds the device's own commands, first on the PATH; the device log is one file.
     */
    static class RuntimeImpl extends IRuntimeModule.Stub {
        private static final String LOG = "#!/bin/sh\n"
                + "# log [-b buffer] [-p priority] [-t tag] message: a threadtime line in the device"
                + " log, led by its buffer\n"
                + "buf=main; pri=I; tag=log\n"
                + "while getopts b:p:t: o; do case $o in\n"
                + "  b) buf=$OPTARG;; p) pri=$(printf %.1s \"$OPTARG\" | tr a-z A-Z);;"
                + " t) tag=$OPTARG;; *) exit 1;; esac; done\n"
                + "shift $((OPTIND - 1))\n"
                + "printf '%s %s %5d %5d %s %s: %s\\n' \"$buf\" \"$(date +'%m-%d %H:%M:%S.%3N')\""
                + " $PPID $$ \"$pri\" \"$tag\" \"$*\" >> \"$MAGICSHELL_LOG/all\"\n";
        /**
         * Here -v is read but ignored, so lines always come in the stored form, while Android's
         * logcat formats them by the named format; and without -d the follow ends when this JVM
         * exits, where Android's logcat runs until it is stopped.
         */
        private static final String LOGCAT = "#!/bin/sh\n"
                + "# logcat [-b buffer]... [-v format] [-d]: the buffers' lines, then new ones"
                + " unless -d\n"
                + "bufs=; dump=\n"
                + "while getopts b:v:d o; do case $o in\n"
                + "  b) bufs=\"$bufs $OPTARG\";; v) ;; d) dump=1;; *) exit 1;; esac; done\n"
                + "[ -n \"$bufs\" ] || bufs='main system crash'\n"
                + "select=\"s/^($(echo $bufs | tr ' ' '|')) //p\"\n"
                + "touch \"$MAGICSHELL_LOG/all\"\n"
                + "[ -n \"$dump\" ] && exec sed -n -E \"$select\" \"$MAGICSHELL_LOG/all\"\n"
                + "tail -n +1 -f --pid=$MAGICSHELL_HOST_PID \"$MAGICSHELL_LOG/all\""
                + " | sed -u -n -E \"$select\"\n";
        /**
         * Setting a value here only writes it to a state file that later wm calls print back,
         * while Android's wm density or wm size changes the display itself; only density and size
         * are known here, whereas Android's wm has further commands.
         */
        private static final String WM = "#!/bin/sh\n"
                + "# wm density|size [value|reset]: shows or sets the display override\n"
                + "case $1 in\n"
                + "  density) phys=$MAGICSHELL_DENSITY;; size) phys=$MAGICSHELL_SIZE;;\n"
                + "  *) echo \"Unknown command: $1\" >&2; exit 1;; esac\n"
                + "f=$MAGICSHELL_STATE/wm_$1\n"
                + "if [ -z \"$2\" ]; then echo \"Physical $1: $phys\";"
                + " [ -s \"$f\" ] && echo \"Override $1: $(cat \"$f\")\"; exit 0; fi\n"
                + "if [ \"$2\" = reset ]; then rm -f \"$f\"; else echo \"$2\" > \"$f\"; fi\n";

        private final File mBinDir;
        private final File mLogDir;
        private final File mStateDir;
        private final DisplayMetrics mMetrics;
        private final SparseArray<Process> mProcesses = new SparseArray<Process>();
        private int mNextToken;

        RuntimeImpl(Context context) {
            File root = context.getDir("magicshell", Context.MODE_PRIVATE);
            mBinDir = new File(root, "bin");
            mLogDir = new File(root, "log");
            mStateDir = new File(root, "state");
            mMetrics = context.getResources().getDisplayMetrics();
            mLogDir.mkdirs();
            mStateDir.mkdirs();
            mBinDir.mkdirs();
            writeCommand("log", LOG);
            writeCommand("logcat", LOGCAT);
            writeCommand("wm", WM);
        }

        private void writeCommand(String name, String text) {
            File file = new File(mBinDir, name);
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(text);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            file.setExecutable(true);
        }

        /**
         * The device path /system/bin/x is this service's bin folder's x, or else x on the PATH.
         */
        private String hostPath(String path) {
            if (path.startsWith("/system/bin/") || path.startsWith("/system/xbin/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                File own = new File(mBinDir, name);
                return own.exists() ? own.getPath() : name;
            }
            return path;
        }

        @Override
        public ProcessInfo exec(IProcessCallback callback, String[] progArray, String[] envp,
                String dir, boolean redirectErrorStream) throws RemoteException {
            File fifoDir = null;
            try {
                fifoDir = Files.createTempDirectory("magicshell").toFile();
                File in = new File(fifoDir, "in");
                File out = new File(fifoDir, "out");
                File err = new File(fifoDir, "err");
                if (new ProcessBuilder("mkfifo", in.getPath(), out.getPath(), err.getPath())
                        .start().waitFor() != 0) {
                    throw new IOException("mkfifo failed");
                }
                ArrayList<String> command = new ArrayList<String>(Arrays.asList("/bin/sh", "-c",
                        "exec \"$0\" \"$@\" <'" + in + "' >'" + out + "' "
                                + (redirectErrorStream ? "2>&1" : "2>'" + err + "'")));
                // A program under /system/bin or /system/xbin runs as this service's script of the
                // same name, or else the host's command of that name, not the device's binary.
                command.add(hostPath(progArray[0]));
                command.addAll(Arrays.asList(progArray).subList(1, progArray.length));
                ProcessBuilder builder = new ProcessBuilder(command)
                        .redirectInput(new File("/dev/null"))
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD);
                Map<String, String> environment = builder.environment();
                if (envp != null) {
                    environment.clear();
                    for (String entry : envp) {
                        int split = entry.indexOf('=');
                        environment.put(entry.substring(0, split), entry.substring(split + 1));
                    }
                }
                String path = environment.get("PATH");
                environment.put("PATH", mBinDir + (path == null ? ":/usr/bin:/bin" : ":" + path));
                // The device's logcat ends with this process, the device.
                environment.put("MAGICSHELL_HOST_PID", String.valueOf(ProcessHandle.current().pid()));
                environment.put("MAGICSHELL_LOG", mLogDir.getPath());
                environment.put("MAGICSHELL_STATE", mStateDir.getPath());
                environment.put("MAGICSHELL_DENSITY", String.valueOf(mMetrics.densityDpi));
                environment.put("MAGICSHELL_SIZE", mMetrics.widthPixels + "x" + mMetrics.heightPixels);
                File directory = dir == null ? null : new File(dir);
                builder.directory(directory != null && directory.isDirectory() ? directory : mBinDir);
                final Process process = builder.start();
                // The shell opens stdin, stdout, stderr in this order; each open waits for the
                // other end, so they are opened here in the same order.
                ParcelFileDescriptor stdin = ParcelFileDescriptor.open(in,
                        ParcelFileDescriptor.MODE_WRITE_ONLY);
                ParcelFileDescriptor stdout = ParcelFileDescriptor.open(out,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                ParcelFileDescriptor stderr = redirectErrorStream ? null
                        : ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY);
                final int token;
                synchronized (mProcesses) {
                    token = ++mNextToken;
                    mProcesses.put(token, process);
                }
                final IProcessCallback processCallback = callback;
                Thread waiter = new Thread("magicshell-" + token) {
                    @Override
                    public void run() {
                        int exitValue;
                        try {
                            exitValue = process.waitFor();
                        } catch (InterruptedException e) {
                            exitValue = -1;
                        }
                        synchronized (mProcesses) {
                            mProcesses.remove(token);
                        }
                        try {
                            processCallback.onProcessExit(exitValue);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                waiter.setDaemon(true);
                waiter.start();
                return new ProcessInfo(stdout, stdin, stderr, (int) process.pid(), token);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("exec " + Arrays.toString(progArray), e);
            } finally {
                if (fifoDir != null) {
                    for (File file : fifoDir.listFiles()) {
                        file.delete();
                    }
                    fifoDir.delete();
                }
            }
        }

        @Override
        public void destory(int token) {
            Process process;
            synchronized (mProcesses) {
                process = mProcesses.get(token);
            }
            if (process == null) {
                return;
            }
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }
    }

    /**
     * dumpsys: the named service's dump written into the given descriptor.
     */
    static class ServiceManagerImpl extends IServiceManagerModule.Stub {
        @Override
        public boolean dumpAsync(String name, String[] args, ParcelFileDescriptor to)
                throws RemoteException {
            IBinder binder = ServiceManager.getService(name);
            if (binder == null) {
                return false;
            }
            binder.dump(to.getFileDescriptor(), args == null ? new String[0] : args);
            return true;
        }
    }

    static class PackageImpl extends IPackageManagerModule.Stub {
        private final PackageManager mPm;

        PackageImpl(PackageManager pm) {
            mPm = pm;
        }

        @Override
        public boolean grantRuntimePermission(String packageName, String permission, int userId) {
            // Throws SecurityException, as the device does, for a permission the package did not
            // request.
            mPm.grantRuntimePermission(packageName, permission, UserHandle.of(userId));
            return true;
        }

        /**
         * The component becomes the preferred one among the activities that handle HOME;
         * false when it is not one of them.
         */
        @Override
        public boolean setHomeActivity(ComponentName component, int userId) {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homes = mPm.queryIntentActivities(home, 0);
            ComponentName[] set = new ComponentName[homes.size()];
            boolean found = false;
            for (int i = 0; i < set.length; i++) {
                set[i] = new ComponentName(homes.get(i).activityInfo.packageName,
                        homes.get(i).activityInfo.name);
                found |= set[i].equals(component);
            }
            if (!found) {
                return false;
            }
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPm.replacePreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set, component);
            return true;
        }
    }

    static class ActivityImpl extends IActivityManagerModule.Stub {
        private final ActivityManager mAm;
        private final PackageManager mPm;

        ActivityImpl(ActivityManager am, PackageManager pm) {
            mAm = am;
            mPm = pm;
        }

        @Override
        public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
            return mAm.getRunningTasks(maxNum);
        }

        /**
         * Empties the package's data folder, then tells the observer; false for a package that
         * is not installed.
         */
        @Override
        public boolean clearApplicationUserData(String packageName, IPackageDataObserver observer,
                int userId) throws RemoteException {
            ApplicationInfo info;
            try {
                info = mPm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            File[] files = info.dataDir == null ? null : new File(info.dataDir).listFiles();
            boolean succeeded = info.dataDir != null;
            for (int i = 0; files != null && i < files.length; i++) {
                succeeded &= delete(files[i]);
            }
            if (observer != null) {
                observer.onRemoveCompleted(packageName, succeeded);
            }
            return true;
        }

        private static boolean delete(File file) {
            File[] children = file.listFiles();
            boolean deleted = true;
            for (int i = 0; children != null && i < children.length; i++) {
                deleted &= delete(children[i]);
            }
            return file.delete() && deleted;
        }
    }
}
