package ashy.earl.magicshell.clientapi;

import android.app.ActivityManager;
import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.magicshell.module.IActivityManagerModule;

import java.util.List;

public class ActivityManagerModule extends ClientModule<IActivityManagerModule> {

    private static volatile ActivityManagerModule sSelf;

    public static ActivityManagerModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (ActivityManagerModule.class) {
            if (sSelf == null) {
                sSelf = new ActivityManagerModule();
            }
        }
        return sSelf;
    }

    private ActivityManagerModule() {
        super("activity");
    }

    @Override
    protected IActivityManagerModule asInterfaceLocked(IBinder service) {
        return IActivityManagerModule.Stub.asInterface(service);
    }

    /**
     * The running tasks of every app, newest first; null when the service is absent or the call
     * fails.
     */
    public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        IActivityManagerModule module = mModule;
        if (module == null) {
            logError("getRunningTasks", "service not available!", null);
            return null;
        }
        try {
            return module.getRunningTasks(maxNum);
        } catch (RemoteException e) {
            logError("getRunningTasks", null, e);
        }
        return null;
    }

    /**
     * Clears the package's data; the observer is told when it is done. Returns false when the
     * service is absent or the call fails.
     */
    public boolean clearApplicationUserData(String packageName,
            PackageManagerModule.PackageDataObserver observer, int userId) {
        IActivityManagerModule module = mModule;
        if (module == null) {
            logError("clearApplicationUserData", "service not available!", null);
            return false;
        }
        try {
            return module.clearApplicationUserData(packageName, observer, userId);
        } catch (RemoteException e) {
            logError("clearApplicationUserData", null, e);
        }
        return false;
    }
}
