/*
 * Numbers the methods of the player IPC protocol and names them for IpcClosure. Negative codes are
 * calls the client sends to the service, positive codes are callbacks the service sends back.
 * getMethodName returns a hyphenated name for each known code and null for any other.
 */
package com.dorsazo.player.app;

import ashy.earl.ipc.IpcClosure;

public class PlayerMethods implements IpcClosure.MethodImpl {

    /**
     * These debug values are not method codes; passed to getMethodName, 1 and 2 would come back as
     * cache-changed and screen-info-changed.
     */
    public static final int LINKMOVE_DEBUG_LINKMOVE = 1;
    public static final int LINKMOVE_DEBUG_SWITCH = 2;

    // method call
    public static final int S_GET_SCREEN_INFO = -1;
    public static final int S_SET_SHOWPAD_SECTIONS = -2;
    public static final int S_SET_SHOWPAD_CACHE_LISTENER = -3;
    public static final int S_START_PLAY = -4;
    public static final int S_GET_CURRENT_PLAY_INFO = -5;
    public static final int S_GET_NEXT_PLAY_INFO = -6;
    public static final int S_GET_CACHE_INFO = -7;
    public static final int S_GET_LINKMOVE_DEBUG_INFO = -8;

    // callback
    public static final int C_CACHE_CHANGED = 1;
    public static final int C_SCREEN_INFO_CHANGED = 2;
    public static final int C_PLAY_END = 3;

    @Override
    public String getMethodName(int code) {
        switch (code) {
            case S_START_PLAY:
                return "start-play";
            case S_SET_SHOWPAD_SECTIONS:
                return "set-showpad-sections";
            case S_SET_SHOWPAD_CACHE_LISTENER:
                return "set-showpad-cache-listener";
            case S_GET_SCREEN_INFO:
                return "get-screen-info";
            case S_GET_CURRENT_PLAY_INFO:
                return "get-current-play-info";
            case S_GET_NEXT_PLAY_INFO:
                return "get-next-play-info";
            case S_GET_CACHE_INFO:
                return "get-cache-info";
            case S_GET_LINKMOVE_DEBUG_INFO:
                return "get-linkmove-debug-info";
            case C_CACHE_CHANGED:
                return "cache-changed";
            case C_SCREEN_INFO_CHANGED:
                return "screen-info-changed";
            case C_PLAY_END:
                return "play-end";
        }
        // Any code outside -8 to -1 and 1 to 3 gives null, for example 0 or -9.
        return null;
    }
}
