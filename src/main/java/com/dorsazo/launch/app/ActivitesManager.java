/*
 * Tracks activity lifecycle events across the device and passes them to registered ActivitesImpl
 * listeners as a package name and a class name with an ACTION_* code. On the one device model
 * named by MODEL_SYSTEM, events arrive as broadcasts and are parsed in parseBroadcastLogFetched.
 * On every other model a separate message loop starts a shell running logcat over the events and
 * system buffers, and each output line goes through parseLogFetched, which posts the dispatch to
 * the app main loop. Both paths update mCurrentComponetName on resume and focus events, and
 * getCurrentTopComponetName returns it. The single instance from get() matters because the
 * constructor is what registers the receiver or starts the log reader.
 */
package com.dorsazo.launch.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Slog;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Method3_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.closure.Params3;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.util.IoUtil;
import ashy.earl.common.util.L;
import ashy.earl.common.util.ModifyList;
import ashy.earl.magicshell.clientapi.MagicShellClient;
import ashy.earl.magicshell.clientapi.RuntimeModule;

import com.dorsazo.base.util.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 监听 Activity 的 resume、pause、focused、destroy 以及进程被 kill 或死亡等事件。
 * 指定机型通过广播获取，其余机型通过解析 Logcat events 获取。
 */

public class ActivitesManager {

    /**
     * Used only by getAppUid to look up application info for a running process.
     */
    private PackageManager mPm = App.getAppContext().getPackageManager();
    /**
     * Gate for parseLogFetched: false until the marker line for the current logcat session has
     * been seen, and reset to false before each session starts.
     */
    private boolean isNeedLaunchIn = false;
    /**
     * Registered only on the MODEL_SYSTEM device; null otherwise.
     */
    private BroadcastReceiver mLogTogger;
    /**
     * Class name of the most recently resumed or focused activity seen by either path, or the
     * launcher's class after setLaunchActivityResume; null until the first such event.
     */
    private String mCurrentComponetName;

    private static final String SPLIT = ",";
    private static final String TAG = "ActivitesManager";
    private static final File EXC_DIR = new File("/system/bin");
    private static volatile ActivitesManager sSelf;
    /**
     * Random marker written to the log at the start of each logcat session. parseLogFetched
     * ignores every line until one contains it, so lines that logcat prints from before the
     * session are not dispatched.
     */
    private static String LOGCAT_START;
    /**
     * Listeners notified by every dispatch path; add and remove ignore null.
     */
    private ModifyList<ActivitesImpl> mListener = new ModifyList<ActivitesImpl>();
    private static final String SH_PATH = "/system/bin/sh";
    private static final String PRO_DIED = "am_proc_died";
    private static final String LOGCAT_EVENTS_CMD = "logcat -b events -b system -v threadtime";

    private static final int TIME_ANR_GAP = 500;
    private static final String ACTIVITY_ACTION = "com.dorsazo.activity.life.cycle";
    private static final String MODEL_SYSTEM = "dorsazo-ms358-01";
    private static String sysModel = Build.MODEL;

    // Log life cycle
    private static final String AM_RESUME = "am_resume_activity";
    private static final String AM_PAUSE = "am_pause_activity";
    private static final String AM_DESTROY = "am_destroy_activity";
    private static final String AM_KILL = "am_kill";
    private static final String AM_ON_PAUSED = "am_on_paused_called";
    private static final String AM_ON_RESUME = "am_on_resume_called";
    private static final String AM_FOCUSED = "am_focused_activity";

    /**
     * Codes passed as the action argument of onActivityStateChange; actionStateToString maps each
     * one to a readable name for logging.
     */
    public static final int ACTION_DIED = 0x00010002;
    public static final int ACTION_RESUME = 0x00010001;
    public static final int ACTION_DESTROY = 0x00010003;
    public static final int ACTION_KILL = 0x00010007;
    public static final int ACTION_PAUSE = 0x00010004;
    public static final int ACTION_FOCUSED = 0x00010005;
    public static final int ACTION_ADD = 0x00010006;
    public static final int ACTION_PAUSE_ON = 0x00010008;
    public static final int ACTION_RESUME_ON = 0x00010009;

