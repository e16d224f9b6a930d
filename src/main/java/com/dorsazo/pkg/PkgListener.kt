package com.dorsazo.pkg

import com.dorsazo.data.AppInfo
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.WhiteList

/**
 * Types 1 to 4 are TYPE_ADD, TYPE_UPDATE, TYPE_FULL_LIST_CHANGE and TYPE_DELETE. Through
 * PkgClient, callbacks run on the main loop.
 */
interface PkgListener {
    /**
     * Package list changed
     * @param type Change type
     * @param appInfo Operate value which same as [type]
     * 1. Use Add
     * 2. Use Modify
     * 3. Use static [AppInfo.EMPTY] as special value
     * 4. Use AppInfo itself
     * @param full All package list, use when type is [PkgClient.TYPE_FULL_LIST_CHANGE]
     */
    fun onPkgChanged(type: Int, appInfo: AppInfo, full: List<AppInfo>)

    /**
     * Rom update info changed
     * @param type Change type:
     * 1. Use Add
     * 2. Use Modify
     * 3. Use static [UpgradeInfo.EMPTY] as special value
     * 4. Use UpgradeInfo be deleted
     * @param upgradeInfo Updated info
     * @param full All upgrade info by pkg, use when type is [PkgClient.TYPE_FULL_LIST_CHANGE]
     */
    fun onUpdateChanged(type: Int, upgradeInfo: UpgradeInfo, full: List<UpgradeInfo>)

    /**
     * Rom allow install/update changed
     * @param list New whitelist
     */
    fun onWhiteListChanged(list: WhiteList)
}
