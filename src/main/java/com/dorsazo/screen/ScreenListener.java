package com.dorsazo.screen;

import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;

/**
 * Called on the main thread by ScreenClient when the screen info or its fetch state changes.
 */
public interface ScreenListener {
    void onScreenInfoChanged(ScreenInfo info, String str);

    void onScreenFetchStateChanged(ScreenFetchState state);
}
