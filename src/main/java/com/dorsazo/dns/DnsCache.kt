/*
 * Synchronized map from domain to DnsInfo that rejects entries already out of date and keeps
 * others until the same domain is put again.
 */
package com.dorsazo.dns

import com.dorsazo.data.DnsInfo

class DnsCache {
    private val mCache = HashMap<String, DnsInfo>()

    @Synchronized
    fun putCache(dns: DnsInfo) {
        if (dns.isOutOfDate()) {
            return
        }
        mCache[dns.domain] = dns
    }

    @Synchronized
    operator fun get(domain: String): DnsInfo? {
        return mCache[domain]
    }
}
