/*
 * Bound Android service that takes requests from client processes over an ILaunchService binder.
 * It turns text action requests into InteractiveData objects for LaunchManager, and reports which
 * caller's activity is on top to the process-wide LaunchProxy singleton. Binder calls arrive on
 * binder threads. invokeInputEvent and activityStateChanged post bound Method2_0 tasks to the app
 * main loop, so parsing, dispatch and top-app bookkeeping all run there. Client callbacks are held
 * in a RemoteCallbackList, either bare or with a ClientInfo cookie. LaunchProxy caches
 * uid-to-package names from PackageManager and tracks the current top uid and package for its
 * listeners.
 */
package com.dorsazo.launch.server;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.util.L;
import ashy.earl.common.util.ModifyList;

import com.dorsazo.base.data.GridData;
import com.dorsazo.base.util.ToolUtil;
import com.dorsazo.launch.app.LaunchManager;
import com.dorsazo.launch.data.InteractiveData;
import com.dorsazo.launch.ipc.ILaunchClient;
import com.dorsazo.launch.ipc.ILaunchService;
import com.dorsazo.launch.ipc.Params;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchService extends Service {
    private static final String TAG = "LaunchService";

    private static final int VERSION_HAS_FIRE_BACK = 2;

    /**
     * Receives the uid, the resolved package and whether that uid came to the top or left it. The
     * package is null when the uid could not be resolved even after a rescan.
     */
    public interface TopActivityChangeListener {
        void onTopActivityChanged(int uid, String pkg, boolean top);
    }

    /**
     * Singleton shared by the whole process. Its fields are not guarded by any lock, and the
     * service reaches it only from tasks posted to the main loop.
     */
    public static class LaunchProxy {
        private static final LaunchProxy SELF = new LaunchProxy();
        public static LaunchProxy get() {
            return SELF;
        }

        /**
         * Set in onCreate and cleared to null in onDestroy, so it is null whenever no service
         * instance is alive.
         */
        private LaunchService mService;
        private ModifyList<TopActivityChangeListener> mTopActivityChangeListeners = new ModifyList<>();
        /**
         * Cache from uid to package name, filled only by fetchAllUids. When several packages share
         * a uid, the one put last is kept.
         */
        private SparseArray<String> mUidPkgs = new SparseArray<>();

        /**
         * A uid of 0 together with a null package means no top app is recorded. Both fields change
         * together in topActivityChanged.
         */
        private int mTopAppUid;
        private String mTopAppPkg;

        void setService(LaunchService service) {
            mService = service;
        }

        /**
         * Resolves the package, updates the recorded top app, then notifies every listener.
         * Example with top recorded as (10050, "a"): the event (10050, true) returns early and
         * notifies nobody; (10051, true) records 10051 and notifies listeners; (10050, false)
         * while 10051 is top leaves the state alone but still notifies listeners.
         */
        public void topActivityChanged(int uid, boolean top) {
            String pkg = mUidPkgs.get(uid);
            // A cache miss triggers a full rescan of installed packages. If the uid is still
            // unknown afterwards, pkg stays null and is used as-is in the comparisons and the
            // notification.
            if (TextUtils.isEmpty(pkg)){
                fetchAllUids();
                pkg = mUidPkgs.get(uid);
            }
            if (top) {
                // Suppresses a repeated top event. Both the uid and the package must match the
                // recorded pair for the event to be dropped.
                if (TextUtils.equals(mTopAppPkg, pkg) && mTopAppUid == uid) {
                    return;
                }
                mTopAppUid = uid;
                mTopAppPkg = pkg;
            } else if (TextUtils.equals(mTopAppPkg, pkg) && mTopAppUid == uid) {
                mTopAppUid = 0;
                mTopAppPkg = null;
            }
            for (TopActivityChangeListener listener : mTopActivityChangeListeners) {
                listener.onTopActivityChanged(uid, pkg, top);
            }
        }

        /**
         * Rebuilds the uid cache from scratch. It is cleared first so that uninstalled packages
         * drop out. getPackageUid(String, int) needs API level N, so below that nothing is put,
         * the cache stays empty and every lookup misses.
         */
        private void fetchAllUids() {
            PackageManager pm = App.getAppContext().getPackageManager();
            List<PackageInfo> pkgs = pm.getInstalledPackages(0);
            mUidPkgs.clear();
            for (PackageInfo pi : pkgs) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mUidPkgs.put(pm.getPackageUid(pi.packageName, 0), pi.packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
            }
        }
    }

    /**
     * Immutable cookie stored with a callback by registerCallback2. It pairs the caller's uid with
     * the version number the client declares.
     */
    public static final class ClientInfo {
        public final int uid;
        public final int version;

        public ClientInfo(int uid, int version) {
            this.uid = uid;
            this.version = version;
        }
    }

    /**
     * A zero-length array used only as a monitor, held around register in registerCallback.
     */
    final byte[] lock = new byte[0];
    /**
     * RemoteCallbackList drops an entry by itself when the client's process dies, so no manual
     * unregister is needed for that case.
     */
    private RemoteCallbackList<ILaunchClient> mCallbackList = new RemoteCallbackList<>();

    /**
     * Single binder implementation returned for every bind. Its methods run on binder threads, so
     * any work touching service state is posted to the main loop.
     */
    private ILaunchService.Stub mIBinder = new ILaunchService.Stub() {
        // Counter for client ids, starting at 1 and guarded by the stub's own monitor in
        // getNextClientId.
        private int mClientId = 1;
        @Override
        public void registerCallback(int id, ILaunchClient callback) throws RemoteException {
            // A null callback is ignored. A non-null one is registered with no cookie, unlike
            // registerCallback2.
            if (callback != null) {
                synchronized (lock) {
                    mCallbackList.register(callback);
                }
            }
        }

        @Override
        public void invokeInputEvent(int id,Params params) throws RemoteException {
            // Returns to the caller at once; the result is not reported back. Parsing and the
            // LaunchManager call run later on the main loop, and fromCallBack is always passed as
            // false from here.
            mMainLoop.postTask(Earl.bind(invokeInputEventCall,LaunchService.this,params,false).task());
        }

        @Override
        public int getNextClientId() throws RemoteException {
            // Concurrent binder threads could otherwise hand out the same id. The post-increment
            // yields 1, 2, 3 and so on, and wraps to negative after Integer.MAX_VALUE.
            synchronized (this) {
                return mClientId++;
            }
        }

        @Override
        public void registerCallback2(int id, ILaunchClient callback, int version) throws RemoteException {
            // Binder.getCallingUid is only meaningful while the incoming transaction is on this
            // thread, so the uid is captured here.
            mCallbackList.register(callback,new ClientInfo(Binder.getCallingUid(), version));
        }

        @Override
        public void activityStateChanged(boolean top) throws RemoteException {
            // The caller uid is captured before posting. Read later on the main loop,
            // getCallingUid would return this process's own uid instead of the client's.
            mMainLoop.postTask(Earl.bind(activityStateChanged, LaunchService.this, Binder.getCallingUid(), top).task());
        }
    };
    private MessageLoop mMainLoop;

    @Override
    public void onCreate() {
        super.onCreate();
        // onBind runs after onCreate, so the loop is set before any binder call can post to it.
        mMainLoop = App.getMainLoop();
        // Registers this instance with the singleton; onDestroy clears it again.
        LaunchProxy.get().setService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LaunchProxy.get().setService(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub, so all of them share one id counter and one callback
        // list.
        return mIBinder;
    }

    /**
     * Reached only through the activityStateChanged Method2_0 below, so it runs on the main loop.
     */
    private void activityStateChanged(int uid, boolean top) {
        LaunchProxy.get().topActivityChanged(uid, top);
    }

    /**
     * Drops null params and any payload that parseParamsInfo cannot map, without telling the
     * client. The fromCallBack argument is not read.
     */
    private void invokeInputEventCall(Params params,Boolean fromCallBack){
        if (params == null) {
            return;
        }
         InteractiveData interactiveData = parseParamsInfo(params);
        if (interactiveData == null) {
            return;
        }
        LaunchManager.get().handlerInterruptTask(interactiveData);
    }

    /**
     * Dispatches on the action name and builds an InteractiveData from the JSON payload. It
     * returns null for an unknown action, an empty payload where one is needed, malformed JSON, or
     * an unhandled sub-case. Every result is marked as coming from a binder or input source and
     * names an output action for LaunchManager.
     */
    private InteractiveData parseParamsInfo(Params params) {
        if (params == null) {
            return null;
        }
        String action = params.getActionName();
        String paramsStr = params.getParams();
        L.i("launch", "~ %s [parseParamsInfo]  paramsStr =%s ", TAG, paramsStr);
        if ("onAppInputEvent".equals(action)) {
            if(TextUtils.isEmpty(paramsStr)){
                return null;
            }
            try {
                JSONObject paramsObject = new JSONObject(paramsStr);
                // optString returns an empty string for a missing key, so absent fields never
                // throw here.
                String event_action = paramsObject.optString("input_event");
                String packageName = paramsObject.optString("package_name");
                // Only event_back is mapped. For example, {"input_event":"event_back"} yields a
                // back action for the launch package with a timeout of 60. Any other event falls
                // through to the final null.
                if ("event_back".equals(event_action)) {
                    InteractiveData interactiveData = new InteractiveData("com.dorsazo.launch");
                    interactiveData.mInputAction = "action_input_back";
                    interactiveData.mOutAction = "action_app";
                    interactiveData.mPackageName = "com.dorsazo.launch";
                    interactiveData.mTimeout = 60L;
                    return interactiveData;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } else if ("onBinderOpenApp".equals(action)) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null;
            }
            // The check scans the raw text, so a payload containing "ignore_package" anywhere,
            // even inside a value, takes this branch. This branch wins over package_name when both
            // appear.
            if (paramsStr.contains("ignore_package")) {
                try {
                    JSONObject paramsObject = new JSONObject(paramsStr);
                    InteractiveData interactiveData = new InteractiveData(paramsObject.optString("ignore_package"));
                    InteractiveData.AppAttr appAttr = new InteractiveData.AppAttr();
                    appAttr.mComponentName = paramsObject.optString("ignore_component");
                    interactiveData.mAppAttr = appAttr;
                    interactiveData.mInputAction = "action_binder";
                    interactiveData.mOutAction = "action_ignore";
                    return interactiveData;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

            }
            else if (paramsStr.contains("package_name")) {
                try {
                    JSONObject paramsObject = new JSONObject(paramsStr);
                    String packageName = paramsObject.optString("package_name");
                    InteractiveData interactiveData = new InteractiveData(packageName);
                    InteractiveData.AppAttr appAttr = new InteractiveData.AppAttr();
                    JSONArray jsonArray = paramsObject.optJSONArray("intent_params");
                    // optInt returns 0 for missing keys, so an absent delay or timeout becomes 0.
                    int delayTime = paramsObject.optInt("delay_time");
                    int timeout = paramsObject.optInt("time_out");
                    if (jsonArray != null) {
                        List<GridData.IntentItem> intentItemList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // getJSONObject throws if an element is not an object. That is caught
                            // below, so the whole request becomes null.
                            JSONObject item = jsonArray.getJSONObject(i);
                            String key = item.optString("param_key");
                            // An empty key falls back to the literal "param_key". Items with an
                            // empty value are dropped, so [{"param_value":"x"}] gives one item
                            // ("param_key", "x").
                            if (TextUtils.isEmpty(key)) {
                                key = "param_key";
                            }
                            String value = item.optString("param_value");
                            if (!TextUtils.isEmpty(value)) {
                                GridData.IntentItem intentItem = new GridData.IntentItem(key, value);
                                intentItemList.add(intentItem);
                            }
                        }
                        // Set only when intent_params exists; an array whose items all lack values
                        // leaves an empty list.
                        appAttr.mParamsLst = intentItemList;
                    }
                    appAttr.mDelayTime = delayTime;
                    appAttr.mComponentName = paramsObject.optString("component_name");
                    interactiveData.mTimeout = timeout;
                    interactiveData.mAppAttr = appAttr;
                    interactiveData.mInputAction = "action_binder";
                    interactiveData.mOutAction = "action_app";
                    return interactiveData;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }

        } else if ("onDelayTask".equals(action)) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null;
            }
            try {
                JSONObject paramsObject = new JSONObject(paramsStr);
                int delayState = paramsObject.optInt("state");
                String ignorePackage = paramsObject.optString("ignore_package");
                // Only the two delay states are accepted; any other state, including a missing one
                // read as 0 unless it equals a constant, falls through to the final null.
                if (delayState == InteractiveData.DELAY_END || delayState == InteractiveData.DELAY_START) {
                    InteractiveData interactiveData = new InteractiveData("com.dorsazo.launch");
                    interactiveData.mInputAction = "action_binder";
                    interactiveData.mDelayIgnorePackage = ignorePackage;
                    // Both branches use the same output action; only mDelayState tells start and
                    // end apart.
                    if (delayState == InteractiveData.DELAY_END) {
                        interactiveData.mDelayState = InteractiveData.DELAY_END;
                        interactiveData.mOutAction = "action_delay";
                    } else {
                        interactiveData.mDelayState = InteractiveData.DELAY_START;
                        interactiveData.mOutAction = "action_delay";
                    }
                    return interactiveData;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else if ("onJumpGame".equals(action)) {
            // Ignores the payload entirely, so it needs no emptiness check and always succeeds.
            InteractiveData interactiveData = new InteractiveData("com.dorsazo.player");
            interactiveData.mInputAction = "action_binder";
            interactiveData.mOutAction = "action_template";
            interactiveData.mPackageName = "com.dorsazo.player";
            interactiveData.mTimeout = 60L;
            InteractiveData.TemplateAttr templateAttr = new InteractiveData.TemplateAttr();
            templateAttr.mTemplateType = "games_carousel";
            interactiveData.mTemplateAttr = templateAttr;
            return interactiveData;
        } else if("onDispatch".equals(action)) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null;
            }
            try {
                JSONObject paramsObject = new JSONObject(paramsStr);
                int action_type = paramsObject.optInt("action_type");
                // getJSONObject throws when "params" is missing. The catch below prints the
                // exception and the method ends at the final null.
                JSONObject  paramsObj = paramsObject.getJSONObject("params");
                long timeout  = paramsObj.optLong("time_out");
                // Type 1 launches a component, 2 opens a store URL, 3 opens a player section and 4
                // sends a player input. Any other type returns null.
                if (action_type == 1) {
                    String component_name = paramsObj.optString("package_component_name");
                    // Requires a component in the form "package/class". The package part is then
                    // derived by ToolUtil.
                    if (TextUtils.isEmpty(component_name) || !component_name.contains("/")) {
                        return null;
                    }
                    String packageName = ToolUtil.parseComponentNameGetPackageName(component_name);
                    // Requests targeting this package are refused.
                    if ("com.dorsazo.roulettegame".equals(packageName)) {
                        return null;
                    }
                    InteractiveData interactiveData = new InteractiveData(ToolUtil.parseComponentNameGetPackageName(component_name));
                    interactiveData.mTimeout = timeout;
                    interactiveData.mInputAction = "action_binder";
                    interactiveData.mOutAction = "action_app";
                    interactiveData.mPackageName = packageName;
                    String web_url = paramsObj.optString("web_url");
                    String param_key = paramsObj.optString("param_key");
                    if (TextUtils.isEmpty(param_key)) {
                        param_key = "param_key";
                    }
                    String param_value = paramsObj.optString("param_value");
                    List<GridData.IntentItem> intentItemList = new ArrayList<>();
                    // param_value takes precedence over web_url, which is passed as "store_url".
                    // When both are empty, no AppAttr is attached here.
                    if (!TextUtils.isEmpty(param_value)) {
                        InteractiveData.AppAttr appAttr = new InteractiveData.AppAttr();
                        GridData.IntentItem intentItem = new GridData.IntentItem(param_key, param_value);
                        intentItemList.add(intentItem);
                        appAttr.mParamsLst = intentItemList;
                        interactiveData.mAppAttr = appAttr;
                    }
                    else if(!TextUtils.isEmpty(web_url)) {
                        InteractiveData.AppAttr appAttr = new InteractiveData.AppAttr();
                        GridData.IntentItem intentItem = new GridData.IntentItem("store_url", web_url);
                        intentItemList.add(intentItem);
                        appAttr.mParamsLst = intentItemList;
                        interactiveData.mAppAttr = appAttr;
                    }
                    return interactiveData;
                }
                else if (action_type == 2) {
                    String web_url = paramsObj.optString("web_url");
                    if (TextUtils.isEmpty(web_url)) {
                        return null;
                    }
                    InteractiveData interactiveData = new InteractiveData("com.brabeza.store");
                    interactiveData.mPackageName = "com.brabeza.store";
                    interactiveData.mTimeout = timeout;
                    interactiveData.mInputAction = "action_binder";
                    interactiveData.mOutAction = "action_app";
                    InteractiveData.AppAttr appAttr = new InteractiveData.AppAttr();
                    List<GridData.IntentItem> intentItemList = new ArrayList<>();
                    GridData.IntentItem intentItem = new GridData.IntentItem("store_url", web_url);
                    intentItemList.add(intentItem);
                    appAttr.mParamsLst = intentItemList;
                    interactiveData.mAppAttr = appAttr;
                    return interactiveData;
                }
                else if (action_type == 3) {
                    String section_type = paramsObj.optString("section_type");
                    long section_id = paramsObj.optLong("section_id");
                    // Needs both a section type and a positive id. A missing section_id reads as 0
                    // and is rejected.
                    if (TextUtils.isEmpty(section_type) || section_id <= 0) {
                        return null;
                    }
                    InteractiveData interactiveData = new InteractiveData("com.dorsazo.player");
                    interactiveData.mInputAction = "action_binder";
                    interactiveData.mOutAction = "action_template";
                    interactiveData.mPackageName = "com.dorsazo.player";
                    if (!TextUtils.isEmpty(section_type) && section_id > 0) {
                        InteractiveData.TemplateAttr templateAttr = new InteractiveData.TemplateAttr();
                        templateAttr.mSectionID = section_id;
                        templateAttr.mSectionType = section_type;
                        interactiveData.mTemplateAttr = templateAttr;
                        return interactiveData;
                    }
                }
                else if (action_type == 4) {
                    String event_action = paramsObj.optString("input_event");
                    if (TextUtils.isEmpty(event_action)) {
                        return null;
                    }
                    InteractiveData interactiveData = new InteractiveData("com.dorsazo.player");
                    interactiveData.mInputAction = "action_binder";
                    interactiveData.mOutAction = "action_template";
                    interactiveData.mPackageName = "com.dorsazo.player";
                    InteractiveData.TemplateAttr templateAttr = new InteractiveData.TemplateAttr();
                    // Each recognised event maps to a play mode. An unrecognised non-empty event
                    // still returns a template, with mPlayMode left unset here.
                    if ("event_left_slide".equals(event_action)) {
                        templateAttr.mPlayMode = 223;
                    }
                    else if ("event_right_slide".equals(event_action)) {
                        templateAttr.mPlayMode = 222;
                    }
                    else if ("event_back".equals(event_action)) {
                        templateAttr.mPlayMode = 224;
                    }
                    interactiveData.mTemplateAttr = templateAttr;
                    return interactiveData;
                }
            } catch (JSONException e) {
                // Unlike the other branches, this one does not return in the catch; control
                // reaches the final return null.
                e.printStackTrace();
            }
        } else if ("onJumpUrl".equals(action)) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null;
            }
            try {
                JSONObject paramsObject = new JSONObject(paramsStr);
                String oldParams = paramsObject.optString("old_params");
                int timeout = paramsObject.optInt("time_out");
                InteractiveData interactiveData = new InteractiveData("com.brabeza.store");
                // A missing, zero or negative time_out becomes 120; for example, -5 gives 120. A
                // missing old_params still produces a store_url item with an empty string.
                interactiveData.mTimeout = timeout > 0 ? timeout : 120;
                interactiveData.mInputAction = "action_binder";
                interactiveData.mOutAction = "action_app";
                interactiveData.mPackageName = "com.brabeza.store";
                InteractiveData.AppAttr appAttr = new InteractiveData.AppAttr();
                List<GridData.IntentItem> intentItemList = new ArrayList<>();
                GridData.IntentItem intentItem = new GridData.IntentItem("store_url", oldParams);
                intentItemList.add(intentItem);
                appAttr.mParamsLst = intentItemList;
                interactiveData.mAppAttr = appAttr;
                return interactiveData;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Adapter that Earl.bind combines with the service and two arguments into a main-loop task.
     * run unpacks Params2.p1 and p2 into the private method.
     */
    private static final Method2_0<LaunchService,Void, Params, Boolean> invokeInputEventCall = new Method2_0<LaunchService,Void, Params, Boolean>(LaunchService.class,
            "invokeInputEventCall") {
        @Override
        public  Void run(LaunchService launchService, Params2<Params,Boolean> params2) {
            launchService.invokeInputEventCall(params2.p1,params2.p2);
            return null;
        }
    };

    /**
     * Adapter for activityStateChanged. It receives the uid and the top flag captured on the
     * binder thread and calls the private method with them on the main loop.
     */
    private static final Method2_0<LaunchService, Void, Integer, Boolean> activityStateChanged = new Method2_0<LaunchService,Void, Integer, Boolean>(LaunchService.class, "activityStateChanged") {
        @Override
        public Void run(LaunchService host, Params2<Integer, Boolean> p) {
            host.activityStateChanged(Method.u(p.p1), Method.u(p.p2));
            return null;
        }
    };
}
