/*
 * Implementation used for low-version servers: it only holds the listener between startup and
 * teardown, and never reports any change to it.
 */
package com.dorsazo.pkg

import com.dorsazo.data.UpgradeInfo
import java.io.File

class OldPkgImpl : PkgClient.PkgImpl {
    private var mListener: PkgListener? = null
    private val mRoot = File("/sdcard/Android/Dorsazo/")
    private var mManualUpgrades = HashMap<String, UpgradeInfo>()

    override fun startup(listener: PkgListener) {
        mListener = listener
    }

    override fun teardown() {
        mListener = null
    }
}
