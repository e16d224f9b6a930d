/*
 * Holds the top-level launch configuration: a data version, two lists of GridData entries, a list
 * of Scheduler entries, weather and location, string settings for theme, back mode, shop details
 * and resource loading, and a row and column count. Each Scheduler pairs a repeat mode and launch
 * count with TimeRange windows and its own GridData list, so the configuration nests down to
 * GridData entries. All fields are final and stored as given. equals and hashCode descend through
 * the nested lists, so comparing two instances compares the whole tree.
 */
package com.dorsazo.base.data;

import java.util.List;
import java.util.Objects;

public class LaunchData {

    public static final String THEM_MLY = "MLY";
    public static final String THEM_ST = "ST";
    public static final String THEM_H5 = "H5";

    public static final String BACK_LAUNCH = "back_launch";
    public static final String BACK_NEXT = "back_next";
    /**
     * Scheduler mode codes 1–6. modeToString turns each one into the private string of the same
     * name below, e.g. MODE_EVERY_WEEK (3) becomes "every-week".
     */
    public static final int MODE_FULL_DAY = 1;
    public static final int MODE_EVERY_DAY = 2;
    public static final int MODE_EVERY_WEEK = 3;
    public static final int MODE_EVERY_MONTH = 4;
    public static final int MODE_EVERY_YEAR = 5;
    public static final int MODE_SINGLE_USE = 6;

    /**
     * These are private, so modeToString is the only code that produces these spellings, and no
     * method in this class parses them back to ints.
     */
    private static final String MODE_FULL_DAY_STR = "full-day";
    private static final String MODE_EVERY_DAY_STR = "every-day";
    private static final String MODE_EVERY_WEEK_STR = "every-week";
    private static final String MODE_EVERY_MONTH_STR = "every-month";
    private static final String MODE_EVERY_YEAR_STR = "every-year";
    private static final String MODE_SINGLE_USE_STR = "single-use";

    //data 版本信息
    public final Long dataVersion;
    //小窗口配置集合
    public final List<GridData> clients;
    //app子view 小窗口配置;
    public final List<GridData> screenApps;
    //布局配置
    public final List<Scheduler> schedulers;

    //天气
    public final Weather weather;
    //地址信息
    public final Location location;

    /**
     * 退出模式
     */
    public final String backMode;
    //h5 loadurl
    public final String loadH5Url;

    /**
     * 应用信息
     */
    public final String shopLogo;
    public final String shopAddress;

    /**
     * 皮肤
     */
    public final String bgUrl;
    public final String loadResourcesType;
    public final String loadResourcesUrl;

    public final String backTheme;

    public final boolean isShowTime;

    /**
     * 布局
     */
    public final String launchTheme;

    public final int row;

    public final int column;

