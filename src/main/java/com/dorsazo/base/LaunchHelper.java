/*
 * Keeps the launcher's app list and screen settings (LaunchData) for a bound screen. It loads the
 * stored copy on the database loop and applies it on the main loop. It then fetches fresh data
 * from the server when the dispatch version, an IM command or a screen-info change says the data
 * may be stale. Each applied set is reordered into a chain that starts at the first item and
 * follows nextAppOpenID, pushed to DataListeners, reduced to an H5CoverData copy and saved in
 * KvStorage. The static JsonParser constants define the stored JSON form, and
 * transferOldLaunchData migrates a legacy SharedPreferences copy into it.
 */
package com.dorsazo.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import ashy.earl.common.app.App;
import ashy.earl.common.app.Module;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.data.JsonParser;
import ashy.earl.common.data.ParserUtil;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.L;
import ashy.earl.common.util.ModifyList;

import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.H5CoverData;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.base.data.Section;
import com.dorsazo.base.net.ApiLauncherTwo;
import com.dorsazo.base.util.CalenderUtil;
import com.dorsazo.data.DispatchVersion;
import com.dorsazo.dispatch.DispatchClient;
import com.dorsazo.dispatch.DispatchListener;
import com.dorsazo.im.ImClient;
import com.dorsazo.im.ImListener;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.server.base.KvStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module singleton obtained through get(). mLaunchData and mNeedLoadPlayTask are its shared state;
 * mNeedLoadPlayTask gates checkClientGridData so each refresh trigger issues at most one server
 * request.
 */
