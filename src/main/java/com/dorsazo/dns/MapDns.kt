/*
 * Answers lookups from a host-to-ip table that update replaces as a whole. Each entry carries a
 * 5-second expiry, which is renewed on lookup, so resolver never returns an out-of-date entry.
 */
package com.dorsazo.dns

import android.os.SystemClock
import com.dorsazo.data.DnsInfo
import com.dorsazo.dns.IDns.DnsException

/**
 * 按给定的域名到ip的映射解析dns
 */
class MapDns : IDns {
    companion object {
        private const val DEFAULT_TIMEOUT = 5000
    }

    private val mMap = HashMap<String, DnsInfo>()

    @Synchronized
    fun update(map: Map<String, String>) {
        // Hosts missing from the new map now fail with "Not found".
        mMap.clear()
        val timeout = SystemClock.uptimeMillis() + DEFAULT_TIMEOUT
        for ((host, ip) in map) {
            mMap[host] = DnsInfo(host, listOf(ip), timeout, "mapped-from-lookup")
        }
    }

    @Synchronized
    @Throws(DnsException::class)
    override fun resolver(domain: String, timeout: Int): DnsInfo {
        var dns = mMap[domain]
        if (dns == null) {
            throw DnsException("Not found")
        }
        if (dns.isOutOfDate()) {
            // The expired entry is stamped 5000 ms from now and stored back.
            dns = dns.copy(timeoutAt = SystemClock.uptimeMillis() + DEFAULT_TIMEOUT)
            mMap[domain] = dns
        }
        return dns
    }

    override fun toString(): String {
        return "MapDns[${mMap.size} items]"
    }
}
