/*
 * Callback contract receiving string key and value extras and whole ConfigInfo updates.
 */
package com.dorsazo.screen;

import com.dorsazo.data.ConfigInfo;

public interface ConfigListener {
    void onConfigExtraInfo(String key, String value);
    void onConfigChanged(ConfigInfo info);
}