    /**
     * Takes eighteen arguments, with six adjacent Strings from shopLogo to backTheme, so a swapped
     * pair still compiles. The parameter order also differs from field order: loadH5Url comes
     * before backMode here.
     */
    public LaunchData(long mVersion, List<GridData> clients, List<GridData> screenApps, List<Scheduler> schedulers, Weather weather, Location location, String loadH5Url, String backMode, boolean isShowTime, String launchTheme, String shopLogo, String shopAddress, String bgUrl, String loadResourceType, String loadResourcesUrl, String backTheme, int row, int column) {
        // mVersion is a primitive long boxed into the Long field, so an instance built by this
        // constructor never has a null dataVersion.
        this.dataVersion = mVersion;
        this.clients = clients;
        this.screenApps = screenApps;
        this.schedulers = schedulers;
        this.weather = weather;
        this.location = location;
        this.loadH5Url = loadH5Url;
        this.backMode = backMode;
        this.shopLogo = shopLogo;
        this.shopAddress = shopAddress;
        this.bgUrl = bgUrl;
        // The parameter is spelled loadResourceType, but it fills loadResourcesType.
        this.loadResourcesType = loadResourceType;
        this.loadResourcesUrl = loadResourcesUrl;
        this.backTheme = backTheme;
        this.isShowTime = isShowTime;
        this.launchTheme = launchTheme;
        this.row = row;
        this.column = column;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LaunchData launchData = (LaunchData) o;
        // Compares primitives first, then every reference field through Objects.equals. The list
        // fields compare element by element, so the result depends on GridData.equals and
        // Scheduler.equals.
        return isShowTime == launchData.isShowTime &&
                row == launchData.row &&
                column == launchData.column &&
                Objects.equals(dataVersion, launchData.dataVersion) &&
                Objects.equals(clients, launchData.clients) &&
                Objects.equals(screenApps, launchData.screenApps) &&
                Objects.equals(schedulers, launchData.schedulers) &&
                Objects.equals(weather, launchData.weather) &&
                Objects.equals(location, launchData.location) &&
                Objects.equals(loadH5Url, launchData.loadH5Url) &&
                Objects.equals(backMode, launchData.backMode) &&
                Objects.equals(shopLogo, launchData.shopLogo) &&
                Objects.equals(shopAddress, launchData.shopAddress) &&
                Objects.equals(bgUrl, launchData.bgUrl) &&
                Objects.equals(loadResourcesType, launchData.loadResourcesType) &&
                Objects.equals(loadResourcesUrl, launchData.loadResourcesUrl) &&
                Objects.equals(backTheme, launchData.backTheme) &&
                Objects.equals(launchTheme, launchData.launchTheme);
    }

    @Override
    public int hashCode() {
        // Hashes the same 18 fields that equals compares.
        return Objects.hash(dataVersion, clients, screenApps, schedulers, weather, location, loadH5Url, backMode, shopLogo, shopAddress, bgUrl, loadResourcesType, loadResourcesUrl, backTheme, isShowTime, launchTheme, row, column);
    }

    /**
     * Holds a GIF URL, a description and a PNG URL. equals and hashCode call methods on each field
     * directly, so all three must be non-null. A null field throws NullPointerException from
     * hashCode, and from equals when it is on the receiving side.
     */
    public static class Weather {
        public final String imgGifUrl;
        public final String weatherDec;
        public final String imgPngUrl;

        public Weather(String imgGifUrl, String weatherDec, String imgPngUrl) {
            this.imgGifUrl = imgGifUrl;
            this.weatherDec = weatherDec;
            this.imgPngUrl = imgPngUrl;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Weather weather = (Weather) o;

            if (!imgGifUrl.equals(weather.imgGifUrl)) return false;
            if (!weatherDec.equals(weather.weatherDec)) return false;
            return imgPngUrl.equals(weather.imgPngUrl);
        }

        @Override
        public int hashCode() {
            int result = imgGifUrl.hashCode();
            result = 31 * result + weatherDec.hashCode();
            result = 31 * result + imgPngUrl.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Weather{" +
                    "imgGifUrl='" + imgGifUrl + '\'' +
                    ", weatherDec='" + weatherDec + '\'' +
                    ", imgPngUrl='" + imgPngUrl + '\'' +
                    '}';
        }
    }

    /**
     * The constructor takes region, country, city, while the fields are declared region, city,
     * country, so callers must pass country second. As with Weather, every field must be non-null
     * for equals and hashCode.
     */
    public static class Location {

        public final String region;
        public final String city;
        public final String country;

        public Location(String region, String country, String city) {
            this.region = region;
            this.city = city;
            this.country = country;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Location location = (Location) o;

            if (!region.equals(location.region)) return false;
            if (!city.equals(location.city)) return false;
            return country.equals(location.country);
        }

        @Override
        public int hashCode() {
            // hashCode folds country before city, while equals checks city before country. Both
            // use all three fields, so equal objects still hash equally.
            int result = region.hashCode();
            result = 31 * result + country.hashCode();
            result = 31 * result + city.hashCode();
            return result;
        }

    }

    //启动时间
    public static class Scheduler {
        //单次 每天 。。。
        public final int mode;
        //启动数量
        public final int launchCount;

