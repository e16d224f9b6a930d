/*
 * Plays one grid entry and decides when it ends. onStart registers package and activity listeners,
 * starts a timer sized from the entry's timeOut, and opens the target. The target is the entry's
 * first section through the player IPC client, the launcher's own LaunchActivity, or an app or H5
 * app opened through LaunchUtil. The item finishes through reportPlayEnd or reportError, which are
 * triggered by the timer, by this app leaving the front, by failed reopens after its process dies,
 * or by package changes. Activity events keep a list of this package's visible activities and
 * pause or resume the timer. onRelease cancels both pending tasks and removes what onStart
 * registered.
 */
package com.dorsazo.launch.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.L;
import ashy.earl.ipc.IpcException;

import com.dorsazo.base.LaunchHelper;
import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.base.data.Section;
import com.dorsazo.data.AppInfo;
import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.data.WhiteList;
import com.dorsazo.launch.app.ActivitesManager;
import com.dorsazo.launch.app.KeepLaunchNormal;
import com.dorsazo.launch.app.LaunchActivity;
import com.dorsazo.launch.app.LaunchManager;
import com.dorsazo.launch.util.LaunchUtil;
import com.dorsazo.launch.util.TimerTool;
import com.dorsazo.pkg.PkgClient;
import com.dorsazo.pkg.PkgListener;
import com.dorsazo.player.app.PlayerIpcClient;
import com.dorsazo.player.data.IpcSectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GridItem extends LaunchItem<GridData> {

    private static final String TAG = "GridItem";
    /**
     * Counts down the entry's timeOut. It is paused while another app's window is in front and
     * resumed when this app comes back.
     */
    private TimerTool mTimerTool;
    /**
     * Counts reopen attempts in a row. It is raised on every reopenApp run and reset to 0 only
     * after a successful open. Runs 1 to 6 retry, and run 7 ends the item.
     */
    private int reopenCount;
    /**
     * These Method wrappers let Earl.bind turn a call on this item into a Task for the main loop.
     * This one is posted 3 s after this app's last activity leaves the front.
     */
    private final static Method0_0<GridItem, Void> delayDoNexApp =
            new Method0_0<GridItem, Void>(GridItem.class, "delayDoNexApp") {
                @Override
                public Void run(GridItem receiver, Params0 params) {
                    receiver.delayDoNexApp();
                    return null;
                }
            };

    /**
     * Posted 5 s after this app's process dies or is killed, and again 10 s after each failed
     * reopen.
     */
    private final static Method0_0<GridItem, Void> reopenApp =
            new Method0_0<GridItem, Void>(GridItem.class, "reopenApp") {
                @Override
                public Void run(GridItem receiver, Params0 params) {
                    receiver.reopenApp();
                    return null;
                }
            };
    /**
     * The queued reopen, if any. While it is non-null, a further die or kill event does not queue
     * a second reopen.
     */
    private Task mReopenTask;
    /**
     * Callback for startPlayAsync, carrying the play result and any IPC error into
     * obtainPlayState.
     */
    private final static Method2_0<GridItem, Void, Boolean, IpcException> obtainPlayState =
            new Method2_0<GridItem, Void, Boolean, IpcException>(GridItem.class, "obtainPlayState") {
                @Override
                public Void run(GridItem receiver, Params2<Boolean, IpcException> params) {
                    receiver.obtainPlayState(params.p1, params.p2);
                    return null;
                }
            };


    protected GridItem(GridData gridData) {
        super(TAG, gridData);
        // The timer length is fixed at construction from the entry's timeOut.
        mTimerTool = new TimerTool(gridData.timeOut);
    }


    /**
     * A timeout counts as a normal end: the timer is released and reportPlayEnd is called, not
     * reportError.
     */
    private TimerTool.TimerOutImpl mTimeOutListener = new TimerTool.TimerOutImpl() {
        @Override
        public void onTimerOut() {
            L.d("GridItem", "normal scheduler time out");
            mTimerTool.releaseTimer();
            reportPlayEnd();
        }
    };

    @Override
    protected void onStart() {
        // The listeners are registered before doOpenAPP, so that package and activity events
        // caused by the open already reach this item.
        PkgClient.get().addPkgListener(mPkgListener);
        mTimerTool.startTimer(mTimeOutListener);
        ActivitesManager.get().addActivitesListener(mActivitesListener);
        doOpenAPP();
    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onRelease() {
        // Both pending tasks are cancelled so that neither runs against a released item.
        if (mReopenTask != null) {
            mReopenTask.cancel();
            mReopenTask = null;
        }
        if (mDelayTask != null) {
            mDelayTask.cancel();
            mDelayTask = null;
        }
        mActivityList.clear();
        mTimerTool.releaseTimer();
        PkgClient.get().removePkgListener(mPkgListener);
        ActivitesManager.get().removeActivityListener(mActivitesListener);
    }

    /**
     * 网格打开APP
     */
    private void doOpenAPP() {
        // The prepare container is shown before opening; only the launcher branch hides it again.
        View listShow = LaunchManager.get().getPrepareViewContainer();
        if (listShow != null && listShow.getVisibility() != View.VISIBLE) {
            listShow.setVisibility(View.VISIBLE);
        }

        ScreenInfo screenInfo = ScreenDataHelper.get().getScreenInfo();
        //判断是否是穿衣镜 如果是竖屏则报错
        if ("com.dorsazo.dressingmirror".equals(data.packageName) && screenInfo != null) {
            if (screenInfo.screenOrientation == Configuration.ORIENTATION_PORTRAIT
                    || screenInfo.screenOrientation == Configuration.ORIENTATION_SQUARE) {
                reportError(new ItemError(3, "this app direct error"));
                L.i("launch", "~ %s [doNextAction]  do open mirror error ", TAG);
                return;
            }
        }

        // Any "uninstall" entry among the interactive modes gets error 1 and no open. reopenApp
        // treats the same case as a normal end instead.
        List<String> modeList = data.interactiveModeLst;
        if (modeList != null && modeList.size() > 0) {
            boolean uninstall = false;
            for (String mode : modeList) {
                if ("uninstall".equals(mode)) {
                    uninstall = true;
                    break;
                }
            }
            if (uninstall) {
                L.d("GridItem", "doOpenAPP() ignore open uninstall");
                reportError(new ItemError(1, " app state disable or uninstall"));
                return;
            }
        }


        // An entry with sections plays only its first section through the player, and the package
        // fields are not used. The result arrives in obtainPlayState.
        List<Section> sectionList = data.sections;
        if (sectionList != null && sectionList.size() > 0) {
            //播放第一个节目
            L.i("launch", "~ %s [doNextAction]  do play template id :%d ", TAG, sectionList.get(0).sectionId);
            IpcSectionState playState = new IpcSectionState();
            playState.sectionId = sectionList.get(0).sectionId;
            playState.sectionType = sectionList.get(0).sectionType;
            startLocalInsertPlayForCache(playState);
        } else {
            String pkgName = data.packageName;
            //判断是否是自己的LAUNCH
            if ("com.dorsazo.launch".equals(pkgName)) {
                L.i("launch", "~ %s [doOpenAPP]  show launch", TAG);
                KeepLaunchNormal.get().setFlagNeedToLaunch();
                View showContain = LaunchManager.get().getPrepareViewContainer();
                if (showContain != null) {
                    showContain.setVisibility(View.INVISIBLE);
                }

                Intent intent = new Intent(App.getAppContext(), LaunchActivity.class);
                // NEW_TASK is required when starting from the application context;
                // REORDER_TO_FRONT brings an existing LaunchActivity forward instead of creating a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                App.getAppContext().startActivity(intent);
            } else {
                //判断是否是H5
                if ("com.dorsazo.sdk".equals(data.packageName)) {
                    String name = LaunchUtil.splitH5AppName(data.intentParams);
                    Map<String, AppInfo> appmap = PkgClient.get().getAppInfos();
                    AppInfo info = appmap.get(name);
                    L.i("launch", "~ %s [doOpenAPP]  check h5 app  info :%s ", TAG, info);
                    if (info == null || info.state != AppInfo.STATE_INSTALLED) {
                        //app 不存在  直接执行下一条播放
                        reportPlayEnd();
                        Toast.makeText(App.getAppContext(), "当前应用 资源还在加载中 请稍后再试", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                L.i("launch", "~ %s [doOpenAPP] open apk ", TAG);
                // intentParams is copied into a new list, so the list given to the opener is not
                // the entry's own.
                List<GridData.IntentItem> mergeList = new ArrayList<>();
                if (data.intentParams != null) {
                    mergeList.addAll(data.intentParams);
                }
                // If the open fails, it is reported as error 1, the same code as an uninstalled
                // app.
                if (!LaunchUtil.openForFontDoorActivity(App.getAppContext(), pkgName, data.componentName, mergeList)) {
                    L.i("launch", "~ %s [doOpenAPP] open error app no exit", TAG);
                    reportError(new ItemError(1, " app state disable or uninstall"));
                }
            }
        }
    }


    /**
     * Runs from the main loop. mReopenTask is cleared first because that task has already run, so
     * a later die event can queue a new one.
     */
    private void reopenApp() {
        mReopenTask = null;
        if (++reopenCount > 6) {
            L.d("launch", "%s~ retry fail do play next", TAG);
            if (mReopenTask != null) {
                mReopenTask.cancel();
                mReopenTask = null;
            }
            mTimerTool.releaseTimer();
            reportPlayEnd();
            return;
        }
        // Past the attempt limit, this path repeats doOpenAPP's steps but sets the keep-launch
        // flag for every entry, not only the launcher.
        L.d("launch", "%s~ retry do open app  ", TAG);
        KeepLaunchNormal.get().setFlagNeedToLaunch();
        View listShow = LaunchManager.get().getPrepareViewContainer();
        if (listShow != null && listShow.getVisibility() != View.VISIBLE) {
            listShow.setVisibility(View.VISIBLE);
        }

        List<String> modeList = data.interactiveModeLst;
        if (modeList != null && modeList.size() > 0) {
            boolean uninstall = false;
            for (String mode : modeList) {
                if ("uninstall".equals(mode)) {
                    uninstall = true;
                    break;
                }
            }
            // During a retry, an uninstalled app ends the item normally rather than with an error.
            if (uninstall) {
                L.d("GridItem", "【reopenApp】 ignore open uninstall");
                reportPlayEnd();
                return;
            }
        }


        // The section path restarts the first section and queues no further retry, whatever the
        // player returns.
        List<Section> sectionList = data.sections;
        if (sectionList != null && sectionList.size() > 0) {
            //播放第一个节目
            L.i("launch", "~ %s 【reopenApp】 do play template id :%d ", TAG, sectionList.get(0).sectionId);
            IpcSectionState playState = new IpcSectionState();
            playState.sectionId = sectionList.get(0).sectionId;
            playState.sectionType = sectionList.get(0).sectionType;
            startLocalInsertPlayForCache(playState);
        } else {
            String pkgName = data.packageName;
            //判断是否是自己的LAUNCH
            if ("com.dorsazo.launch".equals(pkgName)) {
                L.i("launch", "~ %s [reopenApp]  show launch", TAG);
                KeepLaunchNormal.get().setFlagNeedToLaunch();
                Intent intent = new Intent(App.getAppContext(), LaunchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                App.getAppContext().startActivity(intent);
                View showContain = LaunchManager.get().getPrepareViewContainer();
                if (showContain != null) {
                    showContain.setVisibility(View.INVISIBLE);
                }
            } else {
                //判断是否是H5
                if ("com.dorsazo.sdk".equals(data.packageName)) {
                    String name = LaunchUtil.splitH5AppName(data.intentParams);
                    Map<String, AppInfo> appmap = PkgClient.get().getAppInfos();
                    AppInfo info = appmap.get(name);
                    L.i("launch", "~ %s [reopenApp]  check h5 app  info :%s ", TAG, info);
                    // A missing H5 app ends the item rather than queuing another retry.
                    if (info == null || info.state != AppInfo.STATE_INSTALLED) {
                        //app 不存在  直接执行下一条播放
                        Toast.makeText(App.getAppContext(), "当前应用 资源还在加载中 稍后重试", Toast.LENGTH_LONG).show();
                        reportPlayEnd();
                        return;
                    }
                }

                /**
                 * 判断当前是否在前台  如果在前台则不显示
                 */
                String topNm = ActivitesManager.get().getCurrentTopComponetName();
                // If the top activity's name contains this entry's component, the app is already
                // showing. It returns without opening, without retrying and without resetting
                // reopenCount.
                if (!TextUtils.isEmpty(topNm)) {
                    if (topNm.contains(getData().componentName)) {
                        L.i("launch", "~ %s [reopenApp]   app is all ready open", TAG);
                        return;
                    }
                }
                L.i("launch", "~ %s [reopenApp] open apk ", TAG);
                List<GridData.IntentItem> mergeList = new ArrayList<>();
                if (data.intentParams != null) {
                    mergeList.addAll(data.intentParams);
                }
                // A failed open replaces any queued retry with a new one 10 s later. A successful
                // open resets reopenCount and drops any queued retry.
                if (!LaunchUtil.openForFontDoorActivity(App.getAppContext(), pkgName, data.componentName, mergeList)) {
                    if (mReopenTask != null) {
                        mReopenTask.cancel();
                        mReopenTask = null;
                    }
                    mReopenTask = Earl.bind(reopenApp, this);
                    App.getMainLoop().postTaskDelayed(mReopenTask, 10 * 1000);
                } else {
                    reopenCount = 0;
                    if (mReopenTask != null) {
                        mReopenTask.cancel();
                        mReopenTask = null;
                    }
                }
            }
        }
    }

    /**
     * 延迟执行打开下一个
     */
    private void delayDoNexApp() {
        // The task has run, so its handle is cleared. If a window of this app was recorded during
        // the 3 s wait, the item keeps playing; otherwise the timer is released and the item ends.
        mDelayTask = null;
        if (!mActivityList.isEmpty()) {
            L.d("launch", "%s[%s]~ grid item app no close finish, no handler", TAG, getData().packageName);
            return;
        }
        L.d("launch", "%s[%s]~ open next", TAG, getData().packageName);
        mTimerTool.releaseTimer();
        reportPlayEnd();
    }

    /**
     * Idempotent: repeated foreign windows pause the timer only once.
     */
    private void invokeTaskPause() {
        if (mPaused) {
            return;
        }
        mPaused = true;
        mTimerTool.pauseTimer();
    }

    /**
     * True while another app's window holds the front. While it is set, pause events are ignored,
     * so mActivityList is not trimmed.
     */
    private boolean mPaused;

    private void invokeTaskResume() {
        if (!mPaused) {
            return;
        }
        mPaused = false;
        L.d("launch", "%s~ resume play   package=[%s]", TAG, getData().packageName);
        // Coming back to the launcher's own LaunchActivity hides the prepare container and sets
        // the keep-launch flag again, as doOpenAPP does for that entry.
        if ("com.dorsazo.launch".equals(getData().packageName) && "com.dorsazo.launch.app.LaunchActivity".equals(getData().componentName)) {
            View listShow = LaunchManager.get().getPrepareViewContainer();
            if (listShow != null) {
                listShow.setVisibility(View.INVISIBLE);
            }
            KeepLaunchNormal.get().setFlagNeedToLaunch();
        }
        mTimerTool.resumeTimer();
    }

    private PkgListener mPkgListener = new PkgListener() {
        @Override
        public void onPkgChanged(int changeAction, AppInfo app, List<AppInfo> list) {
            L.i("launch", "~ %s [onPkgChanged] Pkg change app= %s  list=%s", TAG, app, list);
            // On a full-list change, only an H5 entry reacts. The first non-installed app whose
            // pkg contains the H5 name ends the item; installed apps are skipped.
            if (PkgClient.TYPE_FULL_LIST_CHANGE == changeAction) {
                if (list == null || list.isEmpty()) {
                    L.i("launch", "[onPkgChanged] Pkg change list null", TAG);
                } else {
                    for (AppInfo info : list) {
                        if (info.state == AppInfo.STATE_INSTALLED) {
                            continue;
                        }
                        //判断是否是H5
                        if ("com.dorsazo.sdk".equals(data.packageName)) {
                            String name = LaunchUtil.splitH5AppName(data.intentParams);
                            L.i("launch", "~ %s [onPkgChanged] SDK source no ok  dataName=%s serverAppName=%s", TAG, name, info.pkg);
                            if (info.pkg.contains(name)) {
                                //app 不存在  直接执行下一个
                                reportPlayEnd();
                                break;
                            }
                        }
                    }
                }
            } else {
                // On a single-app change, this package becoming installed opens it again. For an
                // H5 entry, a non-installed app whose pkg contains the H5 name reports error 2
                // instead.
                if (app.pkg.equals(data.packageName) && app.state == AppInfo.STATE_INSTALLED) {
                    L.i("launch", "~ %s [onPkgChanged] Pkg current app installed  do reopen");
                    doOpenAPP();
                }
                if (app.state != AppInfo.STATE_INSTALLED) {
                    //判断是否是H5
                    if ("com.dorsazo.sdk".equals(data.packageName)) {
                        String name = LaunchUtil.splitH5AppName(data.intentParams);
                        L.i("launch", "~ %s [onPkgChanged] SDK source no ok  dataName=%s serverAppName=%s", TAG, name, app.pkg);
                        if (app.pkg.contains(name)) {
                            //app 不存在  直接执行下一个
                            reportError(new ItemError(2, "app state disable or uninstall"));
                        }
                    }
                }
            }
        }

        @Override
        public void onUpdateChanged(int changeAction, UpgradeInfo upgrade, List<UpgradeInfo> list) {
            L.i("launch", "~ %s [onUpdateChanged] Pkg change app name= %s  list=%s", TAG, upgrade, list);
            // Only app and H5 upgrades of this exact package count, and only a succeeded install
            // reopens the app.
            if (upgrade.type == AppInfo.TYPE_APP || upgrade.type == AppInfo.TYPE_H5) {
                if (getData().packageName.equals(upgrade.pkg)) {
                    if (upgrade.state == UpgradeInfo.STATE_INSTALL_SUCCEED) {
                        L.i("launch", "~ %s [onUpdateChanged] Pkg change app reload app open", TAG);
                        doOpenAPP();
                    }
                }
            }
        }

        @Override
        public void onWhiteListChanged(WhiteList whiteList) {

        }
    };

    /**
     * Class names of this package's activities that were added or resumed, minus those paused.
     * Duplicates are removed after each add. When the list is empty, another package's resume can
     * end the item.
     */
    private List<String> mActivityList = new ArrayList<>();
    private Task mDelayTask;//延迟打开下一个 等待界面关闭

    private ActivitesManager.ActivitesImpl mActivitesListener = new ActivitesManager.ActivitesImpl() {
        @Override
        public void onActivityStateFromAddWindow(String activityPackageName, String activityClassName, int uid) {
            L.d("launch", "%s[%s]~ START activity [%s/%s] from uid[%d]",
                    TAG, getData().packageName,
                    activityPackageName, activityClassName, uid);
            if (activityPackageName.equals(getData().packageName)) {
                mActivityList.add(activityClassName);
                mActivityList = LaunchUtil.removeDuplicate(mActivityList);
                L.d("launch", "%s[%s]~ START activity[%s] stack size: %d",
                        TAG, getData().packageName,
                        activityClassName, mActivityList.size());
                if (mDelayTask != null) {
                    L.d("launch", "%s[%s]~ Cancel delay open next by start [%s/%s] from uid[%d]",
                            TAG, getData().packageName,
                            activityPackageName, activityClassName, uid);
                    mDelayTask.cancel();
                    mDelayTask = null;
                }
            } else if (Process.myUid() != uid
                    && !activityPackageName.equals(getData().packageName)
                    && !"com.dorsazo.launch".equals(activityPackageName)) {
                L.d("launch", "%s[%s]~ No need handler for grid item",
                        TAG, getData().packageName);
                invokeTaskPause();
            }
        }

        @Override
        public void onActivityStateChange(String activityPackageName, String activityClassName, int actionState) {
            L.d("launch", "%s[%s]~ activity state change[%s]: %s/%s",
                    TAG, getData().packageName,
                    ActivitesManager.actionStateToString(actionState),
                    activityPackageName, activityClassName);
            switch (actionState) {
                case ActivitesManager.ACTION_RESUME:
                case ActivitesManager.ACTION_RESUME_ON:
                    L.d("launch", "%s [%s]~ resume activity[%s]   state=%s", TAG, getData().packageName, activityClassName, ActivitesManager.actionStateToString(actionState));
                    // When the package name is empty, the event is matched by the class name
                    // containing this package instead.
                    if ((TextUtils.isEmpty(activityPackageName) && activityClassName.contains(getData().packageName))
                            || (!TextUtils.isEmpty(activityPackageName) && activityPackageName.equals(getData().packageName))) {
                        //判断是否当前App  如果是当前APP 通知
                        mActivityList.add(activityClassName);
                        mActivityList = LaunchUtil.removeDuplicate(mActivityList);
                        invokeTaskResume();
                    } else {
                        L.d("launch", "%s resume no current app", TAG);
                        // While the keep-launch flag is set, another package's resume neither ends
                        // the item nor schedules the move.
                        if (KeepLaunchNormal.get().getFlagNeedToLaunch()) {
                            L.d("launch", "%s need keep launch", TAG);
                            break;
                        }
                        //判断是否执行结束 如果结束 执行下一条播放
                        L.d("launch", "%s~ stack list= %s", TAG, mActivityList.toString());
                        // The move is scheduled only when no activity of this app is recorded. An
                        // already pending move is not rescheduled, so the 3 s count from the first
                        // such resume stands.
                        if (mActivityList.isEmpty()) {
                            L.d("launch", "%s resume need do next", TAG);
                            // Moves on 3 s later, unless a new window of this app cancels it.
                            if (mDelayTask == null) {
                                mDelayTask = Earl.bind(delayDoNexApp, GridItem.this);
                                App.getMainLoop().postTaskDelayed(mDelayTask, 3 * 1000);
                            }
                        }
                    }
                    break;
                case ActivitesManager.ACTION_PAUSE:
                case ActivitesManager.ACTION_PAUSE_ON:
                    if (mPaused) {
                        L.d("launch", "%s[%s]~ already paused", TAG, getData().packageName);
                        return;
                    }
                    if ((TextUtils.isEmpty(activityPackageName) && activityClassName.contains(getData().packageName))
                            || (!TextUtils.isEmpty(activityPackageName) && activityPackageName.equals(getData().packageName))) {
                        L.d("launch", "%s[%s]~ paused activity[%s] stack list= %s",
                                TAG, getData().packageName,
                                activityClassName, mActivityList.toString());
                        // Removes one occurrence of the class name. The list holds no duplicates,
                        // so the activity is fully dropped.
                        mActivityList.remove(activityClassName);
                    }
                    break;
                case ActivitesManager.ACTION_DIED:
                case ActivitesManager.ACTION_KILL:
                    // Only this package's death queues a reopen, 5 s later, and at most one is
                    // queued at a time. reopenCount carries on from earlier attempts.
                    if (activityPackageName.equals(getData().packageName)) {
                        //进程挂了  启动重启
                        L.e("launch", "%s[%s]~ app die or kill error", TAG, getData().packageName);
                        if (mReopenTask != null) {
                            L.d("launch", "%s~ already  retry open", TAG);
                            return;
                        }
                        mReopenTask = Earl.bind(reopenApp, GridItem.this);
                        App.getMainLoop().postTaskDelayed(mReopenTask, 5 * 1000);
                    }
                    break;
            }
        }
    };


    private void startLocalInsertPlayForCache(IpcSectionState playSection) {
        PlayerIpcClient playerIpcClient = LaunchManager.get().getPlayIpcClient();
        // Without a player client, nothing plays and no callback arrives. The item then ends only
        // through the timer or another event.
        if (playerIpcClient == null) return;
        playerIpcClient.startPlayAsync(playSection, PlayerIpcClient.TYPE_SHOW_PAD_REPEAT_PLAY, Earl.bind(obtainPlayState, this));
    }

    private void obtainPlayState(Boolean subject, IpcException ex) {
        // An exception or an explicit false gives error 4; a null result with no exception is
        // taken as success. Example: subject false and ex null means error 4 with no re-cache.
        if (ex != null || (subject != null && !subject)) {
            L.d("launch", "temple play, desc:%s    ex ", ex == null ? null : ex.description);
            // A "Can't find" error re-caches section content for the current launch data's clients
            // before the error is reported.
            if (ex != null && ex.description.contains("Can't find")) {
                LaunchData mLaunchData = LaunchHelper.get().getLaunchData();
                if (mLaunchData != null) {
                    LaunchManager.get().doCacheSectionContent(mLaunchData.clients);
                }
            }
            reportError(new ItemError(4, "this template play error "));
        }
    }


}