    /**
     * Double-checked locking on the volatile sSelf builds only one instance, and so starts only
     * one receiver or log reader, even when get() is first called from several threads.
     */
    public static ActivitesManager get() {
        if (sSelf != null) return sSelf;
        synchronized (ActivitesManager.class) {
            if (sSelf == null) {
                sSelf = new ActivitesManager();
            }
        }
        return sSelf;
    }

    private ActivitesManager() {
        // Broadcast path: each broadcast carries an action extra and a parameter extra for
        // parseBroadcastLogFetched. The receiver is registered without a handler, so onReceive
        // runs on the main thread and listeners are called there directly.
        if (MODEL_SYSTEM.equals(sysModel)) {
            mLogTogger = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getStringExtra("action");
                    String parameter = intent.getStringExtra("parameter");
                    L.i("launch", "~ %s [ActivitesManager]   broadcast action=%s  parameter =%s", TAG, action, parameter);
                    parseBroadcastLogFetched(parameter, action);
                }
            };
            App.getAppContext().registerReceiver(mLogTogger, new IntentFilter(ACTIVITY_ACTION));
        } else {
            // Any other model: getEventsLogTag is posted to a new message loop named logRead
            // instead of running inside the constructor.
            MessageLoop logReadLoop = MessageLoop.prepare("logRead");
            L.i("launch", "~ %s [ActivitesManager]  post patchLog task ", TAG);
            logReadLoop.postTask(Earl.bind(getEventsLogTag, this));
        }
    }

    /**
     * Marks the launcher's own activity as top. It uses the same fully qualified class name that
     * ComponentName.getClassName gives in the parse paths.
     */
    public void setLaunchActivityResume() {
        mCurrentComponetName = "com.dorsazo.launch.app.LaunchActivity";
    }

    /**
     * May be null before any resume, focus or on-resume event and before any call to
     * setLaunchActivityResume.
     */
    public String getCurrentTopComponetName() {
        return mCurrentComponetName;
    }

    /**
     * Closure wrapper that lets getEventsLogTag be posted to a MessageLoop through Earl.bind. The
     * other Method*_0 fields below do the same for their methods and unbox their Integer params
     * with Method.u.
     */
    private static final Method0_0<ActivitesManager, Void> getEventsLogTag = new Method0_0<ActivitesManager, Void>(
            ActivitesManager.class, "getEventsLogTag") {
        @Override
        public Void run(ActivitesManager object, Params0 params) {
            object.getEventsLogTag();
            return null;
        }
    };

    /**
     * Loops without end. Each pass picks a fresh LOGCAT_START marker and hands MagicShellClient a
     * task that logs the marker, opens /system/bin/sh and reads logcat through
     * helperLogcatEventsShell until its output ends. An IOException from the shell calls is
     * printed and ends that task.
     */
    private void getEventsLogTag() {
        while (true) {
            LOGCAT_START = "Launch start ## " + Math.random();
            MagicShellClient.runWhenReady(new Runnable() {

                @Override
                public void run() {
                    try {
                        Slog.e("launch", LOGCAT_START);
                        RuntimeModule.get().helperSimpleShell(
                                "log -p INFO -t launch " + LOGCAT_START);
                        // The marker is logged and the gate closed before logcat starts, so
                        // parseLogFetched drops everything in the new stream up to that marker.
                        isNeedLaunchIn = false;
                        L.i("launch", "~ %s [MagicShellClient]  runWhenReady for Log  Patch ", TAG);
                        Process process = RuntimeModule.get().exec(SH_PATH, null, EXC_DIR);
                        helperLogcatEventsShell(process, LOGCAT_EVENTS_CMD);
                    } catch (IOException pE) {
                        pE.printStackTrace();
                    }
                }
            });
        }
    }

    /*
     * helper function for start and log logcat -b events
     */
    private void helperLogcatEventsShell(Process process, String... command) {
        // Writes each command to the shell's stdin followed by a newline, then feeds stdout to
        // parseLogFetched line by line until the stream ends. This blocks its thread for as long
        // as logcat runs. A null process returns at once.
        DataOutputStream out = null;
        InputStream errersis = null;
        try {
            if (process == null) {
                return;
            }
            out = new DataOutputStream(process.getOutputStream());
            final InputStream inputStream = process.getInputStream();
            // Holds the stdout stream so the finally block can close it.
            errersis = inputStream;
            for (String subCommand : command) {
                out.write(subCommand.getBytes());
                out.writeBytes("\n");
            }

            // The command must be flushed before reading, or it could stay in the buffer while
            // readLine waits with no output coming.
            out.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                parseLogFetched(line);
            }

            Log.e("launch", "helperLogcatEventsShell finish  end");

            // Reached only after stdout ends; waits for the shell to exit before cleanup.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuitly(out);
            IoUtil.closeQuitly(errersis);
            if (process != null) {
                IoUtil.closeQuitly(process.getErrorStream());
                process.destroy();
            }
        }
    }

    /**
     * Handles one lifecycle broadcast. An empty action, an empty parameter or an unknown action is
     * ignored. Unlike the logcat path, listeners are called directly on the receiving thread and
     * nothing is posted to the main loop.
     */
    private void parseBroadcastLogFetched(String parameter, String action) {
        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(parameter)) {
            if ("start_activity".equals(action)) {
                int index = -1;
                final String CMP = "cmp=";
                String componentName = null;
                String uidString = null;
                if (parameter.contains(CMP)) {
                    index = parameter.indexOf(CMP);
                    // Example: parameter "{act=MAIN cmp=com.a/.Main} from uid 10057" gives
                    // "com.a/.Main", the text after cmp= up to the first '}', cut at the first
                    // space. Without a '}' the whole rest is taken.
                    if (parameter.contains("}")) {
                        componentName = parameter.substring(index + CMP.length(),
                                parameter.indexOf('}')).split(" ")[0];
                    } else {
                        componentName = parameter.substring(index + CMP.length());
                    }
                    L.i("launch", "~ %s [parseBroadcastLogFetched]   start_activity cmp=%s ", TAG, componentName);
                }
                // The uid is the last space-separated token from "from" onward, "10057" in the
                // example above. A missing uid or a missing component means nothing is dispatched.
                if (parameter.contains("from")) {
                    String[] items = parameter.substring(parameter.indexOf("from")).split(" ");
                    uidString = items[items.length - 1];
                }
                L.i("launch", "~ %s [parseBroadcastLogFetched]   start_activity uid=%s ", TAG, uidString);
                if (componentName != null && uidString != null) {
                    ComponentName component = ComponentName
                            .unflattenFromString(componentName);
                    if (component != null)
                        for (ActivitesImpl impl : mListener) {
                            impl.onActivityStateFromAddWindow(
                                    component.getPackageName(),
                                    component.getClassName(),
                                    Util.String2Int(uidString.trim(), 0));
                        }
                }
            } else if ("pause_activity".equals(action)) {
                if (parameter.contains("/")) {
                    ComponentName component = ComponentName
                            .unflattenFromString(parameter);
                    if (component != null) {
                        L.i("launch", "~ %s [parseBroadcastLogFetched] pause_activity package=%s  component=%s", TAG, component.getPackageName(), component.getClassName());
                        for (ActivitesImpl impl : mListener) {
                            impl.onActivityStateChange(component.getPackageName(), component.getClassName(), ACTION_PAUSE);
                        }
                    }
                }
            } else if ("focused_activity".equals(action)) {
                if (parameter.contains("/")) {
                    ComponentName component = ComponentName
                            .unflattenFromString(parameter);
                    if (component != null) {
                        L.i("launch", "~ %s [parseBroadcastLogFetched] focused_activity package=%s  component=%s", TAG, component.getPackageName(), component.getClassName());
                        mCurrentComponetName = component.getClassName();
                        for (ActivitesImpl impl : mListener) {
                            impl.onActivityStateChange(component.getPackageName(), component.getClassName(), ACTION_FOCUSED);
                        }
                    }
                }
            } else if ("resume_activity".equals(action)) {
                if (parameter.contains("/")) {
                    ComponentName component = ComponentName
                            .unflattenFromString(parameter);
                    if (component != null) {
                        L.i("launch", "~ %s [parseBroadcastLogFetched] resume_activity package=%s  component=%s", TAG, component.getPackageName(), component.getClassName());
                        mCurrentComponetName = component.getClassName();
                        for (ActivitesImpl impl : mListener) {
                            impl.onActivityStateChange(component.getPackageName(), component.getClassName(), ACTION_RESUME);
                        }
                    }
                }
            } else if ("finish_activity".equals(action)) {
                // finish_activity is only logged; listeners are not told.
                if (parameter.contains("/")) {
                    ComponentName component = ComponentName
                            .unflattenFromString(parameter);
                    if (component != null) {
                        L.i("launch", "~ %s [parseBroadcastLogFetched] finish_activity package=%s  component=%s", TAG, component.getPackageName(), component.getClassName());
                    }
                }
            } else if ("destroy_activity".equals(action)) {
                if (parameter.contains("/")) {
                    ComponentName component = ComponentName
                            .unflattenFromString(parameter);
                    if (component != null) {
                        L.i("launch", "~ %s [parseBroadcastLogFetched] destroy_activity package=%s  component=%s", TAG, component.getPackageName(), component.getClassName());
                        for (ActivitesImpl impl : mListener) {
                            impl.onActivityStateChange(component.getPackageName(), component.getClassName(), ACTION_DESTROY);
                        }
                    }
                }
            } else if ("system_kill".equals(action)) {
                // For kill and died the parameter is passed as the package and the class is null.
                for (ActivitesImpl impl : mListener) {
                    impl.onActivityStateChange(parameter, null, ACTION_KILL);
                }

            } else if ("proc_died".equals(action)) {
                for (ActivitesImpl impl : mListener) {
                    impl.onActivityStateChange(parameter, null, ACTION_DIED);
                }
            }
        }
    }

    /**
     * Parses one logcat line. Lines before this session's marker are dropped. After it, the first
     * 19 characters are cut off and the rest is matched against the tags in a fixed order, where
     * the first match wins. Listener calls are posted to the app main loop, so they run there and
     * not on the reading thread.
     */
    public void parseLogFetched(String parameter) {
        // The marker line itself only opens the gate and is not parsed.
        if (!isNeedLaunchIn) {
            if (parameter.contains(LOGCAT_START)) {
                L.i("launch", "~ %s [parseLogFetched]  log start ", TAG);
                isNeedLaunchIn = true;
            } else {
                L.i("launch", "~ no contains log start ");
            }
            return;
        }
        // Guards the substring below; shorter lines are skipped.
        if (parameter.length() < 19) {
            L.i("launch", "~ %s [parseLogFetched]  log no match length<19 ", TAG);
            return;
        }
        String log = parameter.substring(19);

        // A START line is split on spaces and scanned token by token. The token with cmp= gives
        // the component, the token after one containing uid gives the uid, and the token after one
        // containing pid becomes a uid through getAppUid. If both uid and pid appear, the later
        // one wins.
        if (log.contains("START u0")) {
            String item = "cmp=";
            int index = -1;
            String componentName = null;
            String uidString = null;
            final String U = "uid";
            String[] items = log.split(" ");
            for (int t = 0; t < items.length; t++) {
                String string = items[t];
                if (string.contains(item)) {
                    index = string.indexOf(item);
                    if (string.contains("}")) {
                        componentName = string.substring(index + item.length(),
                                string.indexOf('}'));
                    } else {
                        componentName = string.substring(index + item.length());
                    }
                    L.i("launch", "~ %s [parseLogFetched]   start cmp=%s ", TAG, componentName);
                } else if (string.contains(U)) {
                    uidString = items[t + 1];
                    L.i("launch", "~ %s [parseLogFetched]   start uid=%s ", TAG, uidString);
                } else if (string.contains("pid")) {
                    // 通过 pid 获取 uid
                    String pidString = items[t + 1];
                    try {
                        // getAppUid returns -1 for a pid it cannot match, and "-1" is then
                        // dispatched like any other uid. A non-numeric pid leaves the uid
                        // unchanged.
                        uidString = String.valueOf(getAppUid(Integer
                                .parseInt(pidString)));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Example: "START u0 {cmp=com.a/.Main} from uid 10057" yields "com.a/.Main" and
            // "10057", which are posted as package com.a, class com.a.Main and uid 10057.
            if (componentName != null && uidString != null) {
                ComponentName component = ComponentName
                        .unflattenFromString(componentName);
                if (component != null) {
                    App.getMainLoop().postTask(
                            Earl.bind(parseActiviesAddWindow, this,
                                    component.getPackageName(), component.getClassName(),
                                    Util.String2Int(uidString.trim(), 0)));
                }
            } else {
                L.i("launch", "~ %s [parseLogFetched]   start  open app or uid null ", TAG);
            }
        } else if (log.contains(AM_DESTROY)) {
            dispatchSplitStateStr(log, ACTION_DESTROY);
        } else if (log.contains(AM_KILL)) {// trace to force to stop
            // The third comma-separated field inside the brackets is posted as the package with
            // ACTION_KILL.
            int start = log.indexOf('[');
            int end = log.indexOf(']');
            if (start >= 0 && end >= 0) {
                String[] split = log.substring(start, end).split(SPLIT);
                if (split.length >= 0) {
                    App.getMainLoop().postTask(
                            Earl.bind(parseActiviesDied, this, split[2],
                                    ACTION_KILL));
                }
            }
        } else if (log.contains(PRO_DIED)) {// process is died
            L.i("launch", "~ %s [parseLogFetched]  for  am_proc_died ", TAG);
            // The last field before ']' is posted as the package. Example: "[0,1234,com.a]" is cut
            // to "[0,1234,com.a" and split into "[0", "1234" and "com.a", so "com.a" is sent with
            // ACTION_DIED.
            int start = log.indexOf('[');
            int end = log.indexOf(']');
            if (start >= 0 && end >= 0) {
                String[] split = log.substring(start, end).split(SPLIT);
                L.i("launch", "~ %s [parseLogFetched]   app =%s ", TAG, split[split.length - 1]);
                App.getMainLoop().postTask(
                        Earl.bind(parseActiviesDied, this,
                                split[split.length - 1], ACTION_DIED));
            }
        } else if (log.contains(AM_PAUSE)) {
            dispatchSplitStateStr(log, ACTION_PAUSE);
        } else if (log.contains(AM_ON_PAUSED)) {
            L.i("launch", "~ %s [parseLogFetched] for am_on_paused   ", TAG);
            // Uses the second field. A flattened component is reduced to its class name, and any
            // other value is sent as is; the package is null.
            int start = log.indexOf('[');
            int end = log.indexOf(']');
            if (start >= 0 && end >= 0) {
                String substring = log.substring(start, end).split(SPLIT)[1];
                if (substring.contains("/")) {
                    ComponentName component = ComponentName
                            .unflattenFromString(substring);
                    if (component != null) {
                        substring = component.getClassName();
                    }
                }
                App.getMainLoop().postTask(
                        Earl.bind(parseActiviesOnCalled, this, substring,
                                ACTION_PAUSE_ON));
            }
        } else if (log.contains(AM_RESUME)) {
            dispatchSplitStateStr(log, ACTION_RESUME);
        } else if (log.contains(AM_ON_RESUME)) {
            L.i("launch", "~ %s [parseLogFetched]  for  to am_on_resume", TAG);
            // Same as the on-paused case, except parseActiviesOnCalled also makes this the current
            // top component.
            int start = log.indexOf('[');
            int end = log.indexOf(']');
            if (start >= 0 && end >= 0) {
                String substring = log.substring(start, end).split(SPLIT)[1];
                if (substring.contains("/")) {
                    ComponentName component = ComponentName
                            .unflattenFromString(substring);
                    if (component != null) {
                        substring = component.getClassName();
                    }
                }
                App.getMainLoop().postTask(
                        Earl.bind(parseActiviesOnCalled, this, substring,
                                ACTION_RESUME_ON));
            }
        } else if (log.contains(AM_FOCUSED)) {
            dispatchSplitStateStr(log, ACTION_FOCUSED);
        }
    }

    /*
     * 分发 [] 中第一个可解析的组件名
     */
    private void dispatchSplitStateStr(String log, int action0) {
        // Posts only the first bracketed field that contains '/' and unflattens to a
        // ComponentName, then stops. Example: "[0,123,com.a/.Main,x/y]" gives package com.a and
        // class com.a.Main, and x/y is never examined. No brackets, or no such field, means
        // nothing is sent.
        int start = log.indexOf('[');
        int end = log.indexOf(']');
        if (start >= 0 && end >= 0) {
            String[] split = log.substring(start, end).split(SPLIT);
            for (int k = 0; k < split.length; k++) {
                if (split[k].contains("/")) {
                    ComponentName component = ComponentName
                            .unflattenFromString(split[k]);
                    if (component != null) {
                        L.i("launch", "~ %s [dispatchSplitStateStr]  state =%s package=%s  component=%s state = %s", TAG, actionStateToString(action0), component.getPackageName(), component.getClassName(), actionStateToString(action0));
                        App.getMainLoop().postTask(
                                Earl.bind(parseActivies, this, component,
                                        action0));
                        return;
                    }
                }
            }
        }
    }

    private static final Method2_0<ActivitesManager, Void, String, Integer> parseActiviesOnCalled = new Method2_0<ActivitesManager, Void, String, Integer>(
            ActivitesManager.class, "parseActiviesOnCalled") {
        @Override
        public Void run(ActivitesManager object, Params2<String, Integer> params) {
            object.parseActiviesOnCalled(params.p1, Method.u(params.p2));
            return null;
        }
    };

    /**
     * Runs on the main loop. Only ACTION_RESUME_ON updates the top component; listeners get a null
     * package together with the class name or the raw field.
     */
    private void parseActiviesOnCalled(String log, int action) {
        if (action == ACTION_RESUME_ON) {
            mCurrentComponetName = log;
        }
        for (ActivitesImpl impl : mListener) {
            impl.onActivityStateChange(null, log, action);
        }
    }

    private static final Method2_0<ActivitesManager, Void, String, Integer> parseActiviesDied = new Method2_0<ActivitesManager, Void, String, Integer>(
            ActivitesManager.class, "parseActiviesDied") {
        @Override
        public Void run(ActivitesManager object, Params2<String, Integer> params) {
            object.parseActiviesDied(params.p1, Method.u(params.p2));
            return null;
        }
    };

    /**
     * Runs on the main loop; the package string is sent with a null class.
     */
    private void parseActiviesDied(String log, int action) {
        for (ActivitesImpl impl : mListener) {
            impl.onActivityStateChange(log, null, action);
        }
    }

    private static final Method3_0<ActivitesManager, Void, String, String, Integer> parseActiviesAddWindow = new Method3_0<ActivitesManager, Void, String, String, Integer>(
            ActivitesManager.class, "parseActiviesAddWindow") {
        @Override
        public Void run(ActivitesManager object, Params3<String, String, Integer> params) {
            object.parseActiviesAddWindow(params.p1, params.p2, Method.u(params.p3));
            return null;
        }
    };

    /**
     * Runs on the main loop; the third argument is the uid and is passed on as the uid parameter
     * of onActivityStateFromAddWindow.
     */
    private void parseActiviesAddWindow(String log, String log1, int action) {
        for (ActivitesImpl impl : mListener) {
            impl.onActivityStateFromAddWindow(log, log1, action);
        }
    }

    private static final Method2_0<ActivitesManager, Void, ComponentName, Integer> parseActivies = new Method2_0<ActivitesManager, Void, ComponentName, Integer>(
            ActivitesManager.class, "parseActivies") {
        @Override
        public Void run(ActivitesManager object, Params2<ComponentName, Integer> params) {
            object.parseActivies(params.p1, Method.u(params.p2));
            return null;
        }
    };

    /**
     * Runs on the main loop. Resume and focus set the top component before any listener is called,
     * so a listener that calls getCurrentTopComponetName sees the new value.
     */
    private void parseActivies(ComponentName component, int action) {
        if (action == ACTION_FOCUSED || action == ACTION_RESUME) {
            mCurrentComponetName = component.getClassName();
        }
        for (ActivitesImpl impl : mListener) {
            impl.onActivityStateChange(component.getPackageName(),
                    component.getClassName(), action);
        }
    }

    /**
     * Scans running app processes for the pid and returns that process's uid, or -1 if none
     * matches. The uid is returned only when getApplicationInfo succeeds for the process name; an
     * exception there is swallowed and the scan continues.
     */
    private int getAppUid(int pid) {
        PackageManager pm = mPm;
        int ret = -1;
        List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) App
                .getAppContext().getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            try {
                if (appProcess.pid == pid) {
                    ApplicationInfo ai = pm.getApplicationInfo(
                            appProcess.processName,
                            PackageManager.GET_META_DATA);
                    pm.getApplicationLabel(ai);
                    ret = appProcess.uid;
                    break;
                }

            } catch (Exception e) {
                // do nothing
            }
        }
        return ret;
    }

    // --------------------------------Interface
    // ActivitesImpl------------------//

    public interface ActivitesImpl {
        /**
         * Called for a START event with the package, the class name and the uid.
         */
        void onActivityStateFromAddWindow(String pkg, String componetName,
                                          int uid);

        /**
         * Called with one ACTION_* code. Either pkg or componetName may be null, depending on the
         * event.
         */
        void onActivityStateChange(String pkg, String componetName, int action);
    }

    public void addActivitesListener(ActivitesImpl impl) {
        if (impl == null) {
            return;
        }
        mListener.add(impl);
    }

    public void removeActivityListener(ActivitesImpl impl) {
        if (impl == null) {
            return;
        }
        mListener.remove(impl);
    }

    /**
     * Used for logging; any code not listed gives action_unknown.
     */
    public static String actionStateToString(int action) {
        switch (action) {
            case ACTION_DIED:
                return "action_died";
            case ACTION_RESUME:
                return "action_resume";
            case ACTION_DESTROY:
                return "action_destroy";
            case ACTION_KILL:
                return "action_kill";
            case ACTION_PAUSE:
                return "action_pause";
            case ACTION_FOCUSED:
                return "action_focused";
            case ACTION_ADD:
                return "action_add";
            case ACTION_PAUSE_ON:
                return "action_on_pause_call";
            case ACTION_RESUME_ON:
                return "action_on_resume_call";
            default:
                return "action_unknown";
        }
    }

}
