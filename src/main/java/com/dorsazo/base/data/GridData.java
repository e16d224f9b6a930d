/*
 * Holds the settings for one grid entry as an immutable record, plus static tables that turn the
 * config's string codes into int constants and back. A caller converts raw strings with
 * modeTypeToInt and itemTypeToInt, then passes the results and the other values to the
 * constructor. Before any field is set, the constructor derives a key string for UniqueData from
 * packageName, appID and any root_path intent parameter. Entries nest through subGridDataLst, and
 * equals, hashCode and toString walk every field including those nested lists, so two entries are
 * equal only when their whole subtree matches.
 */
package com.dorsazo.base.data;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

//app启动配置信息 （小窗口配置信息）
public class GridData extends UniqueData {

    /**
     * None of these mode values (110–113, 130, 133, 134) overlaps the TYPE_ values 120–126 or
     * UN_KNOWN 128, so a result of modeTypeToInt never equals a result of itemTypeToInt.
     */
    public static final int MODE_UNKNOWN = 134;
    public static final int MODE_PRINT_SINGLE = 111;
    public static final int MODE_GAMES_CAROUSEL = 110;
    public static final int MODE_BATTLE_GAMES = 112;
    public static final int MODE_WEICHAT_PLUS_POINT = 113;

    public static final int MODE_CAST_SCREEN = 130;
    public static final int MODE_DESKTOP = 133;

    public static final int TYPE_TEXT = 120;
    public static final int TYPE_TITLE = 121;
    public static final int TYPE_BUTTON = 122;
    public static final int TYPE_BLOCK = 123;
    public static final int TYPE_IMAGE = 124;
    public static final int TYPE_VIDEO = 125;
    public static final int TYPE_HIDE = 126;
    public static final int UN_KNOWN = 128;

    public static final String MODE_SERVICE = "service";
    public static final String MODE_LIGHT = "light";
    public static final String MODE_STAND = "stand";
    public static final String MODE_PACKAGE = "package";

    public static final String MODE_INTERACTIVE_UNCLICK = "no_click";
    public static final String MODE_INTERACTIVE_ROTATION = "lunbo";
    public static final String MODE_INTERACTIVE_REMOTE_CONTROL = "yaokong";
    public static final String MODE_INTERACTIVE_TOUCH = "touch";
    public static final String MODE_INTERACTIVE_BACKSTAGE = "no_front";
    public static final String MODE_INTERACTIVE_UNINSTALL = "uninstall";

    public static final int CONTENT_READY = 9;
    public static final int CONTENT_PROCESS = 3;
    public static final int CONTENT_AIDL = 1;

    /**
     * Exact, case-sensitive match against fixed spellings; null, empty and any unmatched string
     * all give MODE_UNKNOWN. For example "cast_screen" gives 130, while "Cast_Screen" gives 134.
     */
    public static int modeTypeToInt(String modeType) {
        if (TextUtils.isEmpty(modeType)) {
            return MODE_UNKNOWN;
        } else {
            int mode;
            if ("games_carousel".equals(modeType)) {
                mode = MODE_GAMES_CAROUSEL;
            } else if ("print_sign".equals(modeType)) {
                mode = MODE_PRINT_SINGLE;
            } else if ("battle_games".equals(modeType)) {
                mode = MODE_BATTLE_GAMES;
            } else if ("weichat_pluspoint".equals(modeType)) {
                mode = MODE_WEICHAT_PLUS_POINT;
            } else if ("cast_screen".equals(modeType)) {
                mode = MODE_CAST_SCREEN;
            } else if ("launch_desktop".equals(modeType)) {
                mode = MODE_DESKTOP;
            } else {
                mode = MODE_UNKNOWN;
            }
            return mode;
        }
    }

    /**
     * For the seven known types this reverses itemTypeToInt. Any other int, UN_KNOWN included,
     * becomes "unknow-" plus the number, e.g. 128 gives "unknow-128", which itemTypeToInt maps
     * back to 128 because it matches no known name.
     */
    public static String itemTypeToString(int itemType) {
        String value;
        switch (itemType) {
            case TYPE_TEXT:
                value = "text";
                break;
            case TYPE_TITLE:
                value = "title";
                break;
            case TYPE_BUTTON:
                value = "button";
                break;
            case TYPE_BLOCK:
                value = "block";
                break;
            case TYPE_IMAGE:
                value = "image";
                break;
            case TYPE_VIDEO:
                value = "video";
                break;
            case TYPE_HIDE:
                value = "hide";
                break;
            default:
                value = "unknow-" + itemType;
                break;
        }
        return value;
    }

