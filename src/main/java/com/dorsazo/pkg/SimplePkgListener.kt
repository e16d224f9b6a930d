package com.dorsazo.pkg

import com.dorsazo.data.AppInfo
import com.dorsazo.data.WhiteList

/**
 * Simple [PkgListener] implement ignore unused method
 */
abstract class SimplePkgListener : PkgListener {
    override fun onWhiteListChanged(list: WhiteList) {
        // ignore
    }

    /**
     * onUpdateChanged has no default here, so subclasses must still implement it.
     */
    override fun onPkgChanged(type: Int, appInfo: AppInfo, full: List<AppInfo>) {
        // ignore
    }
}
