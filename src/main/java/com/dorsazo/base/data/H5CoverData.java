/*
 * Holds the data for the H5 cover as an immutable bundle: a list of AppItem tiles, weather and
 * location reused from LaunchData's nested types, shop logo and address, a background URL and a
 * resource type and URL pair. The constructor stores each argument as given. equals and hashCode
 * compare by content, delegating to AppItem, LaunchData.Weather and LaunchData.Location, so two
 * instances built from the same values are equal.
 */
package com.dorsazo.base.data;

import java.util.List;
import java.util.Objects;

public class H5CoverData {

    /**
     * These are the same int values as GridData's TYPE_ and UN_KNOWN constants (120–126, 128), so
     * a number from GridData.itemTypeToInt matches the constant of the same name here. AppItem
     * itself stores its type as a string.
     */
    public static final int TYPE_TEXT = 120;
    public static final int TYPE_TITLE = 121;
    public static final int TYPE_BUTTON = 122;
    public static final int TYPE_BLOCK = 123;
    public static final int TYPE_IMAGE = 124;
    public static final int TYPE_VIDEO = 125;
    public static final int TYPE_HIDE = 126;
    public static final int UN_KNOWN = 128;

    public static final String MODE_INTERACTIVE_UNCLICK = "no_click";
    public static final String MODE_INTERACTIVE_ROTATION = "lunbo";
    public static final String MODE_INTERACTIVE_REMOTE_CONTROL = "yaokong";
    public static final String MODE_INTERACTIVE_TOUCH = "touch";
    public static final String MODE_INTERACTIVE_BACKSTAGE = "no_front";
    /**
     * The list and nested objects are kept by reference, so changing them after construction
     * changes the results of equals and hashCode.
     */
    public final List<AppItem> appAreas;
    /**
     * A Weather or Location with a null field makes hashCode here throw NullPointerException. It
     * makes equals throw too when that object is on this side and the other side is a distinct
     * non-null instance.
     */
    public final LaunchData.Weather weather;
    public final LaunchData.Location location;
    public final String shopLogo;
    public final String shopAddress;
    public final String bgUrl;
    public final String loadResourcesType;
    public final String loadResourcesUrl;

    public H5CoverData(List<AppItem> appAreas, LaunchData.Weather weather, LaunchData.Location location, String shopLogo, String shopAddress, String bgUrl, String loadResourcesType, String loadResourcesUrl) {
        this.appAreas = appAreas;
        this.weather = weather;
        this.location = location;
        this.shopLogo = shopLogo;
        this.shopAddress = shopAddress;
        this.bgUrl = bgUrl;
        this.loadResourcesType = loadResourcesType;
        this.loadResourcesUrl = loadResourcesUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        H5CoverData that = (H5CoverData) o;
        return Objects.equals(appAreas, that.appAreas) &&
                Objects.equals(weather, that.weather) &&
                Objects.equals(location, that.location) &&
                Objects.equals(shopLogo, that.shopLogo) &&
                Objects.equals(shopAddress, that.shopAddress) &&
                Objects.equals(bgUrl, that.bgUrl) &&
                Objects.equals(loadResourcesType, that.loadResourcesType) &&
                Objects.equals(loadResourcesUrl, that.loadResourcesUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appAreas, weather, location, shopLogo, shopAddress, bgUrl, loadResourcesType, loadResourcesUrl);
    }

    /**
     * One tile of the cover. Unlike in GridData, itemType is a string and gridId is a long;
     * GridData.itemTypeToInt turns such a string into the int constants above.
     */
    public static class AppItem {
        public final String itemType;
        public final long gridId;
        public final String gridLabel;
        public final String gridDesc;
        public final String gridIcon;
        public final String gridBg;
        public final int appID;

        public final List<String> interactiveModeLst;

        public AppItem(String itemType, long gridId, String gridLabel, String gridDesc, String gridIcon, String gridBg, int appID, List<String> interactiveModeLst, String interactiveNotify) {
            this.itemType = itemType;
            this.gridId = gridId;
            this.gridLabel = gridLabel;
            this.gridDesc = gridDesc;
            this.gridIcon = gridIcon;
            this.gridBg = gridBg;
            this.appID = appID;
            this.interactiveModeLst = interactiveModeLst;
            this.interactiveNotify = interactiveNotify;
        }

        /**
         * Although declared after the constructor, this final field is assigned exactly once
         * inside it.
         */
        public final String interactiveNotify;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AppItem appItem = (AppItem) o;
            // Compares the primitives first, then the strings and the list through Objects.equals,
            // so null is allowed in every reference field. There is no toString override, so
            // logging shows the default class-name-and-hash form.
            return gridId == appItem.gridId &&
                    appID == appItem.appID &&
                    Objects.equals(itemType, appItem.itemType) &&
                    Objects.equals(gridLabel, appItem.gridLabel) &&
                    Objects.equals(gridDesc, appItem.gridDesc) &&
                    Objects.equals(gridIcon, appItem.gridIcon) &&
                    Objects.equals(gridBg, appItem.gridBg) &&
                    Objects.equals(interactiveModeLst, appItem.interactiveModeLst) &&
                    Objects.equals(interactiveNotify, appItem.interactiveNotify);
        }

        @Override
        public int hashCode() {
            return Objects.hash(itemType, gridId, gridLabel, gridDesc, gridIcon, gridBg, appID, interactiveModeLst, interactiveNotify);
        }
    }
}