    /**
     * TextUtils.isEmpty catches null and empty before any equals call, and every unmatched name
     * yields UN_KNOWN. The match is case-sensitive: "image" gives 124, but "Image" gives 128.
     */
    public static int itemTypeToInt(String type) {
        int itemType;
        if (TextUtils.isEmpty(type)) {
            itemType = UN_KNOWN;
        } else if ("text".equals(type)) {
            itemType = TYPE_TEXT;
        } else if ("title".equals(type)) {
            itemType = TYPE_TITLE;
        } else if ("button".equals(type)) {
            itemType = TYPE_BUTTON;
        } else if ("block".equals(type)) {
            itemType = TYPE_BLOCK;
        } else if ("image".equals(type)) {
            itemType = TYPE_IMAGE;
        } else if ("video".equals(type)) {
            itemType = TYPE_VIDEO;
        } else if ("hide".equals(type)) {
            itemType = TYPE_HIDE;
        } else {
            itemType = UN_KNOWN;
        }
        return itemType;
    }
    /**
     * mode and itemType are stored as given, with no check against the MODE_ or TYPE_ constants,
     * so any int can reach equals and toString; modeTypeToInt and itemTypeToInt are the shown ways
     * to produce valid values.
     */
    public final int mode;//展示类型
    public final int itemType;//数据类型
    public final int gridId;//id
    public final String gridLabel;//名称
    public final String gridDesc;//描述
    public final String gridIcon;
    public final String gridBg;//背景
    public final int location;//在父视图中的位置；
    public final int gridSize;//小窗口多少个（子item个数）
    /**
     * Together with appID and intentParams, this decides the key passed to UniqueData; see getUri.
     */
    public final String packageName;
    public final String componentName;
    /**
     * The list fields keep the caller's references as passed, so later changes to those lists
     * change what equals, hashCode and toString report.
     */
    public final List<Section> sections;
    public final List<String> gridPictures;
    /**
     * Child entries of this same type; equals, hashCode and toString recurse into them, so their
     * cost grows with the size of the whole subtree.
     */
    public final List<GridData> subGridDataLst;
    public final long timeOut;
    public final int nextAppOpenID;//打开id

    public final boolean isFirstItem;//是否是第一个item；

    public final List<IntentItem> intentParams;

    public final int appID;

    public final String appMode;//app模式

    public final List<String> interactiveModeLst;

    public final String interactiveNotify;

    public final int daemon;//是否守护

    public final int csStatus;//投屏

    public GridData(int mode, int itemType, int gridId, String gridLabel, String gridDesc, String gridIcon, String gridBg,
                    int location, int gridSize, String packageName, String componentName, List<Section> sections,
                    List<String> gridPictures, List<GridData> subGridDataLst, long timeOut, int nextAppOpenID,
                    boolean isFirstItem, List<IntentItem> intentParams, int appID, String appMode,
                    List<String> interactiveModeLst, String interactiveNotify, int daemon, int csStatus) {
        // super(...) must run before any field is assigned, so the key is built by the static
        // getUri from the constructor arguments alone, not from fields.
        super(getUri(packageName, intentParams, appID));
        this.mode = mode;
        this.itemType = itemType;
        this.gridId = gridId;
        this.gridLabel = gridLabel;
        this.gridDesc = gridDesc;
        this.gridIcon = gridIcon;
        this.gridBg = gridBg;
        this.location = location;
        this.gridSize = gridSize;
        this.packageName = packageName;
        this.componentName = componentName;
        this.sections = sections;
        this.gridPictures = gridPictures;
        this.subGridDataLst = subGridDataLst;
        this.timeOut = timeOut;
        this.nextAppOpenID = nextAppOpenID;
        this.isFirstItem = isFirstItem;
        this.intentParams = intentParams;
        this.appID = appID;
        this.appMode = appMode;
        this.interactiveModeLst = interactiveModeLst;
        this.interactiveNotify = interactiveNotify;
        this.daemon = daemon;
        this.csStatus = csStatus;
    }

