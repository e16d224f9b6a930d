/*
 * Watches a package-update client for updates to the "rom" package and hands each one to the
 * registered UpdateImpl, choosing its forced or optional callback. getInstance lazily creates one
 * shared instance. setUpdateImpl must run before any update is delivered, since updateUi calls
 * mImpl directly. checkPkgUpdate sets pkgClient, registers a listener and checks the currently
 * known rom update once, so it must precede removePkgListener.
 */
package com.dorsazo.stepbysteplibrary.utils;

import android.util.Log;

import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.pkg.PkgClient;
import com.dorsazo.pkg.PkgListener;
import com.dorsazo.pkg.SimplePkgListener;

import java.util.List;
import java.util.Map;

public class UpdateUtils {

    private static final String TAG = "stcLog";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile UpdateUtils sUpdateUtils;
    private PkgListener pkgListene;
    private PkgClient pkgClient;
    /**
     * Static, so every instance shares it and the last setUpdateImpl call wins.
     */
    private static UpdateImpl mImpl;

    public static UpdateUtils getInstance() {
        if (sUpdateUtils == null) {
            synchronized (UpdateUtils.class) {
                if (sUpdateUtils == null) {
                    sUpdateUtils = new UpdateUtils();
                }
            }
        }
        return sUpdateUtils;
    }

    public void setUpdateImpl(UpdateImpl updateImpl) {
        mImpl = updateImpl;
    }


    public void checkPkgUpdate() {

        pkgClient = PkgClient.get();

        // Each call makes a new listener and overwrites the stored one, so removePkgListener can
        // only remove the most recent one.
        pkgListene = new SimplePkgListener() {
            @Override
            public void onUpdateChanged(int updateType, UpgradeInfo pkgInfo, List<UpgradeInfo> pkgInfos) {

                // Type 3 carries a list, and the first "rom" entry in it is used. Types 1 and 2
                // carry a single info. Any other type is ignored.
                if (updateType == 3) {
                    UpgradeInfo upgradeInfo = null;
                    for (UpgradeInfo pi : pkgInfos) {
                        Log.d(TAG, "" + pi);
                        if ("rom".equals(pi.pkg)) {
                            upgradeInfo = pi;
                            break;
                        }
                    }
                    if (upgradeInfo != null) {
                        updateUi(upgradeInfo);
                    }
                } else {
                    if ((updateType == 1 || updateType == 2) && "rom".equals(pkgInfo.pkg)) {
                        updateUi(pkgInfo);
                    }
                }
            }
        };
        pkgClient.addPkgListener(pkgListene);
        Map<String, UpgradeInfo> updateInfos = pkgClient.getUpdateInfos();
        UpgradeInfo upgradeInfo = updateInfos.get("rom");
        // A rom update already known to the client is acted on at once only when it is flagged
        // updateWhenUnbind. Other updates wait for the listener.
        if (upgradeInfo != null && upgradeInfo.updateWhenUnbind) {
            updateUi(upgradeInfo);
        }
    }

    private void updateUi(UpgradeInfo upgradeInfo) {
        // Only the optional path swallows exceptions. A throw from forceUpdateImpl reaches
        // checkPkgUpdate or the client's callback.
        if (upgradeInfo.forceUpdate) {
            mImpl.forceUpdateImpl(upgradeInfo);
        } else {
            try {
                mImpl.optionalUpdateImpl(upgradeInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e("ddd", "强制更新：" + upgradeInfo.forceUpdate + ", 更新状态" + upgradeInfo.stateStr());
    }


    public void removePkgListener() {
        pkgClient.removePkgListener(pkgListene);
    }

    public interface UpdateImpl {
        void forceUpdateImpl(UpgradeInfo upgradeInfo);

        void optionalUpdateImpl(UpgradeInfo upgradeInfo);
    }
}
