/*
 * Holds one screen's identity, owner, display and state settings as immutable public fields, with
 * static converters between the int codes and their text names. Each state family has its own
 * constants and a to-string and from-string method. The to-string side writes a known code as its
 * name and any other code as "unknow-" plus the number. The from-string side maps known names back
 * and turns anything else, null included, into 0. equals and hashCode cover all seventeen fields,
 * and toString uses the converters so logs show names instead of bare codes.
 */
package com.dorsazo.base.data;

import java.util.Objects;

/**
 * The screen as the launcher reads it: built by ScreenInfoParser from the server's screen JSON,
 * kept by ScreenDataHelper. The to/from-string converters give the names ScreenDataHelper stores.
 */
public class ScreenInfo {
    /**
     * Bind codes. 0 is also what bindStateFromString returns for any name it does not know, so a
     * stored "unknow-…" text reads back as unknown rather than as its number.
     */
    public static final int BIND_STATE_UNKNOWN = 0;
    public static final int BIND_STATE_BIND = 1;
    public static final int BIND_STATE_UNBIND = 2;

    /**
     * Play codes. As with bind, 0 stands both for an unset state and for any name the parser does
     * not know.
     */
    public static final int PLAY_STATE_UNKNOWN = 0;
    public static final int PLAY_STATE_START = 1;
    public static final int PLAY_STATE_STOP = 2;

    /**
     * Link-move codes, on the same scheme: 1 and 2 have names, and 0 and every other value are
     * unknown.
     */
    public static final int LINKMOVE_STATE_UNKNOWN = 0;
    public static final int LINKMOVE_STATE_JOINED = 1;
    public static final int LINKMOVE_STATE_UNJOINED = 2;

    /**
     * Orientation codes start at 1. No constant is named for 0, which is what
     * orientationFromString returns for a name it does not know.
     */
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;
    public static final int ORIENTATION_REVERSE_LANDSCAPE = 3;
    public static final int ORIENTATION_REVERSE_PORTRAIT = 4;

    public static String bindStateToString(int bindState) {
        switch (bindState) {
            case BIND_STATE_BIND:
                return "bind";
            case BIND_STATE_UNBIND:
                return "unbind";
            default:
                // An unlisted code keeps its number, so 7 gives "unknow-7". bindStateFromString
                // does not parse this back and yields 0.
                return "unknow-" + bindState;
        }
    }

    public static int bindStateFromString(String bindState) {
        // Calling equals on the literal lets a null argument fall through to unknown instead of
        // throwing. Matching is case-sensitive, so "Bind" is unknown.
        if ("bind".equals(bindState)) {
            return BIND_STATE_BIND;
        } else if ("unbind".equals(bindState)) {
            return BIND_STATE_UNBIND;
        }
        return BIND_STATE_UNKNOWN;
    }

    public static String playStateToString(int playState) {
        switch (playState) {
            case PLAY_STATE_START:
                return "start";
            case PLAY_STATE_STOP:
                return "stop";
            default:
                return "unknow-" + playState;
        }
    }

    public static int playStateFromString(String playState) {
        if ("start".equals(playState)) {
            return PLAY_STATE_START;
        } else if ("stop".equals(playState)) {
            return PLAY_STATE_STOP;
        }
        return PLAY_STATE_UNKNOWN;
    }

    public static String linkmoveStateToString(int linkmoveState) {
        switch (linkmoveState) {
            case LINKMOVE_STATE_JOINED:
                return "joined";
            case LINKMOVE_STATE_UNJOINED:
                return "unjoined";
            default:
                return "unknow-" + linkmoveState;
        }
    }

    public static int linkmoveStateFromString(String linkmoveState) {
        if ("joined".equals(linkmoveState)) {
            return LINKMOVE_STATE_JOINED;
        } else if ("unjoined".equals(linkmoveState)) {
            return LINKMOVE_STATE_UNJOINED;
        }
        return LINKMOVE_STATE_UNKNOWN;
    }

    public static String orientationToString(int orientation) {
        switch (orientation) {
            case ORIENTATION_LANDSCAPE:
                return "landscape";
            case ORIENTATION_PORTRAIT:
                return "portrait";
            case ORIENTATION_REVERSE_LANDSCAPE:
                return "reverse-landscape";
            case ORIENTATION_REVERSE_PORTRAIT:
                return "reverse-portrait";
            default:
                return "unknow-" + orientation;
        }
    }

    public static int orientationFromString(String orientation) {
        if ("landscape".equals(orientation)) {
            return ORIENTATION_LANDSCAPE;
        } else if ("portrait".equals(orientation)) {
            return ORIENTATION_PORTRAIT;
        } else if ("reverse-landscape".equals(orientation)) {
            return ORIENTATION_REVERSE_LANDSCAPE;
        } else if ("reverse-portrait".equals(orientation)) {
            return ORIENTATION_REVERSE_PORTRAIT;
        }
        // Any other text, null included, gives 0, which matches none of the four orientation
        // constants.
        return 0;
    }