    // Only the first "root_path" item is considered; its last path segment goes into the uri
    private static String getUri(String packageName, List<IntentItem> intentParams, int appId) {
        // Default key is packageName, a dash, then appId: "pkg.a" with appId 5 gives "pkg.a-5". A
        // null packageName gives "null-5" by string concatenation, and the package check below is
        // then false, so that default stays.
        String uri = packageName + "-" + appId;
        // Only for this package is the root_path segment folded in. For example, root_path
        // "/data/apps/demo" with appId 7 gives "com.dorsazo.sdk-demo-7".
        if ("com.dorsazo.sdk".equals(packageName)) {
            if (intentParams != null) {
                // A null element in the list, or a root_path item whose intentValue is null,
                // throws NullPointerException in this loop.
                for (IntentItem item : intentParams) {
                    if ("root_path".equals(item.intentKey)) {
                        // split drops trailing empty strings, so "a/b/" yields last segment "b".
                        // "/" yields an empty array, and the length check then keeps the default
                        // key. An empty value yields one empty segment, which gives
                        // "com.dorsazo.sdk--7".
                        String[] fileds = item.intentValue.split("/");
                        if (fileds != null && fileds.length > 0) {
                            uri = packageName + "-" + fileds[fileds.length - 1] + "-" + appId;
                        }
                        // Leaving here even when the split produced no segment means that the
                        // default key stands in that case, whatever later items hold.
                        break;
                    }
                }
            }
        }
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all 24 fields. The key given to UniqueData comes only from packageName,
        // intentParams and appID, all compared here, so equal instances were built with the same
        // key string.
        if (this == o) return true;
        // Because this uses getClass() rather than instanceof, an instance of a subclass never
        // equals a plain GridData.
        if (o == null || getClass() != o.getClass()) return false;
        GridData gridData = (GridData) o;
        return mode == gridData.mode &&
                itemType == gridData.itemType &&
                gridId == gridData.gridId &&
                location == gridData.location &&
                gridSize == gridData.gridSize &&
                timeOut == gridData.timeOut &&
                nextAppOpenID == gridData.nextAppOpenID &&
                isFirstItem == gridData.isFirstItem &&
                appID == gridData.appID &&
                daemon == gridData.daemon &&
                csStatus == gridData.csStatus &&
                Objects.equals(gridLabel, gridData.gridLabel) &&
                Objects.equals(gridDesc, gridData.gridDesc) &&
                Objects.equals(gridIcon, gridData.gridIcon) &&
                Objects.equals(gridBg, gridData.gridBg) &&
                Objects.equals(packageName, gridData.packageName) &&
                Objects.equals(componentName, gridData.componentName) &&
                Objects.equals(sections, gridData.sections) &&
                Objects.equals(gridPictures, gridData.gridPictures) &&
                Objects.equals(subGridDataLst, gridData.subGridDataLst) &&
                Objects.equals(intentParams, gridData.intentParams) &&
                Objects.equals(appMode, gridData.appMode) &&
                Objects.equals(interactiveModeLst, gridData.interactiveModeLst) &&
                Objects.equals(interactiveNotify, gridData.interactiveNotify);
    }

    @Override
    public int hashCode() {
        // Hashes the same 24 fields that equals compares, so equal objects get equal hash codes.
        // Primitives are boxed, and lists hash by content, recursing into subGridDataLst.
        return Objects.hash(mode, itemType, gridId, gridLabel, gridDesc, gridIcon, gridBg, location, gridSize, packageName, componentName, sections, gridPictures, subGridDataLst, timeOut, nextAppOpenID, isFirstItem, intentParams, appID, appMode, interactiveModeLst, interactiveNotify, daemon, csStatus);
    }

    @Override
    public String toString() {
        // Prints every field. Nested lists print through their elements' own toString, so
        // IntentItem and child GridData entries appear in full.
        return "GridData{" +
                "mode=" + mode +
                ", itemType=" + itemType +
                ", gridId=" + gridId +
                ", gridLabel='" + gridLabel + '\'' +
                ", gridDesc='" + gridDesc + '\'' +
                ", gridIcon='" + gridIcon + '\'' +
                ", gridBg='" + gridBg + '\'' +
                ", location=" + location +
                ", gridSize=" + gridSize +
                ", packageName='" + packageName + '\'' +
                ", componentName='" + componentName + '\'' +
                ", sections=" + sections +
                ", gridPictures=" + gridPictures +
                ", subGridDataLst=" + subGridDataLst +
                ", timeOut=" + timeOut +
                ", nextAppOpenID=" + nextAppOpenID +
                ", isFirstItem=" + isFirstItem +
                ", intentParams=" + intentParams +
                ", appID=" + appID +
                ", appMode='" + appMode + '\'' +
                ", interactiveModeLst=" + interactiveModeLst +
                ", interactiveNotify='" + interactiveNotify + '\'' +
                ", daemon=" + daemon +
                ", csStatus=" + csStatus +
                '}';
    }

    /**
     * One key/value pair of intentParams; getUri reads the pair keyed "root_path". Both strings
     * may be null, because equals and hashCode go through Objects.equals and Objects.hash.
     */
    public static class IntentItem {
        public final String intentKey;
        public final String intentValue;

        public IntentItem(String intentKey, String intentValue) {
            this.intentKey = intentKey;
            this.intentValue = intentValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            IntentItem that = (IntentItem) o;
            return Objects.equals(intentKey, that.intentKey) &&
                    Objects.equals(intentValue, that.intentValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(intentKey, intentValue);
        }

        @Override
        public String toString() {
            return "IntentItem{" +
                    "intentKey='" + intentKey + '\'' +
                    ", intentValue='" + intentValue + '\'' +
                    '}';
        }
    }
}