        //app子view 配置;小窗口配置信息
        public final List<GridData> schedulers;
        public final long schedulerId;
        public final List<TimeRange> timeRanges;
        public final boolean isExclusive;

        /**
         * The parameter order (mode, launchCount, schedulerId, isExclusive, timeRanges,
         * schedulers) differs from field order. schedulers here is a list of GridData entries, not
         * of Scheduler.
         */
        public Scheduler(int mode, int launchCount, long schedulerId, boolean isExclusive, List<TimeRange> timeRanges, List<GridData> schedulers) {
            this.mode = mode;
            this.launchCount = launchCount;
            this.schedulerId = schedulerId;
            this.timeRanges = timeRanges;
            this.isExclusive = isExclusive;
            this.schedulers = schedulers;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Scheduler scheduler = (Scheduler) o;
            // Compares all six fields. timeRanges and schedulers compare element by element
            // through TimeRange.equals and GridData.equals.
            return mode == scheduler.mode &&
                    launchCount == scheduler.launchCount &&
                    schedulerId == scheduler.schedulerId &&
                    isExclusive == scheduler.isExclusive &&
                    Objects.equals(timeRanges, scheduler.timeRanges) &&
                    Objects.equals(schedulers, scheduler.schedulers);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mode, launchCount, schedulerId, isExclusive, timeRanges, schedulers);
        }

        /**
         * For example, 3 gives "every-week", while 0 or 7 give "unknow-0" or "unknow-7". It is
         * static and takes the code as an argument, so it accepts any int, not only this
         * Scheduler's mode.
         */
        public static String modeToString(int mode) {
            String value;
            switch (mode) {
                case MODE_FULL_DAY:
                    value = MODE_FULL_DAY_STR;
                    break;
                case MODE_EVERY_DAY:
                    value = MODE_EVERY_DAY_STR;
                    break;
                case MODE_EVERY_WEEK:
                    value = MODE_EVERY_WEEK_STR;
                    break;
                case MODE_EVERY_MONTH:
                    value = MODE_EVERY_MONTH_STR;
                    break;
                case MODE_EVERY_YEAR:
                    value = MODE_EVERY_YEAR_STR;
                    break;
                case MODE_SINGLE_USE:
                    value = MODE_SINGLE_USE_STR;
                    break;
                default:
                    value = "unknow-" + mode;
                    break;
            }
            return value;
        }

        @Override
        public String toString() {
            // Prints mode as the raw int rather than through modeToString, and leaves out
            // isExclusive.
            return "Scheduler{" +
                    "mode=" + mode +
                    ", launchCount=" + launchCount +
                    ", schedulerId=" + schedulerId +
                    ", timeRanges=" + timeRanges +
                    ", schedulers=" + schedulers +
                    '}';
        }
    }

    /**
     * A window with start and end values and a full-day flag. The constructor does not check that
     * start precedes end, and this class does not fix the units of the two longs.
     */
    public static class TimeRange {
        public final long startTime;
        public final long endTime;
        public final boolean isFullDay;

        public TimeRange(long startTime, long endTime, boolean isFullDay) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.isFullDay = isFullDay;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeRange timeRange = (TimeRange) o;

            // Two full-day ranges are equal only if their start and end values also match.
            if (startTime != timeRange.startTime) return false;
            if (endTime != timeRange.endTime) return false;
            return isFullDay == timeRange.isFullDay;
        }

        @Override
        public int hashCode() {
            // Folds each long the way Long.hashCode does, XOR-ing the high 32 bits into the low
            // 32. For startTime 0x1_00000005, startTime >>> 32 is 1, the XOR leaves 0x1_00000004,
            // and the cast to int gives 4.
            int result = (int) (startTime ^ (startTime >>> 32));
            result = 31 * result + (int) (endTime ^ (endTime >>> 32));
            result = 31 * result + (isFullDay ? 1 : 0);
            return result;
        }
    }

}