public class LaunchHelper extends Module {
    /**
     * Storage key for the H5CoverData copy written by coverLaunchToH5Data, paired with CONVERT_H5.
     */
    public static final String KEY_H5 = "h5_data";
    /**
     * Storage key for the raw LaunchData as received. It is read once during init and rewritten on
     * every change that did not come from storage.
     */
    private static final String KEY_LAUNCH = "launch_data";
    private static final String TAG = "LaunchHelper";
    /**
     * Volatile so the unlocked first check in get() sees a fully built instance.
     */
    private static volatile LaunchHelper sSelf;
    /**
     * Maps the top-level launch JSON to LaunchData and back, and is the format behind
     * CONVERT_LAUNCH, so renaming a key here changes what stored data can be read. Missing scalar
     * keys read as 0, false or an empty string through the opt* getters.
     */
    private static final JsonParser<LaunchData> PARSER_LAUNCH = new JsonParser<LaunchData>() {

        @Override
        public LaunchData onParse(JSONObject jsonObject) {
            // Nested lists and objects are delegated to the other parsers; clients and screenApps
            // share PARSER_GRID_DATA.
            return new LaunchData(
                    jsonObject.optLong("dataVersion"),
                    ParserUtil.parseList(jsonObject.optJSONArray("clients"),PARSER_GRID_DATA),
                    ParserUtil.parseList(jsonObject.optJSONArray("screenApps"), PARSER_GRID_DATA),
                    ParserUtil.parseList(jsonObject.optJSONArray("schedulers"), PARSER_SCHEDULER),
                    ParserUtil.parseObject(jsonObject.optJSONObject("weather"), PARSER_WEATHER_DATA),
                    ParserUtil.parseObject(jsonObject.optJSONObject("location"), PARSER_LOCATION_DATA),
                    jsonObject.optString("loadH5Url"),
                    jsonObject.optString("backMode"),
                    jsonObject.optBoolean("isShowTime"),
                    jsonObject.optString("launchTheme"),
                    jsonObject.optString("shopLogo"),
                    jsonObject.optString("shopAddress"),
                    jsonObject.optString("bgUrl"),
                    jsonObject.optString("loadResourcesType"),
                    jsonObject.optString("loadResourcesUrl"),
                    jsonObject.optString("backTheme"),
                    jsonObject.optInt("row"),
                    jsonObject.optInt("column")
            );
        }

        // Writes the same key set onParse reads. A null string field is dropped by JSONObject.put
        // and comes back as an empty string on the next read. A JSONException is reported by
        // returning null.
        @Override
        public JSONObject toJson(LaunchData launchData) {
            try {
                return new JSONObject()
                        .put("dataVersion", launchData.dataVersion)
                        .put("clients", ParserUtil.toJson(launchData.clients, PARSER_GRID_DATA))
                        .put("screenApps", ParserUtil.toJson(launchData.screenApps, PARSER_GRID_DATA))
                        .put("schedulers", ParserUtil.toJson(launchData.schedulers, PARSER_SCHEDULER))
                        .put("weather", ParserUtil.toJson(launchData.weather, PARSER_WEATHER_DATA))
                        .put("location", ParserUtil.toJson(launchData.location, PARSER_LOCATION_DATA))
                        .put("loadH5Url", launchData.loadH5Url)
                        .put("backMode", launchData.backMode)
                        .put("isShowTime", launchData.isShowTime)
                        .put("launchTheme", launchData.launchTheme)
                        .put("shopLogo", launchData.shopLogo)
                        .put("shopAddress", launchData.shopAddress)
                        .put("bgUrl", launchData.bgUrl)
                        .put("loadResourcesType", launchData.loadResourcesType)
                        .put("loadResourcesUrl", launchData.loadResourcesUrl)
                        .put("backTheme", launchData.backTheme)
                        .put("row", launchData.row)
                        .put("column", launchData.column);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * Scheduler entries hold a mode, time ranges and the GridData apps tied to them; the nested
     * "schedulers" key holds GridData, not further Scheduler objects.
     */
    private static final JsonParser<LaunchData.Scheduler> PARSER_SCHEDULER = new JsonParser<LaunchData.Scheduler>() {

        @Override
        public LaunchData.Scheduler onParse(JSONObject jsonObject) {
            return new LaunchData.Scheduler(
                    jsonObject.optInt("mode"),
                    jsonObject.optInt("launchCount"),
                    jsonObject.optLong("schedulerId"),
                    jsonObject.optBoolean("isExclusive"),
                    ParserUtil.parseList(jsonObject.optJSONArray("timeRanges"), PARSER_TIME_RANGE),
                    ParserUtil.parseList(jsonObject.optJSONArray("schedulers"), PARSER_GRID_DATA));
        }

        @Override
        public JSONObject toJson(LaunchData.Scheduler scheduler) {
            try {
                return new JSONObject()
                        .put("mode", scheduler.mode)
                        .put("launchCount", scheduler.launchCount)
                        .put("schedulerId", scheduler.schedulerId)
                        .put("isExclusive", scheduler.isExclusive)
                        .put("timeRanges", ParserUtil.toJson(scheduler.timeRanges, PARSER_TIME_RANGE))
                        .put("schedulers", ParserUtil.toJson(scheduler.schedulers, PARSER_GRID_DATA));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * startTime and endTime are longs whose meaning follows the owning Scheduler's mode, since
     * getTimerTaskLinks formats them with CalenderUtil.toModeString(value, mode).
     */
    private static final JsonParser<LaunchData.TimeRange> PARSER_TIME_RANGE = new JsonParser<LaunchData.TimeRange>() {

        @Override
        public LaunchData.TimeRange onParse(JSONObject jsonObject) {
            return new LaunchData.TimeRange(jsonObject.optLong("startTime"), jsonObject.optLong("endTime"),
                    jsonObject.optBoolean("isFullDay"));
        }

        @Override
        public JSONObject toJson(LaunchData.TimeRange timeRange) {
            try {
                return new JSONObject()
                        .put("startTime", timeRange.startTime)
                        .put("endTime", timeRange.endTime)
                        .put("isFullDay", timeRange.isFullDay);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * One launcher grid item. It is recursive, because subGridDataLst is parsed with this same
     * parser. intentParams must be an array of key/value IntentItem objects; the legacy object
     * form is handled only in transferOldLaunchData.
     */
    private static final JsonParser<GridData> PARSER_GRID_DATA = new JsonParser<GridData>() {

        @Override
        public GridData onParse(JSONObject jsonObject) {

            // gridId, isFirstItem and nextAppOpenID form the launch chain that clientDataChanged
            // and getDispatchLinks walk.
            return new GridData(
                    jsonObject.optInt("mode"),
                    jsonObject.optInt("itemType"),
                    jsonObject.optInt("gridId"),
                    jsonObject.optString("gridLabel"),
                    jsonObject.optString("gridDesc"),
                    jsonObject.optString("gridIcon"),
                    jsonObject.optString("gridBg"),
                    jsonObject.optInt("location"),
                    jsonObject.optInt("gridSize"),
                    jsonObject.optString("packageName"),
                    jsonObject.optString("componentName"),
                    ParserUtil.parseList(jsonObject.optJSONArray("sections"), PARSER_SECTION),
                    ParserUtil.parseStringList(jsonObject.optJSONArray("gridPictures")),
                    ParserUtil.parseList(jsonObject.optJSONArray("subGridDataLst"), PARSER_GRID_DATA),
                    jsonObject.optInt("timeOut"),
                    jsonObject.optInt("nextAppOpenID"),
                    jsonObject.optBoolean("isFirstItem"),
                    ParserUtil.parseList(jsonObject.optJSONArray("intentParams"), PARSER_INTENT_DATA),
                    jsonObject.optInt("appID"),
                    jsonObject.optString("appMode"),
                    ParserUtil.parseStringList(jsonObject.optJSONArray("interactiveModeLst")),
                    jsonObject.optString("interactiveNotify"),
                    jsonObject.optInt("daemon"),
                    jsonObject.optInt("csStatus")
            );
        }

        // Mirrors onParse key for key, writing intentParams as an array, the only form onParse
        // accepts.
        @Override
        public JSONObject toJson(GridData gridData) {
            try {
                return new JSONObject()
                        .put("mode", gridData.mode)
                        .put("itemType", gridData.itemType)
                        .put("gridId", gridData.gridId)
                        .put("gridLabel", gridData.gridLabel)
                        .put("gridDesc", gridData.gridDesc)
                        .put("gridIcon", gridData.gridIcon)
                        .put("gridBg", gridData.gridBg)
                        .put("location", gridData.location)
                        .put("gridSize", gridData.gridSize)
                        .put("packageName", gridData.packageName)
                        .put("componentName", gridData.componentName)
                        .put("sections", ParserUtil.toJson(gridData.sections, PARSER_SECTION))
                        .put("gridPictures", ParserUtil.stringListToJson(gridData.gridPictures))
                        .put("subGridDataLst", ParserUtil.toJson(gridData.subGridDataLst, PARSER_GRID_DATA))
                        .put("timeOut", gridData.timeOut)
                        .put("nextAppOpenID", gridData.nextAppOpenID)
                        .put("isFirstItem", gridData.isFirstItem)
                        .put("intentParams", ParserUtil.toJson(gridData.intentParams, PARSER_INTENT_DATA))
                        .put("appID", gridData.appID)
                        .put("appMode", gridData.appMode)
                        .put("interactiveModeLst", ParserUtil.stringListToJson(gridData.interactiveModeLst))
                        .put("interactiveNotify", gridData.interactiveNotify)
                        .put("daemon", gridData.daemon)
                        .put("csStatus", gridData.csStatus);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }
    };
    /**
     * A single intent extra stored as a string key and a string value.
     */
    private static final JsonParser<GridData.IntentItem> PARSER_INTENT_DATA = new JsonParser<GridData.IntentItem>() {
        @Override
        public GridData.IntentItem onParse(JSONObject jsonObject) {
            return new GridData.IntentItem(jsonObject.optString("intentKey"),
                    jsonObject.optString("intentValue"));
        }

        @Override
        public JSONObject toJson(GridData.IntentItem intentItem) {
            try {
                return new JSONObject()
                        .put("intentKey", intentItem.intentKey)
                        .put("intentValue", intentItem.intentValue);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Weather display fields, reused unchanged inside H5CoverData by PARSER_H5.
     */
    private static final JsonParser<LaunchData.Weather> PARSER_WEATHER_DATA = new JsonParser<LaunchData.Weather>() {
        @Override
        public LaunchData.Weather onParse(JSONObject jsonObject) {

            return new LaunchData.Weather(jsonObject.optString("imgGifUrl"),
                    jsonObject.optString("weatherDec"),
                    jsonObject.optString("imgPngUrl")
                    );
        }

        @Override
        public JSONObject toJson(LaunchData.Weather weather) {
            try {
                return new JSONObject()
                        .put("imgGifUrl", weather.imgGifUrl)
                        .put("imgPngUrl", weather.imgPngUrl)
                        .put("weatherDec", weather.weatherDec);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Region, country and city strings, shared by LaunchData and H5CoverData.
     */
    private static final JsonParser<LaunchData.Location> PARSER_LOCATION_DATA = new JsonParser<LaunchData.Location>() {
        @Override
        public LaunchData.Location onParse(JSONObject jsonObject) {

            return new LaunchData.Location(jsonObject.optString("region"),
                    jsonObject.optString("country"),
                    jsonObject.optString("city")
                    );
        }

        @Override
        public JSONObject toJson(LaunchData.Location location) {
            try {
                return new JSONObject()
                        .put("region", location.region)
                        .put("country", location.country)
                        .put("city", location.city);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Attributes for play type 1, chosen by PARSER_SECTION.jsonToAttr.
     */
    private static final JsonParser<Section.WebAttr> PARSER_WEB_ATTR = new JsonParser<Section.WebAttr>() {
        @Override
        public Section.WebAttr onParse(JSONObject jsonObject) {
            return new Section.WebAttr(
                    jsonObject.optLong("templateId"),
                    jsonObject.optLong("productId"),
                    jsonObject.optString("playUrl"),
                    jsonObject.optString("editUrl"),
                    jsonObject.optString("html5CacheUrl"),
                    jsonObject.optInt("width"),
                    jsonObject.optInt("height")
            );
        }

        @Override
        public JSONObject toJson(Section.WebAttr web) {
            try {
                return new JSONObject()
                        .put("templateId", web.templateId)
                        .put("productId", web.productId)
                        .put("playUrl", web.playUrl)
                        .put("editUrl", web.editUrl)
                        .put("html5CacheUrl", web.html5CacheUrl)
                        .put("width", web.width)
                        .put("height", web.height);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Attributes for play type 2: the WebAttr fields plus a video rectangle (x, y, w, h), a video
     * source and stream connection fields.
     */
    private static final JsonParser<Section.WebVideoAttr> PARSER_WEB_VIDEO_ATTR = new JsonParser<Section.WebVideoAttr>() {
        @Override
        public Section.WebVideoAttr onParse(JSONObject jsonObject) {
            return new Section.WebVideoAttr(
                    jsonObject.optLong("templateId"),
                    jsonObject.optLong("productId"),
                    jsonObject.optString("playUrl"),
                    jsonObject.optString("editUrl"),
                    jsonObject.optString("html5CacheUrl"),
                    jsonObject.optInt("width"),
                    jsonObject.optInt("height"),
                    jsonObject.optInt("x"),
                    jsonObject.optInt("y"),
                    jsonObject.optInt("w"),
                    jsonObject.optInt("h"),
                    jsonObject.optString("videoUrl"),
                    jsonObject.optString("videoThumb"),
                    jsonObject.optBoolean("fullscreen"),
                    jsonObject.optBoolean("isStream"),
                    jsonObject.optString("name"),
                    jsonObject.optString("streamHost"),
                    jsonObject.optString("streamUser"),
                    jsonObject.optString("streamPass"),
                    jsonObject.optString("streamDid"),
                    jsonObject.optString("streamType"),
                    jsonObject.optString("streamMip")
            );
        }

        @Override
        public JSONObject toJson(Section.WebVideoAttr webVideo) {
            try {
                return new JSONObject()
                        .put("templateId", webVideo.templateId)
                        .put("productId", webVideo.productId)
                        .put("playUrl", webVideo.playUrl)
                        .put("editUrl", webVideo.editUrl)
                        .put("html5CacheUrl", webVideo.html5CacheUrl)
                        .put("width", webVideo.width)
                        .put("height", webVideo.height)
                        .put("x", webVideo.x)
                        .put("y", webVideo.y)
                        .put("w", webVideo.w)
                        .put("h", webVideo.h)
                        .put("videoUrl", webVideo.videoUrl)
                        .put("videoThumb", webVideo.videoThumb)
                        .put("fullscreen", webVideo.fullscreen)
                        .put("isStream", webVideo.isStream)
                        .put("name", webVideo.name)
                        .put("streamHost", webVideo.streamHost)
                        .put("streamUser", webVideo.streamUser)
                        .put("streamPass", webVideo.streamPass)
                        .put("streamDid", webVideo.streamDid)
                        .put("streamType", webVideo.streamType)
                        .put("streamMip", webVideo.streamMip);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * A playable section. playType and interactEvent travel as strings in JSON and as ints in
     * Section, converted by Section's helpers, and playType also decides how playAttrs is parsed.
     */
    public static final JsonParser<Section> PARSER_SECTION = new JsonParser<Section>() {
        @Override
        public Section onParse(JSONObject jsonObject) {
            String playTypeStr = jsonObject.optString("playType");
            int playType = Section.playTypeFromString(playTypeStr);
            JSONObject attrJo = jsonObject.optJSONObject("playAttrs");
            int interactiveEvent = Section.interactEventFromString(
                    jsonObject.optString("interactEvent"));
            // duration is read as a double with a default of 0 and narrowed to float.
            return new Section(playType,
                    jsonToAttr(playType, attrJo),
                    jsonObject.optLong("scheduleId"),
                    jsonObject.optString("sectionType"),
                    jsonObject.optLong("sectionId"),
                    jsonObject.optString("etag"),
                    jsonObject.optLong("modifyTime"),
                    jsonObject.optString("bigTplSnap"),
                    jsonObject.optString("thumbUrl"),
                    (float) jsonObject.optDouble("duration", 0),
                    jsonObject.optInt("cachePolicy"),
                    jsonObject.optString("adSector"),
                    jsonObject.optInt("playOrder"),
                    jsonObject.optInt("minPlayCount"),
                    jsonObject.optString("tplName"),
                    jsonObject.optBoolean("shouldCacheThumb"),
                    interactiveEvent);
        }

        @Override
        public JSONObject toJson(Section section) {
            try {
                String playType = Section.playTypeToString(section.playType);
                return new JSONObject()
                        .put("playType", playType)
                        .put("sectionId", section.sectionId)
                        .put("modifyTime", section.modifyTime)
                        .put("etag", section.etag)
                        .put("bigTplSnap", section.bigTplSnap)
                        .put("thumbUrl", section.thumbUrl)
                        .put("duration", section.duration)
                        .put("scheduleId", section.scheduleId)
                        .put("sectionType", section.sectionType)
                        .put("cachePolicy", section.cachePolicy)
                        .put("adSector", section.adSector)
                        .put("playOrder", section.playOrder)
                        .put("minPlayCount", section.minPlayCount)
                        .put("tplName", section.tplName)
                        .put("shouldCacheThumb", section.shouldCacheThumb)
                        .put("playAttrs", attrToJson(section.playAttrs))
                        .put("interactEvent", Section.interactEventToString(section.interactEvent));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        // Chooses the serializer by runtime class, testing WebVideoAttr before WebAttr. The
        // written object carries no type tag, so on read jsonToAttr relies on playType. Any other
        // PlayAttr class is stored as null.
        private JSONObject attrToJson(Section.PlayAttr attr) throws JSONException {
            if (attr == null)
                return null;
            else if (attr instanceof Section.WebVideoAttr) {
                Section.WebVideoAttr webVideoAttr = (Section.WebVideoAttr) attr;
                return PARSER_WEB_VIDEO_ATTR.toJson(webVideoAttr);
            } else if (attr instanceof Section.WebAttr) {
                Section.WebAttr webAttr = (Section.WebAttr) attr;
                return PARSER_WEB_ATTR.toJson(webAttr);
            } else
                return null;
        }

        // Maps playType to an attribute parser: 1 gives WebAttr and 2 gives WebVideoAttr. Any
        // other value, or a missing playAttrs object, gives null.
        private Section.PlayAttr jsonToAttr(int playType, JSONObject attrs) {
            if (attrs == null)
                return null;
            switch (playType) {
                case 1:
                    return PARSER_WEB_ATTR.onParse(attrs);
                case 2:
                    return PARSER_WEB_VIDEO_ATTR.onParse(attrs);
                default:
                    return null;
            }
        }
    };


    /**
     * Format of the H5CoverData copy saved under KEY_H5, a reduced view of LaunchData built by
     * coverLaunchToH5Data.
     */
    public static final JsonParser<H5CoverData> PARSER_H5 = new JsonParser<H5CoverData>() {
        @Override
        public H5CoverData onParse(JSONObject jsonObject) {
            return new H5CoverData(
                    ParserUtil.parseList(jsonObject.optJSONArray("appAreas"), PARSER_APP_DATA),
                    ParserUtil.parseObject(jsonObject.optJSONObject("weather"), PARSER_WEATHER_DATA),
                    ParserUtil.parseObject(jsonObject.optJSONObject("location"), PARSER_LOCATION_DATA),
                    jsonObject.optString("shopLogo"),
                    jsonObject.optString("shopAddress"),
                    jsonObject.optString("bgUrl"),
                    jsonObject.optString("loadResourcesType"),
                    jsonObject.optString("loadResourcesUrl")
            );
        }

        @Override
        public JSONObject toJson(H5CoverData data) {
            try {
                return new JSONObject()
                        .put("appAreas", ParserUtil.toJson(data.appAreas, PARSER_APP_DATA))
                        .put("weather", ParserUtil.toJson(data.weather, PARSER_WEATHER_DATA))
                        .put("location", ParserUtil.toJson(data.location, PARSER_LOCATION_DATA))
                        .put("shopLogo", data.shopLogo)
                        .put("shopAddress", data.shopAddress)
                        .put("bgUrl", data.bgUrl)
                        .put("loadResourcesType", data.loadResourcesType)
                        .put("loadResourcesUrl", data.loadResourcesUrl);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Unlike GridData, itemType is a string here, produced by GridData.itemTypeToString.
     */
    public static final JsonParser<H5CoverData.AppItem> PARSER_APP_DATA = new JsonParser<H5CoverData.AppItem>() {
        @Override
        public H5CoverData.AppItem onParse(JSONObject jsonObject) {
            return new H5CoverData.AppItem(
                    jsonObject.optString("itemType"),
                    jsonObject.optInt("gridId"),
                    jsonObject.optString("gridLabel"),
                    jsonObject.optString("gridDesc"),
                    jsonObject.optString("gridIcon"),
                    jsonObject.optString("gridBg"),
                    jsonObject.optInt("appID"),
                    ParserUtil.parseStringList(jsonObject.optJSONArray("interactiveModeLst")),
                    jsonObject.optString("interactiveNotify")
            );
        }

        @Override
        public JSONObject toJson(H5CoverData.AppItem appItem) {
            try {
                return new JSONObject()
                        .put("itemType", appItem.itemType)
                        .put("gridId", appItem.gridId)
                        .put("gridLabel", appItem.gridLabel)
                        .put("gridDesc", appItem.gridDesc)
                        .put("gridIcon", appItem.gridIcon)
                        .put("gridBg", appItem.gridBg)
                        .put("appID", appItem.appID)
                        .put("interactiveModeLst", ParserUtil.stringListToJson(appItem.interactiveModeLst))
                        .put("interactiveNotify", appItem.interactiveNotify);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Storage converters pairing KvStorage with the JSON parsers above.
     */
    private static KvStorage.DataConvert<LaunchData> CONVERT_LAUNCH =
            new KvStorage.JsonConvert<>(PARSER_LAUNCH);

    public static KvStorage.DataConvert<H5CoverData> CONVERT_H5 =
            new KvStorage.JsonConvert<>(PARSER_H5);

    /**
     * Double-checked lazy singleton: the unsynchronized read returns at once after the first
     * build, and the locked recheck keeps two racing threads from each creating an instance.
     */
    public static LaunchHelper get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (LaunchHelper.class) {
            if (sSelf == null) {
                sSelf = new LaunchHelper();
            }
        }
        return sSelf;
    }

    /**
     * Migrates launch data from the legacy "ClientInfo" SharedPreferences file into KvStorage
     * under KEY_LAUNCH. Returns null only when that file does not exist. Otherwise it returns the
     * file even when "client_data" is empty or fails to parse, so the caller gets the legacy file
     * whatever the outcome of the copy.
     */
    public static File transferOldLaunchData(Context context, KvStorage kvStorage) {
        // The path is built by hand as the data directory's shared_prefs/ClientInfo.xml, the file
        // behind getSharedPreferences("ClientInfo"), and is checked before those preferences are
        // opened.
        File oldSp = new File(context.getFilesDir().getParentFile(), "shared_prefs/ClientInfo.xml");
        if (!oldSp.exists()) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences("ClientInfo", Context.MODE_PRIVATE);
        String json = sp.getString("client_data", null);
        if (TextUtils.isEmpty(json)) {
            return oldSp;
        }

        try {
            JSONObject jo = new JSONObject(json);
            JSONArray clientsJa = jo.optJSONArray("clients");
            List<GridData> clients = new ArrayList<>();
            if (clientsJa != null) {
                // Array entries that are not JSON objects are skipped.
                for (int i = 0; i < clientsJa.length(); i++) {
                    JSONObject clientJo = clientsJa.optJSONObject(i);
                    if (clientJo == null) {
                        continue;
                    }
                    // Old format stores intent params as a key/value object
                    JSONObject intentJo = clientJo.optJSONObject("intentParams");
                    // Each key of the old object becomes one IntentItem. A value that getString
                    // rejects is logged and left out, and the other keys are still kept.
                    List<GridData.IntentItem> intentItems = new ArrayList<>();
                    if (intentJo != null) {
                        final Iterator<String> it = intentJo.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            try {
                                String v = intentJo.getString(key);
                                intentItems.add(new GridData.IntentItem(key, v));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // Apart from intentItems, fields are read with the same keys and defaults as
                    // PARSER_GRID_DATA.onParse.
                    GridData item = new GridData(
                            clientJo.optInt("mode"),
                            clientJo.optInt("itemType"),
                            clientJo.optInt("gridId"),
                            clientJo.optString("gridLabel"),
                            clientJo.optString("gridDesc"),
                            clientJo.optString("gridIcon"),
                            clientJo.optString("gridBg"),
                            clientJo.optInt("location"),
                            clientJo.optInt("gridSize"),
                            clientJo.optString("packageName"),
                            clientJo.optString("componentName"),
                            ParserUtil.parseList(clientJo.optJSONArray("sections"),PARSER_SECTION),
                            ParserUtil.parseStringList(clientJo.optJSONArray("gridPictures")),
                            ParserUtil.parseList(clientJo.optJSONArray("subGridDataLst"), PARSER_GRID_DATA),
                            clientJo.optInt("timeOut"),
                            clientJo.optInt("nextAppOpenID"),
                            clientJo.optBoolean("isFirstItem"),
                            intentItems,
                            clientJo.optInt("appID"),
                            clientJo.optString("appMode"),
                            ParserUtil.parseStringList(clientJo.optJSONArray("interactiveModeLst")),
                            clientJo.optString("interactiveNotify"),
                            clientJo.optInt("daemon"),
                            clientJo.optInt("csStatus")
                            );
                    clients.add(item);
                }
            }

            // The legacy data has no screenApps or schedulers, so both are null; the remaining
            // fields use PARSER_LAUNCH's keys.
            LaunchData launchData = new LaunchData(
                    jo.optLong("dataVersion"),
                    clients,
                    null,
                    null,
                    ParserUtil.parseObject(jo.optJSONObject("weather"), PARSER_WEATHER_DATA),
                    ParserUtil.parseObject(jo.optJSONObject("location"), PARSER_LOCATION_DATA),
                    jo.optString("loadH5Url"),
                    jo.optString("backMode"),
                    jo.optBoolean("isShowTime"),
                    jo.optString("launchTheme"),
                    jo.optString("shopLogo"),
                    jo.optString("shopAddress"),
                    jo.optString("bgUrl"),
                    jo.optString("loadResourcesType"),
                    jo.optString("loadResourcesUrl"),
                    jo.optString("backTheme"),
                    jo.optInt("row"),
                    jo.optInt("column")
            );
            // Saved with saveData rather than the saveDataAsync used elsewhere in this class.
            kvStorage.saveData(KEY_LAUNCH, CONVERT_LAUNCH, launchData);

        } catch (JSONException e) {
            // A malformed top-level JSON string aborts the copy. Nothing is saved, but the file is
            // still returned below.
            e.printStackTrace();
        }


        return oldSp;
    }

    private ScreenDataHelper mScreenDataHelper;
    /**
     * Current data as given to listeners. Its client list is the reordered launch chain, or a
     * single default app when the received list is empty. It is null only until the first
     * clientDataChanged.
     */
    private LaunchData mLaunchData;
    private final KvStorage mKvStorage;
    private ModifyList<DataListener> mDataListeners;
    /**
     * Pending ApiLauncherTwo request. It is cleared when its callback runs or when
     * cancelInteractiveTask cancels it.
     */
    private Task mApiGetLaunchDataTask;
    /**
     * Stored data is read on mDbLoop; results are applied on mMainLoop.
     */
    private final MessageLoop mDbLoop;
    private final MessageLoop mMainLoop;
    /**
     * Gate for checkClientGridData. Each refresh trigger sets it, and it is cleared only when a
     * request is actually issued, so calls without a new trigger return early.
     */
    private boolean mNeedLoadPlayTask;
    /**
     * Private; instances come only from get(). Collaborators are taken from their own singletons
     * here, so ScreenDataHelper.get() and KvStorage.get() must work when get() is first called.
     */
    private LaunchHelper() {
        mScreenDataHelper = ScreenDataHelper.get();
        mKvStorage = KvStorage.get();
        mDataListeners = new ModifyList<>();
        mDbLoop = App.getDbLoop();
        mMainLoop = App.getMainLoop();
    }

    public LaunchData getLaunchData() {
        return mLaunchData;
    }

    /**
     * Falls back to "back_next", the same value the default data uses, when no data has been
     * applied yet.
     */
    public String getBackMode() {
        return mLaunchData == null ? "back_next" : mLaunchData.backMode;
    }

    /**
     * Module start-up. The stored read is posted to the database loop, so init returns before any
     * data is available; markInited is called later from didGotInitData.
     */
    @Override
    protected void init() {
        L.d("launch", "%s~ init...", TAG);
        mDbLoop.postTask(Earl.bind(readInitData, this));
    }

    /**
     * Runs on mDbLoop. The read result is posted to mMainLoop and applied there, not on the
     * database thread.
     */
    private void readInitData() {
        final LaunchData launchData = mKvStorage.readData(KEY_LAUNCH, CONVERT_LAUNCH);
        mMainLoop.postTask(Earl.bind(didGotInitData, this, launchData));
    }

    /**
     * Registers the three refresh sources and applies the stored data without writing it back
     * (fromStorage true). It then arms the gate and asks the server. mNeedLoadPlayTask is set
     * after clientDataChanged so this first check passes the gate, and markInited comes last.
     */
    private void didGotInitData(LaunchData data) {
        mScreenDataHelper.addScreenListener(mScreenListener);
        ImClient.get().addListener(mImListener);
        DispatchClient.get().addListener(mDispatchListener);

        clientDataChanged(data, true);
        mNeedLoadPlayTask = true;
        checkClientGridData();
        markInited();
    }

    /**
     * Passes ScreenDataHelper to Module.initAfter. This class reads its screen info for the bind
     * state and the default app.
     */
    public void start() {
        initAfter(mScreenDataHelper);
    }

    /**
     * Builds a readable dump of the scheduler list, logs it and returns it, or returns null when
     * there is no data or no schedulers. Each scheduler gets a header line with its id and mode,
     * then its time ranges formatted by CalenderUtil in the scheduler's mode, with a "fullday-"
     * prefix where flagged. Last comes one line per app, or "  No App".
     */
    public String getTimerTaskLinks() {
        if (mLaunchData == null)
            return null;
        List<LaunchData.Scheduler> taskLst = mLaunchData.schedulers;
        if (taskLst == null || taskLst.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Timerange schedules:\n");
        for (LaunchData.Scheduler scheduler : taskLst) {
            sb.append(" id[").append(scheduler.schedulerId).append(LaunchData.Scheduler.modeToString(scheduler.mode)).append(" - ");
            if (scheduler.timeRanges == null || scheduler.timeRanges.isEmpty()) {
                sb.append("no range!\n");
            } else {
                sb.append('[');
                for (LaunchData.TimeRange timeRange : scheduler.timeRanges) {
                    if (timeRange.isFullDay) {
                        sb.append("fullday-");
                    }
                    sb.append(CalenderUtil.toModeString(timeRange.startTime, scheduler.mode)).append("~")
                            .append(CalenderUtil.toModeString(timeRange.endTime, scheduler.mode)).append(", ");
                }
                sb.append("]\n");
            }
            if(scheduler.schedulers == null || scheduler.schedulers.isEmpty()){
                sb.append("  No App\n");
            }else {
                for (GridData gridData :scheduler.schedulers){
                    sb.append("  ");
                    sb.append(" appID:").append(gridData.appID);
                    sb.append(" appName:").append(gridData.gridLabel);
                    sb.append(" appPackage:").append(gridData.packageName);
                    sb.append('\n');
                }
            }
        }
        L.i("launch", "~ %s Launch timer dispatch %s", TAG, sb.toString());
        return sb.toString();
    }

    /**
     * Returns the launch chain as labels joined by "--", or null when there are no clients.
     * Example: A (id 3, first, next 8) and B (id 8, next 3) give "A--B--"; the walk stops at 3
     * because that entry was already removed.
     */
    public String getDispatchLinks() {
        if (mLaunchData == null)
            return null;
        if (mLaunchData.clients == null || mLaunchData.clients.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        final List<GridData> gridDataLst = mLaunchData.clients;
        final SparseArray<GridData> appIdMaps = new SparseArray<>();
        int firstId = 0;
        for (GridData gridData : gridDataLst) {
            // If several items are flagged first, the last one wins; if none is, the walk starts
            // at gridId 0.
            if (gridData.isFirstItem) {
                firstId = gridData.gridId;
            }
            // append replaces the value of an existing key, so a duplicate gridId keeps only the
            // later item.
            appIdMaps.append(gridData.gridId, gridData);
        }
        int nextId = firstId;
        while (true) {
            GridData gridData = appIdMaps.get(nextId);
            if(gridData ==null){
                break;
            }
            // Removing each visited entry ends the loop on a cycle, such as the default app whose
            // nextAppOpenID points back to its own id 1111.
            appIdMaps.remove(gridData.gridId);
            nextId = gridData.nextAppOpenID;
            sb.append(gridData.gridLabel).append("--");
        }
        L.i("launch", "~ %s Launch data dispatch %s", TAG, sb.toString());
        return sb.toString();
    }

    /**
     * Decides whether to fetch launch data from the server. It stops in four cases: the screen is
     * missing or not bound (bindState 1), no trigger has armed mNeedLoadPlayTask, no dispatch
     * version is known, or the current dataVersion already reaches the "get_app_list_v2" version.
     * In all of them the flag is left as it was, so a later call can still fetch.
     */
    public void checkClientGridData() {
        ScreenInfo screenInfo = mScreenDataHelper.getScreenInfo();
        L.e("launch", "%s~ checkClientGridData screenInfo=%s ApiTask =%s mNeedLoadPlayTask=%d", TAG, screenInfo, mApiGetLaunchDataTask, mNeedLoadPlayTask ? 1 : 0);
        if (screenInfo == null || screenInfo.bindState != 1) {
            L.e("launch", "%s~ checkClientGridData screen info ex ...", TAG);
            return;
        }
        if (!mNeedLoadPlayTask) {
            L.e("launch", "%s~ checkClientGridData busy ...", TAG);
            return;
        }
        DispatchVersion data = DispatchClient.get().getVersion();
        if (data == null) {
            return;
        }
        DispatchVersion.Version version = data.get("get_app_list_v2");
        // Example: current dataVersion 12 with dispatch version 12 skips the fetch, and version 13
        // fetches. A missing or non-positive version, or no data yet, fetches. The default data
        // has dataVersion 0, so any positive version replaces it.
        if (version != null && version.version > 0 && mLaunchData != null && mLaunchData.dataVersion >= version.version) {
            L.e("launch", "%s~ checkClientGridData  api   oldVersion=%s newVersion =" + version.version, TAG, mLaunchData.dataVersion);
            return;
        }
        // Cleared before the request, so repeated calls with no new trigger log busy instead of
        // issuing another request.
        mNeedLoadPlayTask = false;
        // The response arrives through didObtainClientData; the task is kept so
        // cancelInteractiveTask can cancel it.
        mApiGetLaunchDataTask = new ApiLauncherTwo(screenInfo.screenId).makeRequest(Earl.bind(didObtainClientData, this));
    }

    /**
     * Screen info changes are routed to checkDataByScreenInfoChanged.
     */
    private ScreenDataHelper.ScreenImpl mScreenListener = new ScreenDataHelper.ScreenImpl() {
        @Override
        public void onScreenInfoChange(ScreenInfo screenInfo) {
            L.d("launch", "%s~screen info change", TAG);
            checkDataByScreenInfoChanged();
        }
    };

    /**
     * bindState 2 clears the data: clientDataChanged(null, false) installs and saves the default
     * app set, and any pending request is cancelled. Any other state arms the gate and rechecks,
     * which fetches only when the screen is bound.
     */
    private void checkDataByScreenInfoChanged() {
        ScreenInfo currentScreenInfo = mScreenDataHelper.getScreenInfo();
        if(currentScreenInfo !=null && currentScreenInfo.bindState == 2){
            L.d("launch","%s~ check screen unbind clear data ",TAG);
            clientDataChanged(null,false);
            cancelInteractiveTask();
            return ;
        }
        mNeedLoadPlayTask = true;
        checkClientGridData();
    }

    /**
     * Applies new launch data, and fromStorage true skips writing it back. It returns early when
     * the data equals mLaunchData. Otherwise listeners get a copy whose clients are the launch
     * chain, the H5 copy is rebuilt, and the raw clientData is saved, not the reordered copy.
     */
    private void clientDataChanged(LaunchData clientData, boolean fromStorage) {
        if(mLaunchData !=null && mLaunchData.equals(clientData)){
            return ;
        }
        mLaunchData = clientData;
        // Null or empty data is replaced by a default set: one app from getDefaultFirstApp if its
        // package can be launched, otherwise an empty list. The set has dataVersion 0, backMode
        // "back_next", isShowTime true and row and column -1.
        if (clientData == null || clientData.clients == null || clientData.clients.size() == 0) {
            GridData defaultGridData = getDefaultFirstApp();
            final List<GridData> gridDataLst = new ArrayList<>();
            if (defaultGridData != null) {
                gridDataLst.add(defaultGridData);
            }
            LaunchData launchData = new LaunchData(0, gridDataLst,
                    null,null,null,null
                    ,null, "back_next",
                    true, null,null,null,
                    null,null,null,null,-1,-1
                    );
            for (DataListener dataListener : mDataListeners)
                dataListener.onClientDataChange(launchData);
            L.i("launch", "~ %s [clientDataChanged]  data null add default", TAG);
            // On this path the H5 copy and the save both use the default set, whereas the
            // non-empty path stores clientData.
            coverLaunchToH5Data(launchData);
            if (!fromStorage) {
                mKvStorage.saveDataAsync(KEY_LAUNCH,
                        CONVERT_LAUNCH, launchData,null);
            }
            mLaunchData = launchData;
            return;
        }
        final List<GridData> clients = clientData.clients;

        List<GridData> gridDataLst = new ArrayList<>();
        final SparseArray<GridData> appIdMaps = new SparseArray<>();
        // Same walk as getDispatchLinks. Clients are indexed by gridId, with later duplicates
        // replacing earlier ones, and the walk starts at the last isFirstItem or at gridId 0. It
        // follows nextAppOpenID, dropping each visited entry so a cycle ends. Items not reached
        // from the start are left out of what listeners see.
        int firstId = 0;
        for (GridData gridData : clients) {
            if (gridData.isFirstItem) {
                firstId = gridData.gridId;
                L.i("launch", "~ %s [clientDataChanged]  first item = %s ", TAG, gridData.gridLabel);
            }
            appIdMaps.append(gridData.gridId, gridData);
        }
        int nextId = firstId;
        while (true) {
            GridData gridData = appIdMaps.get(nextId);
            if(gridData ==null){
                break;
            }
            gridDataLst.add(gridData);
            appIdMaps.remove(gridData.gridId);
            nextId = gridData.nextAppOpenID;
            L.i("launch", "~ %s [clientDataChanged] launch package=%s ", TAG, gridData.packageName);
        }
        // A chain that yields nothing falls back to the default app, for example when no item is
        // flagged first and none has gridId 0.
        if (gridDataLst.isEmpty()) {
            L.i("launch", "~ %s [clientDataChanged] server source ex play default ", TAG);
            GridData gridData = getDefaultFirstApp();
            if (gridData != null) {
                gridDataLst.add(gridData);
            }
        }
        // Every field except clients is copied unchanged from clientData.
        LaunchData launchData = new LaunchData(clientData.dataVersion,
                gridDataLst,
                clientData.screenApps, clientData.schedulers, clientData.weather, clientData.location,
                clientData.loadH5Url, clientData.backMode, clientData.isShowTime, clientData.launchTheme,
                clientData.shopLogo, clientData.shopAddress, clientData.bgUrl, clientData.loadResourcesType,
                clientData.loadResourcesUrl, clientData.backTheme, clientData.row, clientData.column
        );
        mLaunchData = launchData;
        for (DataListener dataListener : mDataListeners)
            dataListener.onClientDataChange(launchData);
        // Built from clientData, so the H5 app list holds every received client in received order,
        // not only the chain.
        coverLaunchToH5Data(clientData);
        if (!fromStorage) {
            mKvStorage.saveDataAsync(KEY_LAUNCH, CONVERT_LAUNCH, clientData,null);
        }
    }

    /**
     * Derives the H5CoverData copy. Each client becomes an AppItem with itemType turned into a
     * string, and the shop, background and resource fields are copied. Null weather or location
     * become objects with all-null fields, so the stored copy has both. Null input saves null
     * under KEY_H5.
     */
    private void coverLaunchToH5Data(LaunchData launchData) {
        if (launchData == null) {
            mKvStorage.saveDataAsync(KEY_H5, CONVERT_H5,null,null);
            return;
        }
        List<H5CoverData.AppItem> appItemLst = null;
        // No clients leaves appItemLst null rather than an empty list.
        if (launchData.clients != null && launchData.clients.size() > 0) {
            appItemLst = new ArrayList<>();
            for (GridData gridData : launchData.clients) {
                H5CoverData.AppItem item = new H5CoverData.AppItem(
                        GridData.itemTypeToString(gridData.itemType),
                        gridData.gridId,
                        gridData.gridLabel,
                        gridData.gridDesc,
                        gridData.gridIcon,
                        gridData.gridBg,
                        gridData.appID,
                        gridData.interactiveModeLst,
                        gridData.interactiveNotify
                );
                appItemLst.add(item);
            }
        }
        LaunchData.Weather weather = launchData.weather;
        if (weather == null) {
            weather = new LaunchData.Weather(null, null, null);
        }


        LaunchData.Location location = launchData.location;
        if (location == null)
            location = new LaunchData.Location(null, null, null);

        H5CoverData h5CoverData = new H5CoverData(appItemLst, weather, location,launchData.shopLogo,
                launchData.shopAddress,launchData.bgUrl,launchData.loadResourcesType,launchData.loadResourcesUrl);
        mKvStorage.saveDataAsync(KEY_H5, CONVERT_H5, h5CoverData,null);

    }

    /**
     * Without screen info a fixed fallback package name is used; otherwise it is the screen's
     * mainPackageName. Either way the result is null if that package has no launch intent.
     */
    private GridData getDefaultFirstApp() {
        ScreenInfo screenInfo = mScreenDataHelper.getScreenInfo();
        if (screenInfo == null) {
            L.i("launch", "~ %s [getDefaultFirstApp]  screen info null ", TAG);
            return changeToDefaultMainApp("com.dorsazo.player");
        } else {
            L.i("launch", "~ %s [getDefaultFirstApp]  screen info default app %s", TAG, screenInfo.mainPackageName);
            return changeToDefaultMainApp(screenInfo.mainPackageName);
        }
    }

    /**
     * Builds a one-item chain: gridId 1111, nextAppOpenID 1111 and isFirstItem true. The chain
     * walk therefore starts at it and stops after it once its entry is removed. Most other fields
     * are null or -1.
     */
    private GridData changeToDefaultMainApp(String name) {
        Intent intentPackage = getLaunchIntentForPackageName(name);
        if (intentPackage == null) {
            L.i("launch", "~ %s [changeToDefaultMainApp]  no app in system for name %s ", TAG, name);
            return null;
        }
        return new GridData(-1, GridData.TYPE_BUTTON, 1111, null,
                null, null, null, -1, -1, name, null,
                null, null, null, 0L, 1111, true, null, -1,
                null, null, null, -1, -1
                );
    }

    /**
     * PackageManager.getLaunchIntentForPackage returns null when the package is not installed or
     * has no launcher activity.
     */
    private Intent getLaunchIntentForPackageName(String packageName) {
        PackageManager packageManager = App.getAppContext().getPackageManager();
        return packageManager.getLaunchIntentForPackage(packageName);
    }

    /**
     * Only server command messages matter: messages that optServerCmdJson yields no JSON for are
     * ignored, and the "cmd" field goes to newImMessage. State changes are ignored.
     */
    private ImListener mImListener = new ImListener() {

        @Override
        public void onStateChanged(int state) {

        }

        @Override
        public void onNewMsg(String msgId, String msg) {
            JSONObject data = ImClient.optServerCmdJson(msg);
            if (data == null)
                return;
            String cmd = data.optString("cmd");
            newImMessage(cmd);
        }
    };

    /**
     * A new dispatch version arms the gate and rechecks, and checkClientGridData then compares
     * dataVersion with the "get_app_list_v2" entry. Sub-version changes are ignored.
     */
    private DispatchListener mDispatchListener = new DispatchListener() {

        @Override
        public void onVersionChanged(DispatchVersion newDispatching) {
            mNeedLoadPlayTask = true;
            checkClientGridData();
        }

        @Override
        public void onSubVersionChanged(long l, DispatchVersion dispatchVersion) {

        }
    };


    /**
     * Only "launcherinfo_update" forces a recheck. It still passes through the version comparison,
     * so an unchanged version does not refetch.
     */
    private void newImMessage(String cmd) {
        if ("launcherinfo_update".equals(cmd)) {
            mNeedLoadPlayTask = true;
            checkClientGridData();
        }
    }

    /**
     * Cancels and forgets the pending request; called when the screen becomes unbound.
     */
    private void cancelInteractiveTask() {
        if (mApiGetLaunchDataTask != null) {
            mApiGetLaunchDataTask.cancel();
            mApiGetLaunchDataTask = null;
        }
    }

    /**
     * Closure descriptors. Earl.bind pairs one with an instance and arguments so the call can be
     * posted to a MessageLoop or passed as a request callback, and each run only forwards to the
     * private method of the same name.
     */
    private static final Method0_0<LaunchHelper, Void> readInitData = new Method0_0<LaunchHelper, Void>(LaunchHelper.class, "readInitData") {
        @Override
        public Void run(LaunchHelper instance, Params0 params) {
            instance.readInitData();
            return null;
        }
    };


    private static final Method1_0<LaunchHelper, Void, LaunchData> didGotInitData = new Method1_0<LaunchHelper, Void, LaunchData>(LaunchHelper.class, "didGotInitData") {
        @Override
        public Void run(LaunchHelper instance, Params1<LaunchData> params) {
            instance.didGotInitData(params.p1);
            return null;
        }
    };



    /**
     * Callback for ApiLauncherTwo, receiving the parsed data and a NetCoreException that is
     * non-null on failure.
     */
    private static final Method2_0<LaunchHelper, Void, LaunchData, NetCoreException> didObtainClientData = new Method2_0<LaunchHelper, Void, LaunchData, NetCoreException>(LaunchHelper.class, "didObtainClientData") {
        @Override
        public Void run(LaunchHelper instance, Params2<LaunchData, NetCoreException> params) {
            instance.didObtainClientData(params.p1, params.p2);
            return null;
        }
    };

    /**
     * Always drops the task reference. On failure the error is printed and the current data stays.
     * mNeedLoadPlayTask is not re-armed here, so the next fetch waits for another trigger.
     */
    private void didObtainClientData(LaunchData data, NetCoreException ex) {
        mApiGetLaunchDataTask = null;
        if (ex != null) {
            ex.printStackTrace();
            return;
        }
        clientDataChanged(data, false);
    }

    /**
     * Null listeners are ignored. A listener is not called when added; it hears only later
     * changes.
     */
    public void addDataListener(DataListener listener) {
        if (listener == null)
            return;
        mDataListeners.add(listener);
    }

    /**
     * Removes a listener added by addDataListener; null is ignored.
     */
    public void moveDataListener(DataListener listener) {
        if (listener == null)
            return;
        mDataListeners.remove(listener);
    }

    /**
     * Receives the applied data, whose clients are the launch chain or the default app set.
     * clientDataChanged calls it each time the data changes.
     */
    public static interface DataListener {
        void onClientDataChange(LaunchData clientData);
    }
}
