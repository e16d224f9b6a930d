package com.dorsazo.dispatch;

import com.dorsazo.data.DispatchVersion;

/**
 * Dispatch update callbacks; sub-version changes also pass the new version separately.
 */
public interface DispatchListener {
    /**
     * 子版本更改，配置版本既子版本方案
     * @param version: 子版本
     * @param response 完整更新响应
     */
    void onSubVersionChanged(long version, DispatchVersion response);

    /**
     * 主版本更改，配置版本既主版本方案
     * @param response 完整更新响应
     */
    void onVersionChanged(DispatchVersion response);
}
