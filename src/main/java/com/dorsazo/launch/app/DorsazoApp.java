/*
 * Boots the launcher process: onCreate builds the process-wide singletons in a fixed order,
 * starting with logging, the server and dispatch clients, the crash handler and the settings
 * provider. Work that needs the MagicShell service is queued with runWhenReady instead of running
 * inline: making LaunchActivity the default home, starting the float menu service and granting
 * runtime permissions. It then starts the remote debug shell with its command handlers, hooks
 * first-time storage creation to move old launch data, starts the launch modules and sets up the
 * shared image loader, which also serves pfd: URIs. The ashy.launch.log broadcast can change
 * logging later.
 */
package com.dorsazo.launch.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import ashy.earl.common.app.App;
import ashy.earl.common.task.MarkTracker;
import ashy.earl.common.util.Client;
import ashy.earl.common.util.L;
import ashy.earl.magicshell.clientapi.MagicShellClient;
import ashy.earl.magicshell.clientapi.PackageManagerModule;

import com.dorsazo.base.CheckSysModule;
import com.dorsazo.base.LaunchHelper;
import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.base.provider.SettingContentProvider;
import com.dorsazo.dispatch.DispatchClient;
import com.dorsazo.floatmenulib.FloatMenuApp;
import com.dorsazo.launch.debug.LaunchHandler;
import com.dorsazo.launch.debug.SchedulerListHandler;
import com.dorsazo.screen.ScreenClient;
import com.dorsazo.server.base.DorsazoServerClient;
import com.dorsazo.server.base.KvStorage;
import com.dorsazo.stepbysteplibrary.activity.StepByStepModule;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.brabeza.debug.shell.LogHandler;
import com.brabeza.debug.shell.SimpleRemoteShell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class DorsazoApp extends MultiDexApplication {

    public static final String TAG = "DorsazoApp";

    private BroadcastReceiver mLogTogger;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept ahead of every singleton below; KeepLaunchNormal, created later, reads
        // App.getAppContext() and App.getMainLoop().
        App.appOnCreate(this);
        setupLog();

        // The get() results here and below are discarded: each call only creates that singleton
        // now, in this order.
        DorsazoServerClient.get();
            
        registerActivityLifecycleCallbacks(new AppLifecycleCallback());

        DispatchClient.get();

        //init crash handler
        Thread.setDefaultUncaughtExceptionHandler(MCrashHandler.get());

        //setting contentProvider
        SettingContentProvider.get();

        //启动MagicShell
        MagicShellClient.get().addServiceListener(new Client.ServiceListener() {
            @Override
            public void onStateChanged(int state) {
                Log.i(TAG, "[DorsazoApp] onStateChanged:" + state);
            }
        });

        // The state listener is added before the install starts, so state changes from then on are
        // logged.
        MagicShellClient.get().installMagicShell(getApplicationContext());

        MagicShellClient.get();
        // Runs once the MagicShell service is ready, not during onCreate; it makes LaunchActivity
        // the default home app and then starts the float menu service.
        MagicShellClient.runWhenReady(new Runnable() {
            @Override
            public void run() {
                L.i("launch", "~ %s helperSetDefaultHome set default app ", TAG);

                PackageManagerModule.get().helperSetDefaultHome(
                    DorsazoApp.this, LaunchActivity.class);
                Log.i(TAG, "[DorsazoApp] startFloatMenuService");
                FloatMenuApp.getInstance(DorsazoApp.this.getApplicationContext()).startFloatMenuService();
            }
        });

        // Also deferred through runWhenReady, inside grantPermission.
        grantPermission(this);
        SimpleRemoteShell.get().start();
        // Command handlers are registered after start(); each registPhcyCmd call adds one handler
        // to the shared shell.
        SimpleRemoteShell.get().registPhcyCmd(new LaunchHandler());
        SimpleRemoteShell.get().registPhcyCmd(new LogHandler());
        SimpleRemoteShell.get().registPhcyCmd(SchedulerListHandler.get());

        // Called when KvStorage is created for the first time; old launch data is transferred into
        // it by LaunchHelper.transferOldLaunchData.
        KvStorage.get().setupFirstCreateListener(new KvStorage.FirstCreateListener() {
            @Override
            public void onStorageFirstCreate() {
                L.i("launch", "~ %s [onStorageFirstCreate]  first  create", TAG);
                KvStorage storage = KvStorage.get();

                HashSet<File> oldLaunchDirs = new HashSet<File>();
                File old_launch = LaunchHelper.transferOldLaunchData(DorsazoApp.this, storage);
                if (old_launch != null) {
                    oldLaunchDirs.add(old_launch);
                }

                oldLaunchDirs.clear();

            }
        });

        // ActivitesManager is created before KeepLaunchNormal, whose constructor registers a
        // listener with it.
        ActivitesManager.get();
        KeepLaunchNormal.get();
       
        CheckSysModule.get().start();
        LaunchManager.get();
        ScreenDataHelper.get().start();
        LaunchHelper.get().start();
        StepByStepModule.get().start();
        initImageLoader();
    }

    /**
     * Below API 23 permissions are granted at install time, so nothing is done. Otherwise, once
     * the shell is ready, each of the six listed permissions that checkPermission reports as not
     * granted is granted to this package through PackageManagerModule with flags 0.
     */
    private void grantPermission(final Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        MagicShellClient.runWhenReady(new Runnable() {
            @Override
            public void run() {
                String[] perms = new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.SYSTEM_ALERT_WINDOW",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION"
                };
                PackageManager pm = context.getPackageManager();
                String pkg = context.getPackageName();
                for (int i = 0; i < perms.length; ++i) {
                    String perm = perms[i];
                    if (pm.checkPermission(perm, pkg) != PackageManager.PERMISSION_GRANTED) {
                        // A SecurityException from the grant is caught and printed only when
                        // Build.MODEL equals this model string; on other models it propagates out
                        // of the runnable.
                        if ("VIDAA_TV".equals(Build.MODEL)) {
                            try {
                                PackageManagerModule.get().grantRuntimePermission(pkg, perm, 0);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        } else {
                            PackageManagerModule.get().grantRuntimePermission(pkg, perm, 0);
                        }
                    }
                }
            }
        });
    }

    private void initImageLoader() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(builder.build())
                .imageDownloader(new BaseImageDownloader(this) {
                    // Handles the pfd: scheme by stripping its four-character prefix and opening
                    // the rest through ScreenClient; e.g. pfd:/data/cfg/bg.png opens
                    // /data/cfg/bg.png. A null descriptor becomes an IOException, and
                    // AutoCloseInputStream closes the descriptor when the loader closes the
                    // stream.
                    @Override
                    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
                        if (imageUri != null && imageUri.startsWith("pfd:")) {
                            String filePath = imageUri.substring(4);
                            ParcelFileDescriptor pfd = ScreenClient.get().openConfigFile(filePath);
                            if (pfd == null) {
                                throw new IOException("Can't open " + filePath);
                            }
                            return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                        }
                        return null;
                    }
                })
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Picks loggers by whether the tag all is loggable at DEBUG. If it is, output goes to the
     * Android log, the launch UI log and a file, with MarkTracker logging on. If not, the launch
     * tag is disabled, only the UI and file logs remain and MarkTracker logging is off.
     */
    private void setupLog() {
        boolean isDebug = Log.isLoggable("all", Log.DEBUG);
        if (isDebug) {
            L.setupLogger(new L.AndLog(
                new L.AndroidLog(),
                L.UiLog.getInstance("launch"),
                new L.FileLog()));
            MarkTracker.enableLog(true);
        } else {
            L.disableTags("launch");
            L.setupLogger(new L.AndLog(
                L.UiLog.getInstance("launch"),
                new L.FileLog()));
            MarkTracker.enableLog(false);
        }

        // The receiver is created and registered only once. The ashy.launch.log broadcast re-runs
        // setupLog, so a changed log level takes effect without a restart, and this null check
        // keeps each re-run from registering another receiver.
        if (mLogTogger == null) {
            mLogTogger = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setupLog();
                }
            };
            registerReceiver(mLogTogger, new IntentFilter("ashy.launch.log"));
        }
    }
}
