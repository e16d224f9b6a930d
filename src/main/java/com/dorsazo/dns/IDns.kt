package com.dorsazo.dns

import com.dorsazo.data.DnsInfo
import java.io.IOException

interface IDns {
    companion object {
        const val DEFAULT_TIMEOUT = 2000
        /**
         * Dns请求最大超时
         */
        const val MAX_TIMEOUT = 24 * 60 * 60 * 1000L
    }

    /**
     * 解析dns，或超时返回
     * @param domain 待解析域名
     * @param timeout 超时时间
     * @return 解析出来的dns
     */
    @Throws(DnsException::class, IOException::class)
    fun resolver(domain: String, timeout: Int): DnsInfo

    class DnsException(msg: String) : IOException(msg)
}
