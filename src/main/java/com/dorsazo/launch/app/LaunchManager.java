/*
 * Coordinates what the device launches and shows through a lazily created singleton that wires
 * listeners for launch data, IM messages, settings, screen info and window events into three
 * schedulers driven by one ItemControl. When new launch data arrives, it caches the first section
 * of each client on the player process, feeds the full-day and time-range schedulers, restarts
 * ItemControl and starts background apps as services. Key-value records for links, back mode,
 * default content and per-app intent parameters are upserted through the shared
 * ContentResolverHelper on the background loop. Interruptions come from callers or from IM
 * commands wrapped in a fixed prefix and suffix, and each one takes a task id from a shared
 * counter. While the screen is unbound and factory mode is off, a bind activity is started and the
 * check is re-posted until that activity reports open.
 */
package com.dorsazo.launch.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.widget.LinearLayout;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.util.Client;
import ashy.earl.common.util.L;
import ashy.earl.ipc.IpcException;
import ashy.earl.magicshell.clientapi.ActivityManagerModule;
import ashy.earl.magicshell.clientapi.PackageManagerModule;

import com.dorsazo.base.LaunchHelper;
import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.base.data.Section;
import com.dorsazo.base.provider.ContentResolverHelper;
import com.dorsazo.base.provider.SettingContentProvider;
import com.dorsazo.im.ImClient;
import com.dorsazo.im.ImListener;
import com.dorsazo.launch.core.FullDayScheduler;
import com.dorsazo.launch.core.InterruptionScheduler;
import com.dorsazo.launch.core.ItemControl;
import com.dorsazo.launch.core.ScheduleInfo;
import com.dorsazo.launch.core.TimerangeScheduler;
import com.dorsazo.launch.data.InteractiveData;
import com.dorsazo.launch.debug.SchedulerListHandler;
import com.dorsazo.launch.util.LaunchUtil;
import com.dorsazo.player.app.PlayerIpcClient;
import com.dorsazo.player.client.PlayerClient;
import com.dorsazo.player.data.IpcSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchManager {
    private static final String TAG = "LaunchManager";
    /**
     * Minimum versionCode the server package must have before openUnbindUi starts the bind
     * activity; a lower installed version makes that method return after stopping playback and
     * clearing records.
     */
    private static final int CODE_SERVER = 20006800;
    /**
     * Volatile so that the unlocked read in get() sees a fully constructed instance published by
     * the locked branch.
     */
    private static volatile LaunchManager sSelf = null;

    /**
     * An IM payload is treated as a command only when it starts with this prefix and ends with the
     * suffix below; the JSON is the text between them, so prefix + {"cmd":"close_app"} + "]]"
     * parses to {"cmd":"close_app"}.
     */
    private static final String SERVER_CMD_IM_START = "[@h5app_sync@][[##json##:";
    private static final String SERVER_CMD_IM_END = "]]";

    // Closure bindings used to post member calls onto the main/background loops.
    private static final Method1_0<LaunchManager, Void, ScreenInfo> openUnbindUi =
            new Method1_0<LaunchManager, Void, ScreenInfo>(LaunchManager.class, "openUnbindUi") {
                @Override
                public Void run(LaunchManager manager, Params1<ScreenInfo> params) {
                    manager.openUnbindUi(params.p1);
                    return null;
                }
            };
    private static final Method0_0<LaunchManager, Void> startBeaconService =
            new Method0_0<LaunchManager, Void>(LaunchManager.class, "startBeaconService") {
                @Override
                public Void run(LaunchManager manager, Params0 params) {
                    manager.startBeaconService();
                    return null;
                }
            };
    private static final Method2_0<LaunchManager, Void, String, String> updateLaunchLinks =
            new Method2_0<LaunchManager, Void, String, String>(LaunchManager.class, "updateLaunchLinks") {
                @Override
                public Void run(LaunchManager manager, Params2<String, String> params) {
                    manager.updateLaunchLinks(params.p1, params.p2);
                    return null;
                }
            };
    private static final Method0_0<LaunchManager, Void> updateBackMode =
            new Method0_0<LaunchManager, Void>(LaunchManager.class, "updateBackMode") {
                @Override
                public Void run(LaunchManager manager, Params0 params) {
                    manager.updateBackMode();
                    return null;
                }
            };
    /**
     * Completion target for setShowpadSectionsAsync in doCacheSectionContent; the Boolean result
     * is ignored and only a non-null exception is logged.
     */
    private static final Method2_0<LaunchManager, Void, Boolean, IpcException> obtainTemplateCacheCallBack =
            new Method2_0<LaunchManager, Void, Boolean, IpcException>(LaunchManager.class,
                    "obtainTemplateCacheCallBack") {
                @Override
                public Void run(LaunchManager manager, Params2<Boolean, IpcException> params) {
                    manager.obtainTemplateCacheCallBack(params.p1, params.p2);
                    return null;
                }
            };
    /**
     * Bound with a parameter list and an app id by checkConfigUpdate, so the upsert of per-app
     * intent records runs on the background loop rather than on the caller's thread.
     */
    private static final Method2_0<LaunchManager, Void, List<GridData.IntentItem>, Integer> checkUpdateInBgThread =
            new Method2_0<LaunchManager, Void, List<GridData.IntentItem>, Integer>(LaunchManager.class,
                    "checkUpdateInBgThread") {
                @Override
                public Void run(LaunchManager manager, Params2<List<GridData.IntentItem>, Integer> params) {
                    manager.checkUpdateInBgThread(params.p1, Method.u(params.p2));
                    return null;
                }
            };
    private static final Method0_0<LaunchManager, Void> deleteLaunchConfigFromContentDB =
            new Method0_0<LaunchManager, Void>(LaunchManager.class, "deleteLaunchConfigFromContentDB") {
                @Override
                public Void run(LaunchManager manager, Params0 params) {
                    manager.deleteLaunchConfigFromContentDB();
                    return null;
                }
            };
    private static final Method1_0<LaunchManager, Void, String> updateLastDefaultContent =
            new Method1_0<LaunchManager, Void, String>(LaunchManager.class, "updateLastDefaultContent") {
                @Override
                public Void run(LaunchManager manager, Params1<String> params) {
                    manager.updateLastDefaultContent(params.p1);
                    return null;
                }
            };

    /**
     * Application context, used for package lookups and for starting activities and services from
     * outside an activity.
     */
    private Context mContext;
    /**
     * Single helper behind every launch-config record read, insert, update and delete in this
     * class; updateLastDefaultContent reaches the same object through
     * get().getContentResolverHelper().
     */
    private ContentResolverHelper mContentProvider;

    /**
     * Drives playback across the three schedulers below; every restart path in this class calls
     * stop() before start().
     */
    private ItemControl mItemControl;
    private TimerangeScheduler mTimerScheduler;
    private FullDayScheduler mFullDayScheduler;
    private InterruptionScheduler mInterruptionScheduler;
    /**
     * Older player IPC client; it receives section-cache requests and is what getPlayIpcClient
     * returns.
     */
    private PlayerIpcClient mOldPlayIpcClient;
    private PlayerClient mPlayIpcClient;

    private LaunchHelper mLaunchHelper;
    /**
     * Shared counter for interruption task ids, read and advanced only under the instance lock in
     * getNextInterruptTaskId.
     */
    private int mInterruptTaskId;

    /**
     * Stored by sePrepareViewContainer and returned by getPrepareViewContainer; this class does
     * nothing else with it.
     */
    private LinearLayout mPrepareView;

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the
     * second null check inside the lock keeps two concurrent first calls from building two
     * managers. The first call has side effects, because the constructor registers listeners and
     * schedules the beacon task.
     */
    public static LaunchManager get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (LaunchManager.class) {
            if (sSelf == null) {
                sSelf = new LaunchManager();
            }
        }
        return sSelf;
    }

    private LaunchManager() {
        mContext = App.getAppContext();
        mContentProvider = new ContentResolverHelper(mContext);

        // The listener fields are declared further down, but Java runs all field initializers
        // before the constructor body, so these registrations receive non-null objects.
        SettingContentProvider.get().addSettingContentProviderListener(mSettingsListener);
        ScreenDataHelper.get().addScreenListener(mScreenInfoListener);
        ActivitesManager.get().addActivitesListener(mActivityListener);

        // The schedulers must exist before ItemControl, which takes them in the order
        // interruption, time-range, full-day, under the "normal" name that is also written as the
        // launch default.
        mFullDayScheduler = new FullDayScheduler();
        mTimerScheduler = new TimerangeScheduler();
        mInterruptionScheduler = new InterruptionScheduler();
        mItemControl =
                new ItemControl(
                        "normal",
                        mInterruptionScheduler,
                        mTimerScheduler,
                        mFullDayScheduler);
        ImClient.get().addListener(mImListener);

        mLaunchHelper = LaunchHelper.get();
        mLaunchHelper.addDataListener(mDataListener);

        mOldPlayIpcClient = new PlayerIpcClient();
        mOldPlayIpcClient.setup(App.getAppContext(), new Client.ServiceListener() {
            @Override
            public void onStateChanged(int i) {
                // Only state 3 is acted on, and only by logging; any other connection state is
                // ignored.
                switch (i) {
                    case 3:
                        L.d("launch", "%s~ old player ipc connect...", TAG);
                        break;
                }
            }
        });

        mPlayIpcClient = PlayerClient.get();
        mPlayIpcClient.initPlayerClient(App.getAppContext());
        // The debug list handler gets the same ItemControl instance, so it sees the live schedule.
        SchedulerListHandler.get().setupPlayers(mItemControl);

        KeepLaunchNormal.get()
                .setKeepLaunchImpl(
                        new KeepLaunchNormal.KeepLaunchImpl() {
                            @Override
                            public void onResumeLaunchTask() {
                                // The current launching item is logged before the restart so the
                                // resumed task can be traced; a null item skips only the log.
                                ScheduleInfo info = mItemControl.getLaunchingItem();
                                if (info != null) {
                                    String appInfo = info.item.getData().toString();
                                    L.d("launch", "%s~ onResumeLaunchTask info =%s", TAG, appInfo);
                                }

                                // Restart order matters: stop() comes first so start() begins from
                                // a cleared state.
                                mItemControl.stop();
                                mItemControl.start();
                            }
                        });

        // The beacon data reset runs once, 60 * 1000 = 60000 ms after construction, on the
        // background loop.
        App.getBgLoop().postTaskDelayed(Earl.bind(startBeaconService, this), 60 * 1000);
    }

    public void sePrepareViewContainer(LinearLayout prepareViewContainer) {
        mPrepareView = prepareViewContainer;
    }

    public LinearLayout getPrepareViewContainer() {
        return mPrepareView;
    }

    public ContentResolverHelper getContentResolverHelper() {
        return mContentProvider;
    }

    /**
     * Delegates to the interruption scheduler to drop its current interrupt task without any other
     * changes here.
     */
    public void timerSchedulerComeRemoveInterruptScheduler() {
        mInterruptionScheduler.justRemoveInterruptTask();
    }

    /**
     * Returns null when LaunchHelper has no launch data; updateBackMode stores whatever this
     * returns, null included.
     */
    public String getBackMode() {
        LaunchData launchData = mLaunchHelper.getLaunchData();
        if (launchData == null) {
            return null;
        }
        return launchData.backMode;
    }

    /**
     * Post-increment under the lock hands out unique ids in call order: the first call returns 0
     * and the next returns 1.
     */
    public int getNextInterruptTaskId() {
        synchronized (this) {
            return mInterruptTaskId++;
        }
    }

    /**
     * Null data is ignored. A non-positive timeout becomes Integer.MAX_VALUE (0 turns into
     * 2147483647). A back-key interruption is dropped while the back mode is "back_next", and
     * everything else reaches the scheduler with the flag set to false, whereas the IM path passes
     * true.
     */
    public void handlerInterruptTask(InteractiveData data) {
        if (data == null) {
            return;
        }
        data.mTaskID = getNextInterruptTaskId();
        // The id is taken before this check, so a back-key task that is later dropped still
        // consumes a counter value.
        if (data.mTimeout <= 0) {
            data.mTimeout = Integer.MAX_VALUE;
        }
        if ("action_input_back".equals(data.mInputAction) && mLaunchHelper.getLaunchData() != null) {
            String backMode = mLaunchHelper.getLaunchData().backMode;
            if ("back_next".equals(backMode)) {
                L.i("launch", "~ %s [handlerInterruptTask]  menu next no handler", TAG);
                return;
            }
        }
        mInterruptionScheduler.setInterruptionData(data, false);
    }

    public PlayerIpcClient getPlayIpcClient() {
        return mOldPlayIpcClient;
    }

    /**
     * Only the first section of each grid is converted. Grids with null or empty sections are
     * skipped, and no IPC call is made when nothing was collected, for example when all clients
     * are plain apps.
     */
    public void doCacheSectionContent(List<GridData> gridDataList) {
        if (gridDataList == null || gridDataList.size() == 0) {
            return;
        }
        ArrayList<IpcSection> ipcSections = new ArrayList<>();
        for (GridData item : gridDataList) {
            List<Section> sections = item.sections;
            if (sections != null && sections.size() > 0) {
                L.d("launch", "%s~ clientDataChanged cache template id=%d", TAG, sections.get(0).sectionId);
                ipcSections.add(covertIpcSection(sections.get(0)));
            }
        }

        // covertIpcSection returns null only for a null section, so a null first section adds a
        // null entry to this list.
        if (ipcSections.size() > 0) {
            mOldPlayIpcClient.setShowpadSectionsAsync(
                    ipcSections, Earl.bind(obtainTemplateCacheCallBack, this));
        }
    }

    /**
     * The content must not be null, because startsWith would throw; newImMessage checks for null
     * first. Malformed JSON, or an empty body between the markers, yields null, which is the same
     * result as text without the markers.
     */
    private JSONObject optH5ServerCmdJson(String content) {
        if (content.startsWith(SERVER_CMD_IM_START) && content.endsWith(SERVER_CMD_IM_END)) {
            int beginPos = SERVER_CMD_IM_START.length();
            // The end index excludes the suffix, so for prefix + "{}" + "]]" the substring is
            // "{}".
            int endPos = content.length() - SERVER_CMD_IM_END.length();
            String json = content.substring(beginPos, endPos);
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Handles only two commands, and any other cmd value is ignored. The optString and optInt
     * calls give "" and 0 for missing keys, so a message without a timeout produces a task whose
     * timeout is 0, which is passed through unchanged.
     */
    private void newImMessage(String msg) {
        if (msg == null) {
            return;
        }
        JSONObject object = optH5ServerCmdJson(msg);
        if (object == null) {
            return;
        }
        String cmd = object.optString("cmd");
        if ("post_scan_prod_info".equals(cmd)) {
            String rootPath = object.optString("root_path");
            String jsName = object.optString("js_name");
            String htmlName = object.optString("html_name");
            int coreVersion = object.optInt("coreVersion");
            int timeout = object.optInt("timeout");
            // Scan-info tasks always target a fixed package and activity, carry the IM input
            // action and the app output action, and take their id from the shared counter.
            InteractiveData data = new InteractiveData("com.dorsazo.sdk");
            data.mTaskID = getNextInterruptTaskId();
            data.mTimeout = timeout;
            data.mInputAction = "action_im";
            data.mOutAction = "action_app";

            InteractiveData.AppAttr appAttr = new InteractiveData.AppAttr();
            List<GridData.IntentItem> itemList = new ArrayList<>();
            GridData.IntentItem itemPath =
                    new GridData.IntentItem("root_path", rootPath);
            itemList.add(itemPath);
            GridData.IntentItem itemJs =
                    new GridData.IntentItem("js_name", jsName);
            itemList.add(itemJs);
            GridData.IntentItem itemHtml =
                    new GridData.IntentItem("html_name", htmlName);
            itemList.add(itemHtml);
            GridData.IntentItem itemCoreVersion =
                    new GridData.IntentItem(
                            "coreVersion",
                            String.valueOf(coreVersion));
            itemList.add(itemCoreVersion);
            // The whole raw message, markers included, is forwarded as params_info next to the
            // four extracted fields.
            GridData.IntentItem itemParams =
                    new GridData.IntentItem("params_info", msg);
            itemList.add(itemParams);
            appAttr.mParamsLst = itemList;
            appAttr.mComponentName = "com.dorsazo.sdk.MainActivity";
            data.mAppAttr = appAttr;

            // Passes true here, while handlerInterruptTask passes false, so the scheduler can tell
            // IM-originated tasks apart.
            mInterruptionScheduler.setInterruptionData(data, true);
        } else if ("close_app".equals(cmd)) {
            // close_app removes the interruption started from the scanner path; the JSON's other
            // fields are not read.
            mInterruptionScheduler.doRemoveInterruptionFromProScanner();
        }
    }

    /**
     * The launch-intent lookup only serves as an installed check, and a null result ends the
     * method. The activity itself is then started by an explicit class name.
     */
    private void openFactoryUI() {
        PackageManager manager = mContext.getPackageManager();
        String factoryModePkg = "com.dorsazo.factorymode";
        Intent it = manager.getLaunchIntentForPackage(factoryModePkg);
        if (it == null) {
            L.d("launch", "%s ~openFactoryUI   factory tool cant open", TAG);
            return;
        }

        Intent intent = new Intent();
        // NEW_TASK is required because the start comes from the application context and not from
        // an activity; REORDER_TO_FRONT brings an existing instance forward instead of stacking
        // another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClassName(
                "com.dorsazo.factorymode",
                "com.dorsazo.factorymode.MainActivity");
        App.getAppContext().startActivity(intent);
    }

    /**
     * Returns at once when bindState is 1. Otherwise it stops playback and clears launch records
     * before any other check, so the factory-mode, low-version and already-open exits all leave
     * playback stopped and records deleted.
     */
    private void openUnbindUi(ScreenInfo screenInfo) {

        if (screenInfo != null && screenInfo.bindState == 1) {
            L.e("launch", "~ %s [openUnbindUi] screen has bind", TAG);
            return;
        }

        mItemControl.stop();
        deleteLaunchConfig();
        // With the factory-mode property set, the factory activity opens in place of the bind UI
        // and the retry loop ends.
        boolean factoryMode = SystemProperties.getBoolean("persist.sys.factorymode", false);
        if (factoryMode) {
            L.d("launch", "%s ~openUnbindUi  isFactoryMode =ture No need handler ", TAG);
            openFactoryUI();
            return;
        }

        PackageManager pm = mContext.getPackageManager();
        try {
            // A missing server package is only printed, and the flow goes on to open the bind UI
            // as if the version were sufficient.
            PackageInfo packageInfo = pm.getPackageInfo("com.dorsazo.server", 0);
            int versionCode = packageInfo.versionCode;
            if (versionCode < CODE_SERVER) {
                L.e("launch", "~ %s [openUnbindUi] server version low", TAG);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        L.e("launch", "~ %s [openUnbindUi] open bind ui", TAG);

        // This is the normal end of the retry loop: once the bind UI reports open, no further task
        // is posted.
        if (ScreenDataHelper.get().isBindOPen()) {
            L.e("launch", "~ %s checkUnbindUiOpened: opened(am)!", TAG);
            return;
        }

        Intent intent = new Intent();
        // Targets the bind activity by explicit component within this package.
        intent.setClassName("com.dorsazo.launch", "com.dorsazo.stepbysteplibrary.activity.BindScreenActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mContext.startActivity(intent);
        L.e("launch", "~ %s checkUnbindUiOpened unbind ui not open, try again... !", TAG);
        // Re-posts itself after 300 ms with fresh screen info, so the cycle repeats until the
        // screen is bound, factory mode is on, the server is too old or the bind UI reports open.
        App.getMainLoop().postTaskDelayed(
                Earl.bind(openUnbindUi, this, ScreenDataHelper.get().getScreenInfo()), 300);
    }

    /**
     * Asks the shell module to clear the beacon package's user data and logs the returned state as
     * 1 or 0. The restart happens only in the observer callback, and any exception is logged and
     * swallowed.
     */
    private void startBeaconService() {
        boolean clearState = false;
        try {
            clearState = ActivityManagerModule.get().clearApplicationUserData(
                    "com.brabeza.beacon", getPackageDataObserver(), 0);
            L.i("launch", "~ %s [startBeaconService] state %d", TAG, clearState ? 1 : 0);
        } catch (Exception e) {
            L.e("launch", "~ %s [startBeaconService] e", e, TAG);
        }
    }

    /**
     * The observer calls super first, then starts the beacon service by explicit class name only
     * when the clear succeeded; a failed clear leaves the service stopped.
     */
    private PackageManagerModule.PackageDataObserver getPackageDataObserver() {
        PackageManagerModule.PackageDataObserver packageDataObserver =
                new PackageManagerModule.PackageDataObserver() {

                    @Override
                    public void onRemoveCompleted(String packageName, boolean succeeded) {
                        super.onRemoveCompleted(packageName, succeeded);
                        if (succeeded) {
                            L.i("launch", "~ %s [startBeaconService] restart service", TAG);
                            Intent intent = new Intent();
                            intent.setClassName(
                                    "com.brabeza.beacon", "com.brabeza.beacon.MService");
                            mContext.startService(intent);
                        }
                    }
                };
        return packageDataObserver;
    }

    /**
     * Returns without doing anything when there is no launch data. It posts the back-mode and link
     * record writes, then starts every daemon grid and every sub-grid as a service, using
     * screenApps when that list is non-empty and clients otherwise.
     */
    private void detailBgApp() {

        LaunchData launchData = mLaunchHelper.getLaunchData();
        if (mLaunchHelper.getLaunchData() == null) {
            return;
        }

        App.getBgLoop().postTask(Earl.bind(updateBackMode, this));
        App.getBgLoop()
                .postTask(
                        Earl.bind(
                                updateLaunchLinks,
                                this, mLaunchHelper.getDispatchLinks(),
                                mLaunchHelper.getTimerTaskLinks()));
        if (launchData.screenApps != null && !launchData.screenApps.isEmpty()) {
            List<GridData> screenList = launchData.screenApps;
            for (int j = 0; j < screenList.size(); j++) {
                GridData data = screenList.get(j);
                // A parent is started only when daemon is 1, but its sub-grids are started
                // regardless of the parent's daemon flag, each under the parent's appID: with
                // appID 7 and two subs, both subs store their params as key-7.
                if (data.daemon == 1) {
                    detailSubApp(data, data.appID);
                }
                List<GridData> subGridDataLst = data.subGridDataLst;
                if (subGridDataLst != null && subGridDataLst.size() > 0) {
                    for (GridData subData : subGridDataLst) {
                        detailSubApp(subData, data.appID);
                    }
                }
            }
        } else {
            if (launchData.clients != null) {
                for (int j = 0; j < launchData.clients.size(); j++) {
                    GridData data = launchData.clients.get(j);
                    if (data.daemon == 1) {
                        detailSubApp(data, data.appID);
                    }
                    List<GridData> subGridDataLst = data.subGridDataLst;
                    if (subGridDataLst != null && subGridDataLst.size() > 0) {
                        for (GridData subData : subGridDataLst) {
                            detailSubApp(subData, data.appID);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each screen info change runs the bind check directly on the notifying thread.
     */
    private ScreenDataHelper.ScreenImpl mScreenInfoListener =
            new ScreenDataHelper.ScreenImpl() {
                @Override
                public void onScreenInfoChange(ScreenInfo screenInfo) {
                    openUnbindUi(screenInfo);
                }
            };

    private ActivitesManager.ActivitesImpl mActivityListener = new ActivitesManager.ActivitesImpl() {
        @Override
        public void onActivityStateChange(String packageName, String componentName, int state) {

        }

        // Guards run in this order: screen data initialized, bind state null or "unbind", factory
        // mode off, window not one of the two bind activities, package or component not in the
        // fixed exclusion list, package not in the whitelist property. Only then is openUnbindUi
        // posted, after 1000 ms.
        @Override
        public void onActivityStateFromAddWindow(String packageName, String componentName, int state) {
            if(!ScreenDataHelper.get().isInited()) {
                L.d("launch", "%s ~onActivityStateFromAddWindow screen info  no init finish "
                        , TAG);
                return;
            }
            // A null bind state counts as unbound, so only a non-null value other than "unbind"
            // stops the check here.
            String bindState = ScreenDataHelper.get().getBindState();
            if (bindState != null && !"unbind".equals(bindState)) {
                return;
            }
            boolean factoryMode = SystemProperties.getBoolean("persist.sys.factorymode", false);
            if (factoryMode) {
                L.d("launch", "%s ~onActivityStateFromAddWindow " +
                        " isFactoryMode =ture No need handler ", TAG);
                return;
            }

            if ("com.dorsazo.stepbysteplibrary.activity.BindScreenActivity".equals(componentName)) {
                L.d("launch", "%s ~onActivityStateFromAddWindow un bind open bind ui No need handler ", TAG);
                return;
            }

            if ("com.dorsazo.stepbysteplibrary.activity.BindScreenActivityTwo".equals(componentName)) {
                L.d("launch", "%s ~onActivityStateFromAddWindow un bind open bind ui No need handler ", TAG);
                return;
            }

            // Settings, factory, test and system UI packages are allowed to open while unbound;
            // some entries appear twice, which does not change the result of the OR chain.
            if ("com.dorsazo.sensordebug.MainActivity".equals(componentName)
                    || "com.android.settings".equals(packageName)
                    || "com.dorsazo.settings".equals(packageName)
                    || "com.dorsazo.peripheraldetection".equals(packageName)
                    || "com.dorsazo.stepbysteplibrary.activity.MainActivity".equals(componentName)
                    || "com.android.tp".equals(packageName)
                    || "com.hisilicon.tvui".equals(packageName)
                    || "com.dfm".equals(packageName)
                    || "com.wyst".equals(packageName)
                    || "com.smc.factorytest".equals(packageName)
                    || "com.mstar.tv.tvplayer.ui".equals(packageName)
                    || "com.android.systemui".equals(packageName)
                    || "com.smc.iotest".equals(packageName)
                    || "com.android.tv.settings".equals(packageName)
                    || "com.hisilicon.tvui".equals(packageName)
                    || "com.dfm".equals(packageName)
                    || "com.smc.factorytest".equals(packageName)
                    || "com.dorsazo.factorymode".equals(packageName)
                    || "com.dorsazo.arduinodebug".equals(packageName)
                    || "com.droidlogic.tv.settings".equals(packageName)
                    || "com.dorsazo.showtoptools".equals(packageName)
                    || "com.android.tv".equals(packageName)
                    || "com.dorsazo.leansettings".equals(packageName)
                    || "com.dorsazo.stepbysteplibrary.activity.BindScreenActivityTwo".equals(componentName)
                    || "com.dorsazo.stepbysteplibrary.activity.BindScreenActivity".equals(componentName)) {
                L.d("launch", "%s ~onActivityStateFromAddWindow un bind open Settings No need handler ", TAG);
                return;
            }
            // The property holds a comma-separated list of package names compared exactly with no
            // trimming, so "a, b" matches "a" but not "b" because its second entry is " b".
            String whiteList = SystemProperties.get("persist.sys.whitelist", "");
            L.d("launch", "%s ~onActivityStateFromAddWindow  open bind ui whiteList:" + whiteList, TAG);
            if (!TextUtils.isEmpty(whiteList)) {
                String[] array = whiteList.split(",");
                for (String item : array) {
                    L.d("launch", "%s ~onActivityStateFromAddWindow un bind open white :" + item + "  componentName:" + packageName,
                            TAG);
                    if (TextUtils.equals(packageName, item)) {
                        L.d("launch", "%s ~onActivityStateFromAddWindow un bind open Settings No need handler :" + item,
                                TAG);
                        return;
                    }
                }
            }
            L.d("launch", "%s ~onActivityStateFromAddWindow  open bind ui ", TAG);
            // Uses the screen info current at posting time; the 1000 ms delay lets the new window
            // settle before the bind activity is pushed over it.
            App.getMainLoop().postTaskDelayed(
                    Earl.bind(openUnbindUi, LaunchManager.this, ScreenDataHelper.get().getScreenInfo()), 1000);

        }
    };

    /**
     * Adds default parameters for two packages only when their list is null or empty, always adds
     * wel_search for welcome components, starts the app as a service, then persists the list
     * unless it is empty. For example, the identify package with no params gets wel_search=1 and
     * wel_sampling=1, stored as wel_search-appId and wel_sampling-appId.
     */
    private void detailSubApp(GridData subApp, int appId) {
        List<GridData.IntentItem> paramsLst = subApp.intentParams;
        if ("com.brabeza.detect".equals(subApp.packageName)){
            // A non-null empty list here is subApp.intentParams itself, so the defaults stay on
            // the GridData afterwards; a freshly created list leaves the GridData's field null.
            if (paramsLst == null || paramsLst.size() == 0) {
                if (paramsLst == null) {
                    paramsLst = new ArrayList<>();
                }
                GridData.IntentItem item = new GridData.IntentItem("rt_report", "0");
                paramsLst.add(item);
            }

        }
        if ("com.brabeza.identify".equals(subApp.packageName)){
            if (paramsLst == null || paramsLst.size() == 0) {
                if (paramsLst == null) {
                    paramsLst = new ArrayList<>();
                }

                GridData.IntentItem item = new GridData.IntentItem("wel_search", "1");
                paramsLst.add(item);
                GridData.IntentItem itemSampling = new GridData.IntentItem("wel_sampling", "1");
                paramsLst.add(itemSampling);
            }
        }

        // The value is appended without checking for an existing wel_search, so a list that
        // already has one gets a second entry; when the list is the GridData's own, it keeps the
        // added entry.
        if (!TextUtils.isEmpty(subApp.componentName)
                && (subApp.componentName.contains("welcome-")
                || "shopping-assistant".equals(subApp.componentName))){
            if (paramsLst == null) {
                paramsLst = new ArrayList<>();
            }
            GridData.IntentItem item = new GridData.IntentItem("wel_search", "1");
            paramsLst.add(item);
        }
        // The service is started before the parameters are persisted, and it is started even when
        // the list is null.
        LaunchUtil.openForService(
                App.getAppContext(),
                subApp.packageName,
                subApp.componentName,
                paramsLst);
        // Null or empty params skip persistence, so no per-app records are written for such apps.
        if (paramsLst == null || paramsLst.size() == 0) {
            L.e("launch", "~ %s Launch Intent no params", TAG);
            return;
        }
        checkConfigUpdate(paramsLst, appId);
    }

    /**
     * Ignored entirely in factory mode or when the data is null. Otherwise the steps run in order:
     * cache sections, load full-day clients, load time-range schedulers, record "normal" as the
     * default, restart ItemControl, and start background apps.
     */
    private LaunchHelper.DataListener mDataListener =
            new LaunchHelper.DataListener() {
                @Override
                public void onClientDataChange(LaunchData data) {
                    L.i("launch", "~ %s [onClientDataChange]  data change", TAG);
                    boolean factoryMode =
                            SystemProperties.getBoolean("persist.sys.factorymode", false);
                    if (factoryMode) {
                        L.d("launch", "%s ~openUnbindUi  isFactoryMode =ture No need handler ", TAG);
                        return;
                    }
                    if (data == null) {
                        L.i("launch", "~ %s [onClientDataChange] no launch data", TAG);
                        return;
                    }

                    LaunchManager.this.doCacheSectionContent(data.clients);
                    mFullDayScheduler.setFullDayScheduler(data.clients);
                    List<LaunchData.Scheduler> schedulers = data.schedulers;
                    // With null or empty schedulers, setLaunchScheduler is not called, so the
                    // time-range scheduler keeps whatever schedule it already held.
                    if (schedulers != null && !schedulers.isEmpty()) {
                        mTimerScheduler.setLaunchScheduler(data.schedulers);
                    }
                    App.getBgLoop()
                            .postTask(Earl.bind(updateLastDefaultContent, LaunchManager.this,
                                    "normal"));
                    L.i("launch", "~ %s [onClientDataChange] post Task start ", TAG);
                    mItemControl.stop();
                    // The restart comes after both schedulers are loaded, so start() runs against
                    // the new data.
                    mItemControl.start();
                    detailBgApp();
                }
            };

    private ImListener mImListener =
            new ImListener() {
                @Override
                public void onStateChanged(int state) {
                }

                // The target is ignored; every message body goes through the command parser, which
                // drops anything without the markers.
                @Override
                public void onNewMsg(String target, String msg) {
                    LaunchManager.this.newImMessage(msg);
                }
            };

    private SettingContentProvider.SettingsContentProviderImpl mSettingsListener =
            new SettingContentProvider.SettingsContentProviderImpl() {

                @Override
                public void onFlowMenuState(boolean show) {
                }

                @Override
                public void onLaunchModeState(boolean launch) {
                }

                // The only setting event acted on: it logs the current item and restarts
                // ItemControl with stop() before start().
                @Override
                public void onLaunchAppResetState() {
                    ScheduleInfo info = mItemControl.getLaunchingItem();
                    if (info != null) {
                        String appInfo = info.item.getData().toString();
                        L.d("launch", "%s~ onLaunchAppResetState info =%s", TAG, appInfo);
                    }
                    mItemControl.stop();
                    mItemControl.start();
                }
            };

    /**
     * Builds a text with one header line before each link string, then upserts it under
     * "launch_links". A null link string is appended as the text "null" by StringBuilder, and any
     * exception is logged and dropped.
     */
    private void updateLaunchLinks(String dispatchLinks, String timerTaskLinks) {
        try {
            StringBuilder builderLinks = new StringBuilder();
            builderLinks.append("普通全天应用链路 ～");
            builderLinks.append('\n');
            builderLinks.append(dispatchLinks);

            builderLinks.append('\n');
            builderLinks.append("按时段应用链路 ～");
            builderLinks.append('\n');
            builderLinks.append(timerTaskLinks);

            HashMap<String, String> configmap = mContentProvider.getLaunchConfigRecord();
            // Upsert pattern shared by the writers below: a null or empty record map means insert;
            // otherwise the key's presence chooses update over insert.
            if (configmap != null && configmap.size() > 0) {
                String keyLinks = configmap.get("launch_links");
                if (keyLinks == null) {
                    mContentProvider.insertRecord("launch_links", builderLinks.toString());
                } else {
                    mContentProvider.updateRecord("launch_links", builderLinks.toString());
                }
            } else {
                mContentProvider.insertRecord("launch_links", builderLinks.toString());
            }
        } catch (Exception e) {
            L.e("launch", e, "Unable to check config...");
        }
    }

    /**
     * Stores the current back mode under "back_mode" with the same upsert; the value is null when
     * there is no launch data.
     */
    private void updateBackMode() {
        try {
            HashMap<String, String> configmap = mContentProvider.getLaunchConfigRecord();
            if (configmap != null && configmap.size() > 0) {
                String keyBackMode = configmap.get("back_mode");
                if (keyBackMode == null) {
                    mContentProvider.insertRecord("back_mode", getBackMode());
                } else {
                    mContentProvider.updateRecord("back_mode", getBackMode());
                }
            } else {
                mContentProvider.insertRecord("back_mode", getBackMode());
            }
        } catch (Exception e) {
            L.e("launch", e, "Unable to check config...");
        }
    }

    /**
     * Only an exception is logged; a false result without an exception is silent.
     */
    private void obtainTemplateCacheCallBack(Boolean result, IpcException ex) {
        if (ex != null) {
            L.d("launch", "%s~ obtainTemplateCacheCallBack ex %s  ", TAG, ex.toString());
        }
    }

    /**
     * Writes each intent item under intentKey + "-" + appId, so rt_report with appId 3 becomes
     * "rt_report-3". The record map is read once before the loop, and with a null or empty map
     * every key is inserted without a lookup.
     */
    @SuppressLint("CommitPrefEdits")
    private void checkUpdateInBgThread(List<GridData.IntentItem> params, int appId) {
        try {
            HashMap<String, String> configmap = mContentProvider.getLaunchConfigRecord();
            if (configmap != null && configmap.size() > 0) {
                // params must be non-null; checkConfigUpdate is only reached with a non-empty
                // list, and any exception ends in the log below.
                for (GridData.IntentItem item : params) {
                    String key = item.intentKey + "-" + appId;
                    String curValue = configmap.get(key);
                    if (curValue == null) {
                        mContentProvider.insertRecord(key, item.intentValue);
                    } else {
                        mContentProvider.updateRecord(key, item.intentValue);
                    }
                }
            } else {
                for (GridData.IntentItem item : params) {
                    String key = item.intentKey + "-" + appId;
                    mContentProvider.insertRecord(key, item.intentValue);
                }
            }
        } catch (Exception e) {
            L.e("launch", e, "Unable to check config...");
        }
    }

    /**
     * The delete runs on the background loop, so openUnbindUi goes on with its checks before the
     * records are gone.
     */
    private void deleteLaunchConfig() {
        App.getBgLoop().postTask(Earl.bind(deleteLaunchConfigFromContentDB, this).task());
    }

    private void checkConfigUpdate(List<GridData.IntentItem> params, int appId) {
        App.getBgLoop()
                .postTask(
                        Earl.bind(checkUpdateInBgThread, this, params, appId)
                                .task());
    }

    /**
     * Deletes only when at least one record exists; a null or empty map leaves the store
     * untouched.
     */
    private void deleteLaunchConfigFromContentDB() {
        try {
            HashMap<String, String> configmap = mContentProvider.getLaunchConfigRecord();
            if (configmap != null && configmap.size() > 0) {
                mContentProvider.deleteLaunchConfigRecord();
            }
        } catch (Exception e) {
            L.e("launch", e, "Unable to check config...");
        }
    }

    /**
     * Upserts "launch_default"; the data listener passes "normal", the same name given to
     * ItemControl.
     */
    private void updateLastDefaultContent(String oldMode) {
        try {
            ContentResolverHelper provider = LaunchManager.get().getContentResolverHelper();
            HashMap<String, String> configmap = provider.getLaunchConfigRecord();
            if (configmap != null && configmap.size() > 0) {
                String keyDefault = configmap.get("launch_default");
                if (keyDefault == null) {
                    LaunchManager.get()
                            .getContentResolverHelper()
                            .insertRecord("launch_default", oldMode);
                } else {
                    LaunchManager.get()
                            .getContentResolverHelper()
                            .updateRecord("launch_default", oldMode);
                }

            } else {
                LaunchManager.get()
                        .getContentResolverHelper()
                        .insertRecord("launch_default", oldMode);
            }
        } catch (Exception e) {
            L.e("launch", e, "Unable to check config...");
        }
    }

    /**
     * Copies the common fields from a Section to its IPC form. Play attributes are copied only for
     * playType 1 with a WebAttr and playType 2 with a WebVideoAttr, so any other type or
     * mismatched attribute class leaves playAttrs unset.
     */
    private IpcSection covertIpcSection(Section mSection) {
        if (mSection == null) {
            return null;
        }
        IpcSection ipcSection = new IpcSection();
        ipcSection.playType = mSection.playType;
        ipcSection.modifyTime = mSection.modifyTime;
        ipcSection.etag = mSection.etag;
        ipcSection.bigTplSnap = mSection.bigTplSnap;
        ipcSection.thumbUrl = mSection.thumbUrl;
        ipcSection.duration = mSection.duration;
        ipcSection.scheduleId = mSection.scheduleId;
        ipcSection.sectionType = mSection.sectionType;
        ipcSection.cachePolicy = mSection.cachePolicy;
        ipcSection.sectionId = mSection.sectionId;

        switch (mSection.playType) {
            case 1: {
                // instanceof is already false for null, so the null check adds no extra case.
                if (mSection.playAttrs != null && mSection.playAttrs instanceof Section.WebAttr) {
                    Section.WebAttr callPlayAttr = (Section.WebAttr) mSection.playAttrs;
                    IpcSection.WebAttr playAttr = new IpcSection.WebAttr();
                    playAttr.templateId = callPlayAttr.templateId;
                    playAttr.productId = callPlayAttr.productId;
                    // Strips U+2028 line separators from the URL. A null playUrl stays null.
                    playAttr.playUrl = callPlayAttr.playUrl == null
                            ? null : callPlayAttr.playUrl.replaceAll("\u2028", "");
                    playAttr.editUrl = callPlayAttr.editUrl;
                    playAttr.html5CacheUrl = callPlayAttr.html5CacheUrl;
                    playAttr.width = callPlayAttr.width;
                    playAttr.height = callPlayAttr.height;
                    ipcSection.playAttrs = playAttr;
                }
                break;
            }
            case 2: {
                if (mSection.playAttrs != null
                        && mSection.playAttrs instanceof Section.WebVideoAttr) {
                    Section.WebVideoAttr callPlayAttr = (Section.WebVideoAttr) mSection.playAttrs;
                    IpcSection.WebVideoAttr playAttr = new IpcSection.WebVideoAttr();
                    playAttr.templateId = callPlayAttr.templateId;
                    playAttr.productId = callPlayAttr.productId;
                    playAttr.playUrl = callPlayAttr.playUrl;
                    playAttr.editUrl = callPlayAttr.editUrl;
                    playAttr.html5CacheUrl = callPlayAttr.html5CacheUrl;
                    playAttr.width = callPlayAttr.width;
                    playAttr.height = callPlayAttr.height;
                    playAttr.x = callPlayAttr.x;
                    playAttr.y = callPlayAttr.y;
                    playAttr.w = callPlayAttr.w;
                    playAttr.h = callPlayAttr.h;
                    playAttr.videoUrl = callPlayAttr.videoUrl;
                    playAttr.videoThumb = callPlayAttr.videoThumb;
                    playAttr.fullscreen = callPlayAttr.fullscreen;
                    playAttr.isStream = callPlayAttr.isStream;
                    ipcSection.playAttrs = playAttr;
                }
                break;
            }
        }

        ipcSection.adSector = mSection.adSector;
        ipcSection.playOrder = mSection.playOrder;
        return ipcSection;
    }

    /**
     * Builds an enter-key interruption from a grid and consumes a task id. The timeout is copied
     * without the non-positive fix used in handlerInterruptTask, and null input gives null.
     */
    public InteractiveData coverGridDataToInteractive(GridData appData) {
        if (appData == null) {
            return null;
        }
        InteractiveData data = new InteractiveData(appData.packageName);
        data.mTaskID = getNextInterruptTaskId();
        data.mPackageName = appData.packageName;
        data.mTimeout = appData.timeOut;
        data.mInputAction = "action_input_enter";
        List<Section> sections = appData.sections;
        // Without sections the grid becomes an app launch that carries its component and intent
        // params.
        if (sections == null || sections.size() == 0) {
            data.mOutAction = "action_app";
            InteractiveData.AppAttr atp = new InteractiveData.AppAttr();
            atp.mComponentName = appData.componentName;
            atp.mParamsLst = appData.intentParams;
            data.mAppAttr = atp;
        } else {
            data.mOutAction = "action_template";
            GridData gridData = appData;
            Section section = gridData.sections.get(0);
            // The template attribute is set only when the first section has a non-empty type and a
            // positive id; otherwise the output action is still "action_template" but
            // mTemplateAttr stays unset.
            if (!TextUtils.isEmpty(section.sectionType) && section.sectionId > 0) {
                InteractiveData.TemplateAttr atp = new InteractiveData.TemplateAttr();
                atp.mSectionID = section.sectionId;
                atp.mSectionType = section.sectionType;
                atp.mSection = section;
                data.mTemplateAttr = atp;
            }
        }
        return data;
    }
    
}
