// Stand-in for com.dorsazo.lib_custom.CustomManager, an OEM customisation library that can't be had: this device holds no customisation.
package com.dorsazo.lib_custom;

import java.util.ArrayList;
import java.util.List;

public class CustomManager {
    private static final CustomManager sSelf = new CustomManager();
    private final List<ResourceChangeListener> mListeners = new ArrayList<>();

    public static CustomManager get() {
        return sSelf;
    }

    public synchronized void addResourceChangeListener(ResourceChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * No customised resource is held, so every key reads as not customised.
     */
    public String getString(String key) {
        return null;
    }

    public interface ResourceChangeListener {
        void onResourceChanged();
    }
}