    /**
     * Run levels 1 to 4 are written with a prefix, for example 2 gives "level-2".
     */
    public static String levelToString(int level) {
        // The value is not range-checked, so 0 or 9 is written as "level-0" or "level-9" all the
        // same.
        return "level-" + level;
    }

    public static int levelFromString(String level) {
        // Text without the exact prefix, such as "Level-2" or "2", counts as level 0.
        if (level == null || !level.startsWith("level-")) {
            return 0;
        }
        try {
            // The remainder must be a plain int. "level-3" gives 3, "level-" or "level-x" gives 0,
            // and "level--1" gives -1 because parseInt accepts a sign.
            return Integer.parseInt(level.substring("level-".length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final String screenName;
    public final long screenId;
    public final String screenLabel;
    public final String screenKey;
    public final long screenBindUserId;
    public final String screenDid;
    /**
     * One of the ORIENTATION_ codes, or 0 when orientationFromString did not recognise the name.
     */
    public final int screenOrientation;
    public final boolean screenSupportRotate;
    /**
     * Compared and hashed like the other fields, but toString prints it as the bare number rather
     * than through levelToString.
     */
    public final int screenRunLevel;
    public final long screenShopId;
    public final int bindState;
    public final int playState;
    public final int linkmoveState;
    public final String contentVersion;
    public final boolean configAutoStart;
    public final String env;
    public final String mainPackageName;

    /**
     * Every argument is stored as given, with no validation or defaults. Null strings are
     * accepted: equals and hashCode handle them through Objects, and toString prints "null".
     */
    public ScreenInfo(String screenName, long screenId, String screenLabel, String screenKey,
                      long screenBindUserId, String screenDid, int screenOrientation,
                      boolean screenSupportRotate, int screenRunLevel, long screenShopId,
                      int bindState, int playState, int linkmoveState, String contentVersion,
                      boolean configAutoStart, String env, String mainPackageName) {
        this.screenName = screenName;
        this.screenId = screenId;
        this.screenLabel = screenLabel;
        this.screenKey = screenKey;
        this.screenBindUserId = screenBindUserId;
        this.screenDid = screenDid;
        this.screenOrientation = screenOrientation;
        this.screenSupportRotate = screenSupportRotate;
        this.screenRunLevel = screenRunLevel;
        this.screenShopId = screenShopId;
        this.bindState = bindState;
        this.playState = playState;
        this.linkmoveState = linkmoveState;
        this.contentVersion = contentVersion;
        this.configAutoStart = configAutoStart;
        this.env = env;
        this.mainPackageName = mainPackageName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class comparison, rather than instanceof, keeps equals symmetric between this
        // class and any subclass.
        if (o == null || getClass() != o.getClass()) return false;
        ScreenInfo that = (ScreenInfo) o;
        // The primitive fields are compared first, which gives a cheap early exit. The seven
        // strings go through Objects.equals, so two nulls count as equal.
        return screenId == that.screenId &&
                screenBindUserId == that.screenBindUserId &&
                screenOrientation == that.screenOrientation &&
                screenSupportRotate == that.screenSupportRotate &&
                screenRunLevel == that.screenRunLevel &&
                screenShopId == that.screenShopId &&
                bindState == that.bindState &&
                playState == that.playState &&
                linkmoveState == that.linkmoveState &&
                configAutoStart == that.configAutoStart &&
                Objects.equals(screenName, that.screenName) &&
                Objects.equals(screenLabel, that.screenLabel) &&
                Objects.equals(screenKey, that.screenKey) &&
                Objects.equals(screenDid, that.screenDid) &&
                Objects.equals(contentVersion, that.contentVersion) &&
                Objects.equals(env, that.env) &&
                Objects.equals(mainPackageName, that.mainPackageName);
    }

    @Override
    public int hashCode() {
        // Hashes the same seventeen fields that equals compares, so equal objects share a hash
        // code, as HashMap and HashSet require.
        return Objects.hash(screenName, screenId, screenLabel, screenKey, screenBindUserId,
                screenDid, screenOrientation, screenSupportRotate, screenRunLevel, screenShopId,
                bindState, playState, linkmoveState, contentVersion, configAutoStart, env,
                mainPackageName);
    }

    @Override
    public String toString() {
        // Logs only some fields: screenLabel, screenBindUserId, screenDid, screenSupportRotate,
        // screenShopId, contentVersion and configAutoStart are left out. Codes are shown through
        // their to-string names, so orientation 2 prints as "portrait".
        return "ScreenInfo{" +
                "screenName='" + screenName + '\'' +
                ", screenId=" + screenId +
                ", screenKey='" + screenKey + '\'' +
                ", screenOrientation=" + orientationToString(screenOrientation) +
                ", bindState=" + bindStateToString(bindState) +
                ", playState=" + playStateToString(playState) +
                ", linkmoveState=" + linkmoveStateToString(linkmoveState) +
                ", runLevel=" + screenRunLevel +
                ", env='" + env + '\'' +
                ", mainPackageName='" + mainPackageName + '\'' +
                '}';
    }
}
