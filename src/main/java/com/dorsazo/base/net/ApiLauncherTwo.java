/*
 * Fetches a screen's launcher configuration and turns the JSON reply into a LaunchData tree.
 * requestApi sends the stored screenId through NetCore and hands the reply to PARSER_LAUNCH.
 * PARSER_LAUNCH fans out to the grid, scheduler, weather and location parsers. Grid items nest
 * their own sections and sub_apks through the same grid parser, and sections pick a web or
 * web-video attribute parser by player_style. The parsers are static and shared by every instance;
 * only screenId is per request. Each parser reads fields with opt* calls, so missing keys yield
 * defaults rather than exceptions.
 */
package com.dorsazo.base.net;

import android.graphics.Point;
import android.text.TextUtils;

import ashy.earl.common.data.JsonParser;
import ashy.earl.common.data.ParserUtil;

import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.base.data.Section;
import com.dorsazo.base.util.CalenderUtil;
import com.dorsazo.net.ApiBase;
import com.dorsazo.net.ErrorHandler;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.ResultParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiLauncherTwo extends ApiBase<LaunchData> {

    /**
     * Each nested parser is read when onParse runs, not when this field is initialised, so
     * referring to parsers declared further down is fine.
     */
    private static final JsonParser<LaunchData> PARSER_LAUNCH = new JsonParser<LaunchData>() {

        @Override
        public LaunchData onParse(JSONObject node) {
            JSONObject json_app_info = node.optJSONObject("app_info");
            JSONObject json_weather = node.optJSONObject("weather");
            JSONObject json_location = node.optJSONObject("location");
            // "back_next" is used both when app_info is absent and when it lacks back_mode.
            String backInfo = (json_app_info != null) ? json_app_info.optString("back_mode", "back_next") : "back_next";
            // The -1 row and column values mark only a missing app_info. If app_info exists but
            // lacks item_row, optInt gives 0. Without app_info, show_time falls back to true and
            // user_theme to "ST".
            return new LaunchData(
                    node.optLong("last_version"),
                    ParserUtil.parseList(node.optJSONArray("item_data"), PARSER_GRID_DATA),
                    ParserUtil.parseList(node.optJSONArray("screen_app"), PARSER_GRID_DATA),
                    ParserUtil.parseList(node.optJSONArray("launch_schedules"), PARSER_SCHEDULER),
                    (json_weather != null) ? ParserUtil.parseObject(json_weather, PARSER_WEATHER_DATA) : null,
                    (json_location != null) ? ParserUtil.parseObject(json_location, PARSER_LOCATION_DATA) : null,
                    (json_app_info != null) ? json_app_info.optString("loading_args") : null,
                    backInfo,
                    (json_app_info == null) || json_app_info.optBoolean("show_time", true),
                    (json_app_info != null) ? json_app_info.optString("user_theme", "ST") : "ST",
                    node.optString("shop_logo"),
                    node.optString("shop_address"),
                    (json_app_info != null) ? json_app_info.optString("bg_img") : null,
                    (json_app_info != null) ? json_app_info.optString("loading_type") : null,
                    (json_app_info != null) ? json_app_info.optString("loading_url") : null,
                    (json_app_info != null) ? json_app_info.optString("back_theme") : null,

                    (json_app_info != null) ? json_app_info.optInt("item_row") : -1,
                    (json_app_info != null) ? json_app_info.optInt("item_column") : -1
            );
        }

        @Override
        public JSONObject toJson(LaunchData data) {
            return null;
        }
    };

    /**
     * Maps launch_mode to a numeric mode and collects the time ranges for it. It returns null when
     * a range mode yields no parsable range.
     */
    private static final JsonParser<LaunchData.Scheduler> PARSER_SCHEDULER = new JsonParser<LaunchData.Scheduler>() {
        @Override
        public LaunchData.Scheduler onParse(JSONObject node) {
            // Mode stays 0 with null ranges when launch_mode is missing or matches none of the
            // branches, and such a scheduler is still built.
            int mode = 0;
            String launch_mode = node.optString("launch_mode");
            // Only the value 1 turns keep_timeline on; 0, 2 or a missing key all give false.
            boolean keepTimeline = node.optInt("keep_timeline") == 1;
            List<LaunchData.TimeRange> ranges = null;
            // One Calendar instance is reused by every CalenderUtil call for this node.
            Calendar calendar = Calendar.getInstance();
            if ("full_day".equals(launch_mode)) {
                mode = 1;
            } else if ("time_range".equals(launch_mode)) {
                JSONArray jray = node.optJSONArray("time_range");
                if(jray !=null) {
                    ranges = new ArrayList<>();
                    for (int i = 0, size = jray.length(); i < size; ++i) {
                        LaunchData.TimeRange range = CalenderUtil.parseDayRange(jray.optString(i), calendar);
                        if (range != null) {
                            ranges.add(range);
                        }
                   }
                }
                // A missing array and an array whose entries all fail to parse are both treated as
                // "no schedule".
                if (ranges == null || ranges.isEmpty()) {
                    return null;
                }
                mode = 2;
            } else if ("week_range".equals(launch_mode)) {
                JSONArray jray = node.optJSONArray("week_range");
                if(jray !=null) {
                    ranges = new ArrayList<>();
                    for (int i = 0, size = jray.length(); i < size; ++i) {
                        LaunchData.TimeRange range = CalenderUtil.parseWeekRange(jray.optString(i), calendar);
                        if (range != null) {
                            ranges.add(range);
                        }
                    }
                }
                if (ranges == null || ranges.isEmpty()) {
                    return null;
                }
                mode = 3;
            } else if ("month_range".equals(launch_mode)) {
                JSONArray jray = node.optJSONArray("month_range");
                if(jray !=null) {
                    ranges = new ArrayList<>();
                    for (int i = 0, size = jray.length(); i < size; ++i) {
                        LaunchData.TimeRange range = CalenderUtil.parseMonthRange(jray.optString(i), calendar);
                        if (range != null) {
                            ranges.add(range);
                        }
                    }
                }
                if (ranges == null || ranges.isEmpty()) {
                    return null;
                }
                mode = 4;
            } else if ("single_use_range".equals(launch_mode)) {
                // single_use_range is tried first as one string, then as an array; ranges from
                // both forms end up in the same list.
                LaunchData.TimeRange range = CalenderUtil.parseSingleRange(
                        node.optString("single_use_range"), calendar);
                if (range != null) {
                    ranges = new ArrayList<>(1);
                    ranges.add(range);
                }
                JSONArray jray = node.optJSONArray("single_use_range");
                if (jray != null) {
                    // The list may already hold the single-string range, so it is created here
                    // only when that attempt failed.
                    if (ranges == null) {
                        ranges = new ArrayList<>();
                    }
                    for (int i = 0, size = jray.length(); i < size; ++i) {
                        range = CalenderUtil.parseSingleRange(jray.optString(i), calendar);
                        if (range != null) {
                            ranges.add(range);
                        }
                    }
                }
                if (ranges == null || ranges.isEmpty()) {
                    return null;
                }
                mode = 6;
            }

            return new LaunchData.Scheduler(
                    mode,
                    node.optInt("count"),
                    node.optLong("sche_id"),
                    keepTimeline,
                    ranges,
                    ParserUtil.parseList(node.optJSONArray("apps"), PARSER_GRID_DATA)
            );
        }

        @Override
        public JSONObject toJson(LaunchData.Scheduler data) {
            return null;
        }
    };

    private static final JsonParser<GridData> PARSER_GRID_DATA = new JsonParser<GridData>() {

        @Override
        public GridData onParse(JSONObject node) {
            // start_args is split into key/value pairs. For example, "a=1&b" gives ("a","1") and
            // ("b",""). With "a=b=c" the value is "b", because only the first two pieces of each
            // split are used.
            String startArgs = node.optString("start_args");
            List<GridData.IntentItem> intentItems = new ArrayList<>();
            if (!TextUtils.isEmpty(startArgs)) {
                String[] items = startArgs.split("&");
                if (items.length > 0) {
                    for (int i = 0; i < items.length; i++) {
                        String[] arr = items[i].split("=");
                        intentItems.add(new GridData.IntentItem(arr[0], arr.length > 1 ? arr[1] : ""));
                    }
                }
            }
            String tutorialUrl = node.optString("tutorial_url");
            // The tutorial URL is passed on as a "store_url" intent item only for the one package
            // name matched here.
            if (!TextUtils.isEmpty(tutorialUrl) && "com.brabeza.store".equals(node.optString("package_name"))) {  // for store package name
                intentItems.add(new GridData.IntentItem("store_url", tutorialUrl));
            }
            return new GridData(
                    GridData.modeTypeToInt(node.optString("mode")),
                    GridData.itemTypeToInt(node.optString("item_type")),
                    node.optInt("id"),
                    node.optString("name"),
                    node.optString("desc"),
                    node.optString("icon_url"),
                    node.optString("bg_color"),
                    node.optInt("location"),
                    node.optInt("grid_size"),
                    node.optString("package_name"),
                    node.optString("component_name"),
                    ParserUtil.parseList(node.optJSONArray("sections"), PARSER_SECTION),
                    ParserUtil.parseStringList(node.optJSONArray("gridPictures")),
                    ParserUtil.parseList(node.optJSONArray("sub_apks"), PARSER_GRID_DATA),
                    node.optInt("timeout") > 0 ? node.optInt("timeout") : (long) Integer.MAX_VALUE,
                    node.optInt("child_id"),
                    node.optInt("first_item") == 1,
                    intentItems,
                    node.optInt("app_id"),
                    node.optString("apk_mode"),
                    ParserUtil.parseStringList(node.optJSONArray("ia_mode")),
                    node.optString("ia_notify"),
                    node.optInt("daemon"),
                    node.optInt("cs_status"));
        }

        @Override
        public JSONObject toJson(GridData data) {
            return null;
        }
    };

    private static final JsonParser<LaunchData.Weather> PARSER_WEATHER_DATA = new JsonParser<LaunchData.Weather>() {

        @Override
        public LaunchData.Weather onParse(JSONObject node) {
            return new LaunchData.Weather(
                    node.optString("icon_img_3"),
                    node.optString("icon_img_3_s"),
                    node.optString("current")
            );
        }

        @Override
        public JSONObject toJson(LaunchData.Weather ids) {
            return null;
        }
    };

    private static final JsonParser<LaunchData.Location> PARSER_LOCATION_DATA = new JsonParser<LaunchData.Location>() {

        @Override
        public LaunchData.Location onParse(JSONObject node) {
            return new LaunchData.Location(
                    node.optString("region"),
                    node.optString("country"),
                    node.optString("city")
            );
        }

        @Override
        public JSONObject toJson(LaunchData.Location ids) {
            return null;
        }
    };

    /**
     * Converts a section node, reading the play attributes from the same node rather than from a
     * child object.
     */
    private static JsonParser<Section> PARSER_SECTION = new JsonParser<Section>() {
        @Override
        public Section onParse(JSONObject node) {
            // playStyle is 1 for "animation_by_js" and 2 for "video_tpl". For any other style it
            // stays 0 with a null attr.
            int playStyle=0;
            Section.PlayAttr attr = null;
            String playerStyle=node.optString("player_style");
            if("animation_by_js".equals(playerStyle)) {
                attr = ParserUtil.parseObject(node, PARSER_WEB_ATTR);
                playStyle=1;
            } else if("video_tpl".equals(playerStyle)) {
                attr = ParserUtil.parseObject(node, PARSER_WEB_VIDEO_ATTR);
                playStyle=2;
            }
           
            // interact_event maps "touch" to 1 and "android_notify" to 2, else 0. The boolean
            // argument below is true only for touch.
            int interactEventInt=0;
            String interactEvent=node.optString("interact_event");
            if("touch".equals(interactEvent)) {
                interactEventInt=1;
            } else if("android_notify".equals(interactEvent)) {
                interactEventInt=2;
            }
            return new Section(
                    playStyle,
                    attr,
                    node.optLong("sche_id"),
                    node.optString("cs_type", "normal"),
                    node.optLong("cs_id"),

                    node.optString("etag"),
                    node.optLong("modified_time"),
                    node.optString("big_tpl_snap"),
                    node.optString("thumb_url"),

                    (float)node.optDouble("duration", 0),
                    node.optInt("cache_policy"),
                    node.optString("curr_sector"),
                    node.optInt("play_order"),

                    node.optInt("min_play_times"),
                    node.optString("tpl_name"),
                    interactEventInt == 1,
                    interactEventInt
                );
        }

        @Override
        public JSONObject toJson(Section section) {
            return null;
        }
    };

    private static final JsonParser<Section.WebAttr> PARSER_WEB_ATTR = new JsonParser<Section.WebAttr>() {
        @Override
        public Section.WebAttr onParse(JSONObject node) {
            // A missing or malformed n_tpl_size gives a 0 x 0 template size.
            Point point = parseSize(node.optString("n_tpl_size"));
            return new Section.WebAttr(
                node.optLong("template_id"),
                node.optLong("prod_id"),
                node.optString("dynamic_url"),
                node.optString("static_url"),
                node.optString("cache_url"),
                point == null ? 0 : point.x, point == null ? 0 : point.y
            );
        }

        @Override
        public JSONObject toJson(Section.WebAttr webConfig) {
            return null;
        }
    };

    private static final JsonParser<Section.WebVideoAttr> PARSER_WEB_VIDEO_ATTR = new JsonParser<Section.WebVideoAttr>() {
        @Override
        public Section.WebVideoAttr onParse(JSONObject node) {
            Point point = parseSize(node.optString("n_tpl_size"));
            // A missing video_info is replaced by an empty object, so its position, size and
            // source fields fall back to 0, "" and false.
            JSONObject object = node.optJSONObject("video_info");
            if(object == null) {
                object=new JSONObject();
            }
            return new Section.WebVideoAttr(
                node.optLong("template_id"),
                node.optLong("prod_id"),
                node.optString("dynamic_url"),
                node.optString("static_url"),
                node.optString("cache_url"),
                point == null ? 0 : point.x,
                point == null ? 0 : point.y,
                object.optInt("left"),
                object.optInt("top"),
                object.optInt("tpl_w"),
                object.optInt("tpl_h"),
                object.optString("source_url"),
                node.optString("thumb_url"),
                object.optInt("full_screen") == 1,
                node.optInt("is_stream") == 1,
                node.optString("file_realname"),
                node.optString("host_port"),
                node.optString("username"),
                node.optString("password"),
                node.optString("device_id"),
                node.optString("stream_type"),
                node.optString("manufacturer_ip")
            );
        }

        @Override
        public JSONObject toJson(Section.WebVideoAttr webConfig) {
            return null;
        }
    };

    private long screenId;

    /**
     * The request name is passed to ApiBase; the actual method sent to the server is set in
     * requestApi.
     */
    public ApiLauncherTwo(long screenId) {
        super("get_app_list");
        this.screenId = screenId;
    }

    @Override
    protected LaunchData requestApi(NetCore netCore) throws Throwable {
        // The body carries only the screen id, serialized as a JSON string.
        final JSONObject params = new JSONObject();
        params.put("screen_id", screenId);

        // The raw ResultParser type is why the result of requestApi needs the cast below.
        ResultParser parser = new ResultParser.JSONResultParser<LaunchData>() {
            @Override
            protected LaunchData parse(JSONObject node) throws Throwable {
                return ParserUtil.parseObject(node, PARSER_LAUNCH);
            }
        };
        // Network, server-error and parse failures surface as Throwables from this call, through
        // the default node error handler.
        return (LaunchData)netCore.requestApi(
                "GC",
                "/dsadm/api/json",
                "get_app_list_v2",
                params.toString(),
                parser,
                ErrorHandler.DEFALT_NODE_ERROR);
    }

    /** Parses a "WIDTHxHEIGHT" string, or returns null if it is malformed. */
    private static Point parseSize(String sizeStr) {
        // "1920x1080" gives Point(1920, 1080). "1920x" splits into one piece and returns null.
        // "ax1" fails in Integer.valueOf and returns null.
        if (TextUtils.isEmpty(sizeStr)) {
            return null;
        }
        String[] arr = sizeStr.split("x");
        if (arr.length != 2) {
            return null;
        }
        int width, height;
        // Any parse failure is caught and mapped to null, so callers only have to handle null.
        try {
            width = Integer.valueOf(arr[0]);
            height = Integer.valueOf(arr[1]);
        } catch (Exception e) {
            return null;
        }
        return new Point(width, height);
    }

}
