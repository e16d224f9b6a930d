/*
 * Drives one interactive launch item: it opens a target app or sends a template playback command,
 * then follows activity and window events to decide when the interaction is over. onStart starts
 * the timeout timer, registers the activity listener and calls doOpenApp, which checks the target
 * and then either starts an activity (at once or after a delay) or calls the player client. The
 * listener keeps mActivityList of the target's visible activities and pauses or resumes the timer
 * through mPaused. The item ends through reportPlayEnd when the timer fires or a 3 s task runs,
 * and reports an error if the target dies. onRelease undoes the timer, the listener and any
 * pending tasks.
 */
package com.dorsazo.launch.core;

import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Method3_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.closure.Params3;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.L;
import ashy.earl.ipc.IpcException;
import ashy.earl.magicshell.clientapi.SettingsModule;

import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.base.util.Util;
import com.dorsazo.data.AppInfo;
import com.dorsazo.launch.app.ActivitesManager;
import com.dorsazo.launch.app.KeepLaunchNormal;
import com.dorsazo.launch.app.LaunchActivity;
import com.dorsazo.launch.app.LaunchManager;
import com.dorsazo.launch.data.InteractiveData;
import com.dorsazo.launch.util.LaunchUtil;
import com.dorsazo.launch.util.TimerTool;
import com.dorsazo.pkg.PkgClient;
import com.dorsazo.player.app.PlayerIpcClient;
import com.dorsazo.player.client.PlayCachedItemListener;
import com.dorsazo.player.client.PlayerClient;
import com.dorsazo.player.client.data.AnimationInfo;
import com.dorsazo.player.client.data.PlayInfo;
import com.dorsazo.player.data.IpcSectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InteractiveItem extends LaunchItem<InteractiveData> {
    private static final String TAG = "InteractiveItem";
    private static final String LOG_TAG = "launch";
    /**
     * Closure posted to the main loop through Earl.bind, so the delayed end can be scheduled as a
     * Task and cancelled before it runs.
     */
    private static final Method0_0<InteractiveItem, Void> delayReportPlayEnd = new Method0_0<InteractiveItem, Void>(InteractiveItem.class, "delayReportPlayEnd") {
        public Void run(InteractiveItem obj, Params0 p) {
            obj.delayReportPlayEnd();
            return null;
        }
    };

    private ActivitesManager mActivitesManager = null;
    private PlayerClient mPlayClient;
    private PlayCachedItemListener mPlayResultListener;
    /**
     * True while the timer is paused because another app's window or the settings window was
     * added; only a resume event from the target app clears it.
     */
    private boolean mPaused;
    private TimerTool mTimerTool;
    /**
     * Pending delayed end; null means nothing is scheduled, which lets the listener avoid posting
     * twice and lets a new target window cancel it.
     */
    private Task mDelayTask;
    /**
     * Pending delayed launch from doOpenApp, kept so onRelease can cancel it.
     */
    private Task mDelayOpenTask;

    public InteractiveItem(InteractiveData data, PlayerClient playerClient, PlayCachedItemListener playResultListener) {
        super(TAG, data);
        // A timeout of zero or less falls back to 60, so data with mTimeout 0 builds
        // TimerTool(60).
        long outTime = data.mTimeout;
        if(outTime <= 0){
            outTime = 60;
        }
        this.mTimerTool = new TimerTool(outTime);

        this.mActivitesManager = ActivitesManager.get();
        this.mPlayClient = playerClient;
        this.mPlayResultListener = playResultListener ;
    }

    @Override
    protected void onStart() {
        // The timer starts before the listener is added and the app is opened, so the timeout
        // counts from the start of the item.
        mTimerTool.startTimer(mTimeOutListener);
        ActivitesManager.get().addActivitesListener(this.mActivitesListener);

        SettingsModule sm = SettingsModule.get();

        sm.get(3, "device_provisioned");
        Log.d("lll", "[InteractiveItem] [onStart] jdoe");
        doOpenApp();
    }

    @Override
    protected void onResume() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onRelease() {
        // Pending tasks are cancelled and nulled so no delayed launch or delayed end reaches this
        // item after it is released.
        mTimerTool.releaseTimer();
        ActivitesManager.get().removeActivityListener(this.mActivitesListener);
        if (mDelayOpenTask != null) {
            mDelayOpenTask.cancel();
            mDelayOpenTask = null;
        }
        if (mDelayTask != null) {
            mDelayTask.cancel();
            mDelayTask = null;
        }
    }

    private void delayReportPlayEnd() {
        // The handle is cleared first so mDelayTask stays null once the task has run, matching the
        // 'nothing pending' meaning the listener checks.
        this.mDelayTask = null;
        L.d(LOG_TAG, "%s[%s]~  report player end", TAG, this.getData().mPackageName);
        this.mTimerTool.releaseTimer();
        this.reportPlayEnd();
    }

    private TimerTool.TimerOutImpl mTimeOutListener = new TimerTool.TimerOutImpl() {
        @Override
        public void onTimerOut() {
            L.d(TAG, "interaction time out");
            // On timeout the item ends normally through reportPlayEnd rather than an error, and
            // the timer is then released.
            InteractiveItem.this.reportPlayEnd();
            InteractiveItem.this.mTimerTool.releaseTimer();
        }
    };

    /**
     * Activity names of the target app that were resumed or had a window added and have not paused
     * since; it is rebuilt through LaunchUtil.removeDuplicate after each add, and an empty list is
     * what allows the delayed end.
     */
    private List<String> mActivityList = new ArrayList<>();
    private ActivitesManager.ActivitesImpl mActivitesListener = new ActivitesManager.ActivitesImpl() {
        @Override
        public void onActivityStateChange(String packageName, String activity, int state) {
            L.d(LOG_TAG, "%s[%s]~ activity state change[%s]: %s/%s", TAG, getData().mPackageName, ActivitesManager.actionStateToString(state), packageName, activity);
            switch (state) {
                case ActivitesManager.ACTION_DIED:
                case ActivitesManager.ACTION_KILL:
                    // 不是本应用，不作不处理
                    if (packageName.equals(getData().mPackageName) == false)
                        break;
                    // Only the target package's death or kill fails the item; the timer is
                    // released so a timeout cannot also end it.
                    L.e(LOG_TAG, "%s[%s]~ error", TAG, getData().mPackageName);
                    mTimerTool.releaseTimer();
                    reportError(new ItemError(6, "app[" + packageName + "] died"));
                    break;
                case ActivitesManager.ACTION_PAUSE:
                case ActivitesManager.ACTION_PAUSE_ON:
                    // While paused by a foreign window, pause events do not change the activity
                    // list.
                    if (mPaused) {
                        L.d(LOG_TAG, "%s[%s]~ already paused", TAG, getData().mPackageName);
                        break;
                    }
                    // With an empty packageName the match falls back to the activity string
                    // containing the target package, e.g. "" with "com.x.app/.Main" matches target
                    // "com.x.app"; otherwise the package name must be equal.
                    if (TextUtils.isEmpty(packageName)) {
                        if (activity.contains(getData().mPackageName) == false)
                            break;
                    } else {
                        if (packageName.equals(getData().mPackageName) == false)
                            break;
                    }
                    L.d(LOG_TAG, "%s[%s]~ paused activity[%s] stack list= %s", TAG, getData().mPackageName, activity, mActivityList.toString());
                    // Removing the paused activity may empty the list, which lets a later resume
                    // of another app schedule the end.
                    mActivityList.remove(activity);
                    break;
                case ActivitesManager.ACTION_RESUME:
                case ActivitesManager.ACTION_RESUME_ON:
                    L.d(LOG_TAG, "%s [%s]~ resume activity[%s]   state=%s", TAG, getData().mPackageName, activity, ActivitesManager.actionStateToString(state));
                    // Uses the same match rule as the pause case; a matching resume records the
                    // activity and resumes the timer if a foreign window had paused it.
                    if ((TextUtils.isEmpty(packageName) && activity.contains(getData().mPackageName))
                            || (!TextUtils.isEmpty(packageName) && packageName.equals(getData().mPackageName))) {
                        mActivityList.add(activity);
                        mActivityList = LaunchUtil.removeDuplicate(mActivityList);
                        invokeTaskResume();
                    } else {
                        L.d(LOG_TAG, "%s resume no current app", TAG);

                        // The flag is set by doOpenApp and invokeTaskResume when the launcher's
                        // own LaunchActivity is the target, so its resume returns here and does
                        // not schedule an end.
                        if (KeepLaunchNormal.get().getFlagNeedToLaunch()) {
                            L.d(LOG_TAG, "%s need keep launch", TAG);
                            return;
                        }

                        L.d(LOG_TAG, "%s~ stack list= %s", TAG, mActivityList.toString());

                        // The end is scheduled only once no target activity is left, e.g. after
                        // the target paused its only activity and another app came to the front.
                        if (mActivityList.isEmpty()) {
                            L.d(LOG_TAG, "%s resume need do next", TAG);
                            // Ends 3 s later, unless a new window of the target app cancels it.
                            if (mDelayTask == null) {
                                // The null check keeps repeated resume events from posting more
                                // than one delayed end.
                                mDelayTask = Earl.bind(delayReportPlayEnd, InteractiveItem.this);
                                App.getMainLoop().postTaskDelayed(mDelayTask, 3 * 1000);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onActivityStateFromAddWindow(String packageName, String activity, int uid) {
            L.d(LOG_TAG, "%s[%s]~ START activity [%s/%s] from uid[%d]", TAG, getData().mPackageName, packageName, activity, uid);
            // A window added by the target package records its activity and cancels any pending
            // end, so a target that briefly leaves the front and comes back keeps the interaction
            // alive.
            if (packageName.equals(getData().mPackageName)) {
                mActivityList.add(activity);
                mActivityList = LaunchUtil.removeDuplicate(mActivityList);
                L.d(LOG_TAG, "%s[%s]~ START activity[%s] stack size: %d", TAG, getData().mPackageName, activity, mActivityList.size());
                if (mDelayTask != null) {
                    L.d(LOG_TAG, "%s[%s]~ Cancel delay open next by start [%s/%s] from uid[%d]",
                            TAG, getData().mPackageName, packageName, activity, uid);
                    mDelayTask.cancel();
                    mDelayTask = null;
                }
            } else if (uid != Process.myUid() && packageName.equals(getData().mPackageName) == false) {
                //由其他应用添加的窗口, 暂停计时
                invokeTaskPause();
            } else if (uid == Process.myUid() && "com.dorsazo.settings".equals(packageName)) {//进入系统设置
                // A settings window added under this process's uid pauses the timer in the same
                // way as a window from another app.
                L.d(LOG_TAG, "%s[%s]~ No need handler for  launch open settings", TAG, getData().mPackageName);
                invokeTaskPause();
            }
        }
    };

    private void invokeTaskPause() {
        // Returns early when already paused, so repeated foreign windows never pause the timer
        // twice.
        if (mPaused)
            return;
        mPaused = true;
        L.d(LOG_TAG, "%s[%s]~ Pause play", TAG, getData().mPackageName);
        mTimerTool.pauseTimer();
    }

    private void invokeTaskResume() {
        // Returns early when not paused, so ordinary target resumes do not touch the timer.
        if (!mPaused)
            return;
        mPaused = false;
        L.i(LOG_TAG, "%s~ resume play  packageName= [%s] appAttr =[%s]", TAG, this.getData().mPackageName,this.getData().mAppAttr);
        // When the target is the launcher's LaunchActivity, the prepare container is hidden and
        // the keep-launch flag is set before the timer resumes.
        if ("com.dorsazo.launch".equals(getData().mPackageName)) {
            if(getData().mAppAttr != null && "com.dorsazo.launch.app.LaunchActivity".equals(getData().mAppAttr.mComponentName)){
                View container = LaunchManager.get().getPrepareViewContainer();
                if(container != null){
                    container.setVisibility(View.INVISIBLE);
                }
                KeepLaunchNormal.get().setFlagNeedToLaunch();
            }
        }
        mTimerTool.resumeTimer();
    }

    private void doOpenApp() {

        // The prepare container is shown before any check, so it is also visible when an error is
        // reported below.
        View container = LaunchManager.get().getPrepareViewContainer();
        if(container != null) {
            if(container.getVisibility() != View.VISIBLE){
                container.setVisibility(View.VISIBLE);
            }
        }

        String action = getData().mOutAction;
        // Applies the same 60 default to the data itself; the timer was already built with that
        // value in the constructor.
        if(getData().mTimeout <= 0){
            getData().mTimeout = 60;
        }
        String packageName = getData().mPackageName;
        InteractiveData.AppAttr appAttr = getData().mAppAttr;
        InteractiveData.TemplateAttr templateAttr = getData().mTemplateAttr;

        // Checks run in this order and each returns after reportError: app disabled or
        // uninstalled, then the orientation check for one package, then the h5 package check.
        if(Util.isAppDisabled(packageName)){
            reportError(new ItemError(2,
                    " app state disable or uninstall"));
            return;
        }

        ScreenInfo screenInfo = ScreenDataHelper.get().getScreenInfo();
        // With no ScreenInfo the orientation check is skipped and the app is opened.
        if ("com.dorsazo.dressingmirror".equals(packageName) && (screenInfo != null)) {
            if (screenInfo.screenOrientation == 1
                || screenInfo.screenOrientation == 3) {
                reportError(new ItemError(3,
                        "this app direct error"));
                return ;
            }
        }

        if ("com.dorsazo.sdk".equals(packageName)) {
            String h5DomainName = null;
            if ((getData().mAppAttr !=null) && (getData().mAppAttr.mParamsLst !=null)) {
                // Only the first "root_path" entry is used, and its last path segment is the h5
                // name: "a/b/game" gives "game", and "a/b/" gives "b" because split drops trailing
                // empty strings.
                for (GridData.IntentItem itemInfo : getData().mAppAttr.mParamsLst) {
                    if ("root_path".equals(itemInfo.intentKey)) {
                        String str = itemInfo.intentValue;
                        String[] array = str.split("/");
                        if (array!=null && array.length >0) {
                            h5DomainName = array[array.length -1];
                        }
                        break;
                    }
                }
            }
            L.i(LOG_TAG, "~ %s [doOpenAPP]  check h5 app state name :%s ", TAG , h5DomainName);
            // An empty or missing root_path skips the install check and the launch goes ahead.
            if (!TextUtils.isEmpty(h5DomainName)) {
                PkgClient pkgClient = PkgClient.get();
                Map<String, AppInfo> appInfos = pkgClient.getAppInfos();
                AppInfo appInfo  = appInfos.get(h5DomainName);
                L.i(LOG_TAG, "~ %s [doOpenAPP]  check h5 app  info :%s ", TAG , appInfo);
                if (appInfo==null || appInfo.state != AppInfo.STATE_INSTALLED) {// 如果没有h5的压缩包加载 则响应错误
                    reportError(new ItemError(1, "this h5 app  source no ok"));
                    return ;
                }

            }
        }


        // "action_app" starts an activity and "action_template" drives the player; any other
        // action opens nothing, leaving only the timer and listener to end the item.
        if ("action_app".equals(action)) {
            L.i(LOG_TAG, "~ %s  do  ACTION_OUT_APP  ", TAG);

            if ("com.dorsazo.launch".equals(packageName)) {
                // This branch reads mAppAttr.mComponentName without a null check, so it relies on
                // mAppAttr being set.
                if ("action_input_extura".equals(getData().mInputAction)) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(App.getAppContext(), getData().mAppAttr.mComponentName);
                    App.getAppContext().startActivity(intent);
                }else {
                    // The flag is set before LaunchActivity is started so that the launcher's own
                    // resume does not count as leaving the target app.
                    KeepLaunchNormal.get().setFlagNeedToLaunch();
                    Intent intent = new Intent(App.getAppContext(), LaunchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(intent);
                }
            } else {
                // With no appAttr nothing is launched, and the item ends only by timeout or
                // listener events.
                if (appAttr != null) {
                    if(appAttr.mDelayTime > 0) {
                        mDelayOpenTask = Earl.bind(delayOpen, this, packageName, appAttr.mComponentName, appAttr.mParamsLst);
                        // mDelayTime is in seconds and is turned into milliseconds for the main
                        // loop, e.g. 5 gives a 5000 ms delay.
                        App.getMainLoop().postTaskDelayed(mDelayOpenTask, appAttr.mDelayTime * 1000);
                    }else {
                        LaunchUtil.openForFontDoorActivity(App.getAppContext(), packageName, appAttr.mComponentName, appAttr.mParamsLst);
                    }
                }
            }
        } else if ("action_template".equals(action)){
            if (templateAttr != null) {
                int playMode = templateAttr.mPlayMode;
                long sectionID = templateAttr.mSectionID;
                String sectionType = templateAttr.mSectionType;
                L.i(LOG_TAG, "~ %s   play template  id=%d", TAG, sectionID);
                // A local section comes first, then a section id with a type, then the play modes,
                // which only act when the player's PlayActivity is the top component.
                if (templateAttr.mSection != null) {
                    L.i(LOG_TAG, "~ %s do  local section   ", TAG);

                    // Only the id and type are copied into the IPC state that
                    // startLocalInsertPlayForCache sends to the player process.
                    IpcSectionState sectionState = new IpcSectionState();
                    sectionState.sectionId = templateAttr.mSection.sectionId;
                    sectionState.sectionType = templateAttr.mSection.sectionType;

                    startLocalInsertPlayForCache(sectionState);

                }else if (sectionID > 0 && !TextUtils.isEmpty(sectionType)) {
                    L.i(LOG_TAG, "~ %s   do template section  ", TAG);

                    // The section is played directly by id and type, and the result goes to the
                    // listener given to the constructor.
                    PlayInfo.ItemInfo iteminfo = new PlayInfo.ItemInfo(sectionType, sectionID);
                    AnimationInfo animationInfo = new AnimationInfo(4,0);
                    PlayInfo.PlayControl control = new PlayInfo.PlayControl(0, 0, 0);
                    mPlayClient.playSection(iteminfo, animationInfo, control,
                            mPlayResultListener);
                }else if (playMode == 223 &&
                        mActivitesManager.getCurrentTopComponetName() != null &&
                        "com.dorsazo.player.PlayActivity".equals(mActivitesManager.getCurrentTopComponetName())) {//播放模式：下一条
                    // Next and previous both go through the same player client and result listener
                    // as the section play.
                    L.i(LOG_TAG, "~ %s   do template next  ", TAG);
                    AnimationInfo animationInfo = new AnimationInfo(1, 0);
                    mPlayClient.playNext(animationInfo, mPlayResultListener);

                }else if (playMode == 222 &&
                        mActivitesManager.getCurrentTopComponetName() != null &&
                        "com.dorsazo.player.PlayActivity".equals(mActivitesManager.getCurrentTopComponetName())) {//播放模式：上一条
                    L.i(LOG_TAG, "~ %s   do template previous  ", TAG);
                    AnimationInfo animationInfo = new AnimationInfo(1, 0);
                    mPlayClient.playPre(animationInfo, mPlayResultListener);
                }else if (playMode == 224 &&
                        mActivitesManager.getCurrentTopComponetName() != null &&
                        "com.dorsazo.player.PlayActivity".equals(mActivitesManager.getCurrentTopComponetName())) {//恢复到播放应用
                    L.i(LOG_TAG, "~ %s   do template restore ", TAG);
                    AnimationInfo animationInfo = new AnimationInfo(5, 0);
                    // Restore passes no listener, so no result comes back for this command.
                    mPlayClient.resumePlay(animationInfo, null);
                }
            }
        }
    }

    /**
     * Restarts the timeout through resetTimer, giving the interaction a fresh period; does nothing
     * if the timer is absent.
     */
    protected void doDelayTimer() {
        if(mTimerTool != null) {
            mTimerTool.resetTimer();
        }
    }
    private void startLocalInsertPlayForCache(IpcSectionState section) {
        // Without a player IPC client the local section is silently not played, and no error is
        // reported.
        PlayerIpcClient playerClient = LaunchManager.get().getPlayIpcClient();
        if (null == playerClient) {
            return;
        }

        // The result comes back on obtainPlayState through the bound closure.
        playerClient.startPlayAsync(section, 3, Earl.bind(obtainPlayState, this));
    }

    private static final Method2_0<InteractiveItem, Void, Boolean, IpcException> obtainPlayState = new Method2_0<InteractiveItem, Void, Boolean, IpcException>(
            InteractiveItem.class, "obtainPlayState") {
        public Void run(InteractiveItem obj, Params2<Boolean, IpcException> p) {
            obj.obtainPlayState(p.p1, p.p2);
            return null;
        }
    };

    private void obtainPlayState(Boolean isOk, IpcException ex) {
        // Only a non-null exception turns into an item error; isOk is only logged.
        if (ex != null) {
            L.d(LOG_TAG, "temple play, isOk:%s, ex:%s,desc:%s    ex ",isOk, ex,ex.description);
            reportError(new ItemError(4,
                    "this template play error "));
        }

    }

    /**
     * Closure for the delayed launch; package, component and params are fixed when doOpenApp
     * schedules it.
     */
    private static final Method3_0<InteractiveItem, Void, String, String, List<GridData.IntentItem>> delayOpen = new Method3_0<InteractiveItem, Void, String, String, List<GridData.IntentItem>>(
            InteractiveItem.class, "delayOpen") {
        public Void run(InteractiveItem obj, Params3<String, String, List<GridData.IntentItem>> p) {
            obj.delayOpen(p.p1, p.p2, p.p3);
            return null;
        }
    };

    private void delayOpen(String packageName, String componentName, List<GridData.IntentItem> param) {
        // Runs the same launch call as the immediate path, only after the appAttr delay.
        LaunchUtil.openForFontDoorActivity(App.getAppContext(), packageName, componentName, param);
    }
}
