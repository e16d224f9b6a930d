/*
 * Static helpers that query system services and files. getProcessName maps a pid to a process name
 * through the activity manager and keeps a pid-to-name cache. getPackageByUid asks a lazily
 * fetched package manager binder for a uid's name. getCmVersion parses and caches a number from a
 * system property. The rest read or write a whole file, close quietly and get the current user id
 * through a reflective MethodCache call. LOCK guards both the process-name cache and the package
 * manager setup.
 */
package ashy.earl.magicshell.module.util;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.pm.IPackageManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Keep;

import ashy.earl.common.util.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@Keep
public class Util {

    private static final Object LOCK = new Object();

    /**
     * Here cache the process nams. Clear cache if size exceed max
     */
    private static final int MAX_RECORD_COUNT = 300;

    /**
     * Maps pid to process name, and is filled in bulk from each listing of running processes.
     */
    private static SparseArray<String> sProcessNames = new SparseArray<>();

    @Keep
    public static String getProcessName(int pid) {
        synchronized (LOCK) {
            String result = sProcessNames.get(pid);
            // An empty cached name counts as a miss and triggers a fresh listing.
            if (!TextUtils.isEmpty(result)) {
                return result;
            }

            IActivityManager am = ActivityManagerNative.getDefault();
            try {
                List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
                // An empty listing returns null and leaves the cache as it was.
                if (infos == null || infos.isEmpty()) {
                    return null;
                }
                // Once the cache holds more than 300 entries it is cleared before the refill, so
                // names of pids that have ended do not pile up without limit.
                if (sProcessNames.size() > MAX_RECORD_COUNT) {
                    sProcessNames.clear();
                }
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    sProcessNames.put(info.pid, info.processName);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Gives null when the pid is absent from the listing; after a RemoteException it gives
            // whatever the cache already held.
            return sProcessNames.get(pid);
        }
    }

    private static IPackageManager sPm;

    private static IPackageManager fetchPackageManager() {
        // Fast path without the lock; the second check inside LOCK keeps two threads from both
        // storing a lookup.
        if (sPm != null) {
            return sPm;
        }
        synchronized (LOCK) {
            if (sPm == null) {
                sPm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
            }
        }
        return sPm;
    }

    @Keep
    public static String getPackageByUid(int uid) {
        try {
            return fetchPackageManager().getNameForUid(uid);
        } catch (RemoteException e) {
            // For uid 10057 a remote failure gives "unknow-10057".
            return "unknow-" + uid;
        }
    }

    @Keep
    public static void closeQuitly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }

    /**
     * -100 means "not computed yet"; the result is set to -1 before parsing so that every failure
     * path caches -1.
     */
    private static int sCmVersion = -100;


    /**
     * Return the cm version, < 0 means not cm system(eg: miui)
     */
    public static int getCmVersion() {
        if (sCmVersion != -100) {
            return sCmVersion;
        }
        sCmVersion = -1;
        String version = SystemProperties.get("ro.cm.display.version", null);
        if (version == null) {
            return sCmVersion;
        }
        int pos = -1;
        // Takes the text before the first dot, so "13.0-x" becomes "13" and then 13. A value with
        // no dot, or a prefix that is not a number, leaves -1.
        for (int i = 0; i < version.length(); ++i) {
            char ch = version.charAt(i);
            if (ch == '.') {
                pos = i;
                break;
            }
        }
        if (pos == -1) {
            return sCmVersion;
        }
        String sub = version.substring(0, pos);
        try {
            sCmVersion = Integer.valueOf(sub);
        } catch (NumberFormatException ignore) {
        }
        return sCmVersion;
    }

    /**
     * Returns null if the file is missing or a read fails; the bytes are decoded with the platform
     * default charset.
     */
    public static String readAsString(File file) {
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            try {
                fis = new FileInputStream(file);
                // Reads in 1 KB chunks until read returns -1 at end of stream.
                byte[] content = new byte[1024];
                while (true) {
                    int size = fis.read(content);
                    if (size == -1) {
                        break;
                    }
                    bao.write(content, 0, size);
                }
                return new String(bao.toByteArray());
            } catch (IOException e) {
            } finally {
                closeQuitly(fis);
                closeQuitly(bao);
            }
        }
        return null;
    }

    public static boolean writeToFile(File file, String content) {
        if (file == null) {
            return false;
        }
        File parent = file.getParentFile();
        // A relative file name has no parent directory to create
        if (parent != null && !(parent.exists() || parent.mkdirs())) {
            Log.e("Util", "writeToFile can't create dir:" + parent);
            return false;
        }
        FileOutputStream fos = null;
        try {
            // Writing through FileOutputStream replaces any existing content rather than
            // appending.
            if (!(file.exists() || file.createNewFile())) {
                Log.e("Util", "writeToFile can't create file:" + file);
                return false;
            }
            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtil.closeQuitly(fos);
        }
    }

    /**
     * UserHandle.myUserId is static and takes no parameters, so invoke is called with a null
     * receiver and the Integer result is unboxed.
     */
    private static final MethodCache<UserHandle, Integer> mMethod_myUserId =
            new MethodCache<>(UserHandle.class, "myUserId");
    public static int myUserId() {
        return mMethod_myUserId.invoke(null);
    }
}
