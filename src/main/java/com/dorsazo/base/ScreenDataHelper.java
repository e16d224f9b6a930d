/*
 * Keeps the screen's current ScreenInfo, first loaded from local storage and then refreshed from
 * ScreenClient. start passes CheckSysModule to initAfter. init reads the cached value on the db
 * loop; the main loop then stores it, subscribes to ScreenClient, posts a fetch, marks the module
 * inited and notifies listeners. Each fetch reads and parses the screen string on the db loop and
 * posts the result back to the main loop. There newScreenInfo drops a value equal to the current
 * one and otherwise stores, saves and broadcasts it, so mScreenInfo is only written on the main
 * loop.
 */
package com.dorsazo.base;

import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.app.Module;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.data.JsonParser;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.util.L;
import ashy.earl.common.util.ModifyList;

import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.base.net.ScreenInfoParser;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.screen.ScreenClient;
import com.dorsazo.screen.ScreenListener;
import com.dorsazo.server.base.KvStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenDataHelper extends Module {
    private final static String TAG = "ScreenDataHelper";

    /**
     * Storage key for the cached value; the read in readInitData and the save in newScreenInfo
     * both use it with CONVERT_SCREEN_INFO.
     */
    private final static String KEY_SCREEN_INFO = "screen_info";

    private static volatile ScreenDataHelper sSelf;

    public static ScreenDataHelper get() {
        if (sSelf != null) return sSelf;
        synchronized (ScreenDataHelper.class) {
            if (sSelf == null) sSelf = new ScreenDataHelper();
        }
        return sSelf;
    }

    /**
     * Null until didGotInitData runs, so getScreenInfo and getBindState return null before then.
     */
    private ScreenInfo mScreenInfo;
    /**
     * Plain flag written and read only through the two accessors below.
     */
    private boolean isOpenBindUI ;

    private ScreenListener mScreenListener = new ScreenListener() {
        @Override
        public void onScreenInfoChanged(com.dorsazo.data.ScreenInfo si, String event) {
            mDbLoop.postTask(Earl.bind(fetchScreenInfo, ScreenDataHelper.this));
        }

        @Override
        public void onScreenFetchStateChanged(ScreenFetchState state) {

        }

    };
    private final ScreenClient mScreenClient = ScreenClient.get();
    private final MessageLoop mDbLoop = App.getDbLoop();
    private final MessageLoop mMainLoop = App.getMainLoop();
    private final KvStorage mKvStorage = KvStorage.get();
    /**
     * Listeners receive values on the main loop from didGotInitData and newScreenInfo; any
     * listener added before the cached data arrives also gets that cached value.
     */
    private ModifyList<ScreenImpl> mScreenListeners = new ModifyList<>();

    private ScreenDataHelper() {
        super();
    }

    public ScreenInfo getScreenInfo() {
        return mScreenInfo;
    }

    public String getBindState() {
        if (mScreenInfo == null) {
            return null;
        }
        return ScreenInfo.bindStateToString(mScreenInfo.bindState);
    }

    public boolean isBindOPen(){
        return isOpenBindUI;
    }

    public void setBindOpenState(boolean show){
        isOpenBindUI = show;
    }


    public void addScreenListener(ScreenImpl impl) {
        mScreenListeners.add(impl);
    }

    public void removeScreenListener(ScreenImpl impl) {
        mScreenListeners.remove(impl);
    }

    public void start(){
        this.initAfter(CheckSysModule.get());
    }

    @Override
    protected void init() {
        L.d("screen", "%s~ init...", TAG);
        mDbLoop.postTask(Earl.bind(readInitData, this));
    }

    private void readInitData() {
        ScreenInfo data = mKvStorage.readData(KEY_SCREEN_INFO, CONVERT_SCREEN_INFO);
        // Storage is read on the db loop, and the result moves to the main loop so mScreenInfo is
        // written only there.
        mMainLoop.postTask(Earl.bind(didGotInitData, this, data));
    }

    private void didGotInitData(ScreenInfo screenInfo) {
        L.d("screen", "%s~ init finish, screenInfo:%s ", TAG, screenInfo);
        mScreenInfo = screenInfo;
        // Subscribing before the first fetch is posted leaves no gap in which a reported change
        // would go unfetched.
        mScreenClient.addListener(mScreenListener);
        mDbLoop.postTask(Earl.bind(fetchScreenInfo, this));
        // The module is marked inited and listeners run with the cached value, which may be stale
        // until the fetch posted above returns.
        markInited();
        for (ScreenImpl listener : mScreenListeners) {
            listener.onScreenInfoChange(mScreenInfo);
        }
    }

    private void fetchScreenInfo() {
        JSONObject screenJson = null;
        try {
            String screenStr = mScreenClient.getScreenStr();
            // An empty screen string posts nothing and keeps the current value.
            if (TextUtils.isEmpty(screenStr)) return;
            screenJson = new JSONObject(screenStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ScreenInfo screenInfo;
        try {
            // A JSONException above leaves screenJson null and still reaches this parse; any
            // Throwable from parsing or posting is printed, and no update is posted.
            screenInfo = ScreenInfoParser.parseResult(screenJson);
            mMainLoop.postTask(Earl.bind(newScreenInfo, this, screenInfo));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void newScreenInfo(ScreenInfo screenInfo) {
        // Relies on ScreenInfo.equals: an equal value causes no save and no callbacks, so repeated
        // change events carrying the same data stay quiet.
        if (mScreenInfo != null && mScreenInfo.equals(screenInfo))
            return;
        mScreenInfo = screenInfo;
        L.d("screen", "%s~ newScreenInfo:%s", TAG, screenInfo);
        // Saved so that the next start's readInitData begins with this value.
        mKvStorage.saveDataAsync(KEY_SCREEN_INFO, CONVERT_SCREEN_INFO, screenInfo, null);
        for (ScreenImpl listener : mScreenListeners) {
            listener.onScreenInfoChange(screenInfo);
        }
    }

    /**
     * Converts between ScreenInfo and the JSON stored under KEY_SCREEN_INFO, so both directions
     * must use the same keys. The opt getters turn missing keys into defaults (empty string, 0 or
     * false), and each enum field gets its converter's result for an empty string.
     */
    private static final JsonParser<ScreenInfo> PARSER_SCREEN_INFO = new JsonParser<ScreenInfo>() {
        public ScreenInfo onParse(JSONObject json) {
            ScreenInfo screenInfo = new ScreenInfo(
                    json.optString("screenName"),
                    json.optLong("screenId"),
                    json.optString("screenLabel"),
                    json.optString("screenKey"),
                    json.optLong("screenBindUserId"),
                    json.optString("screenDid"),
                    ScreenInfo.orientationFromString(json.optString("screenOrientation")),
                    json.optBoolean("screenSupportRotate"),
                    ScreenInfo.levelFromString(json.optString("screenRunLevel")),
                    json.optLong("screenShopId"),
                    ScreenInfo.bindStateFromString(json.optString("bindState")),
                    ScreenInfo.playStateFromString(json.optString("playState")),
                    ScreenInfo.linkmoveStateFromString(json.optString("linkmoveState")),
                    json.optString("contentVersion"),
                    json.optBoolean("configAutoStart"),
                    json.optString("env"),
                    json.optString("mainPackageName"));
            return screenInfo;
        }

        // Enum fields are written with the matching toString helpers so onParse can read them
        // back; a JSONException yields null instead of a partial object.
        public JSONObject toJson(ScreenInfo data) {
            try {
                return new JSONObject()
                        .put("screenName", data.screenName)
                        .put("screenId", data.screenId)
                        .put("screenLabel", data.screenLabel)
                        .put("screenKey", data.screenKey)
                        .put("screenBindUserId", data.screenBindUserId)
                        .put("screenDid", data.screenDid)
                        .put("screenOrientation", ScreenInfo.orientationToString(data.screenOrientation))
                        .put("screenSupportRotate", data.screenSupportRotate)
                        .put("screenRunLevel", ScreenInfo.levelToString(data.screenRunLevel))
                        .put("screenShopId", data.screenShopId)
                        .put("bindState", ScreenInfo.bindStateToString(data.bindState))
                        .put("playState", ScreenInfo.playStateToString(data.playState))
                        .put("linkmoveState", ScreenInfo.linkmoveStateToString(data.linkmoveState))
                        .put("contentVersion",data.contentVersion)
                        .put("configAutoStart",data.configAutoStart)
                        .put("env",data.env)
                        .put("mainPackageName",data.mainPackageName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * Adapts the parser to KvStorage's converter interface, used both for reading and for saving.
     */
    private static KvStorage.DataConvert<ScreenInfo> CONVERT_SCREEN_INFO = new KvStorage.JsonConvert<>(PARSER_SCREEN_INFO);

    /**
     * Static method objects that Earl.bind pairs with an instance and, where needed, one argument
     * so a MessageLoop can later call the matching private method; run only forwards the call,
     * passing p.p1 where there is one.
     */
    private static final Method1_0<ScreenDataHelper, Void, ScreenInfo> newScreenInfo = new Method1_0<ScreenDataHelper, Void, ScreenInfo>(ScreenDataHelper.class, "newScreenInfo") {
        @Override
        public Void run(ScreenDataHelper self, Params1<ScreenInfo> p) {
            self.newScreenInfo(p.p1);
            return null;
        }
    };

    private static final Method0_0<ScreenDataHelper, Void> fetchScreenInfo = new Method0_0<ScreenDataHelper, Void>(ScreenDataHelper.class, "fetchScreenInfo") {
        @Override
        public Void run(ScreenDataHelper self, Params0 p) {
            self.fetchScreenInfo();
            return null;
        }
    };
    private static final Method1_0<ScreenDataHelper, Void, ScreenInfo> didGotInitData = new Method1_0<ScreenDataHelper, Void, ScreenInfo>(ScreenDataHelper.class, "didGotInitData") {
        @Override
        public Void run(ScreenDataHelper self, Params1<ScreenInfo> p) {
            self.didGotInitData(p.p1);
            return null;
        }
    };
    private static final Method0_0<ScreenDataHelper, Void> readInitData = new Method0_0<ScreenDataHelper, Void>(ScreenDataHelper.class, "readInitData") {
        @Override
        public Void run(ScreenDataHelper self, Params0 p) {
            self.readInitData();
            return null;
        }
    };

    /**
     * Callback for ScreenInfo updates, called on the main loop with the new value.
     */
    public interface ScreenImpl {

        void onScreenInfoChange(ScreenInfo si);

    }
}
