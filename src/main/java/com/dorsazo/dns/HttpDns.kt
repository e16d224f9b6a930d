/*
 * Resolves a domain with one HTTP GET to a fixed server and expects a body such as "ip1;ip2,ttl".
 * A client with 2-second timeouts is reused when the requested timeout matches, and a derived
 * client is built otherwise. Every failure, including plain I/O errors, reaches the caller as
 * DnsException, and the response is closed in all cases.
 */
package com.dorsazo.dns

import android.os.SystemClock
import ashy.earl.common.util.IoUtil
import ashy.earl.common.util.L
import com.dorsazo.data.DnsInfo
import com.dorsazo.dns.IDns.DnsException
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 通过http请求的方式，向dns服务器查询dns
 */
class HttpDns(private val mServerIp: String) : IDns {
    private val mTimeout = 2_000L
    private val mOkHttp = OkHttpClient.Builder().apply {
        connectTimeout(mTimeout, TimeUnit.MILLISECONDS)
        readTimeout(mTimeout, TimeUnit.MILLISECONDS)
        writeTimeout(mTimeout, TimeUnit.MILLISECONDS)
    }.build()

    @Throws(DnsException::class, IOException::class)
    override fun resolver(domain: String, timeout: Int): DnsInfo {
        val request = Request.Builder().get().url("http://$mServerIp/d?ttl=1&dn=$domain").build()
        val timeout2 = timeout.toLong()
        // newBuilder keeps the shared OkHttp pool and dispatcher. For example, a timeout of 5000
        // yields a client with 5000 ms connect, read and write limits.
        val client = if (mTimeout == timeout2) {
            mOkHttp
        } else {
            mOkHttp.newBuilder().apply {
                connectTimeout(timeout2, TimeUnit.MILLISECONDS)
                readTimeout(timeout2, TimeUnit.MILLISECONDS)
                writeTimeout(timeout2, TimeUnit.MILLISECONDS)
            }.build()
        }
        var response: Response? = null
        try {
            try {
                response = client.newCall(request).execute()
            } catch (e: IOException) {
                // DnsException extends IOException, so it is checked first to avoid wrapping it
                // twice.
                throw if (e is DnsException) e else DnsException("" + e.message)
            }
            try {
                if (response.code() != 200) {
                    throw DnsException("Dns response code error:" + response.code())
                }
                // A missing body yields DnsInfo.EMPTY rather than an exception.
                val body = response.body() ?: return DnsInfo.EMPTY
                // contentLength() is -1 when the length is unknown, so such bodies pass this
                // limit.
                if (body.contentLength() > 1024) {
                    throw DnsException("Response too big: " + body.contentLength())
                }
                val content = body.string()
                val parts = content.split(',')
                if (parts.size != 2) {
                    throw DnsException("Wrong response: $parts")
                }
                val ttl = parts[1].toIntOrNull() ?:
                    throw DnsException("Can't parse ttl: ${parts[1]}")
                val parts2 = parts[0].split(';')
                if (parts2.isEmpty()) {
                    throw DnsException("No ip found: ${parts[0]}")
                }
                val now = SystemClock.uptimeMillis()
                L.e("ddd","domain: $domain, ips:$parts2")
                // Expiry is in uptime milliseconds, so a ttl of 60 read at uptime 10,000 expires
                // at 70,000.
                return DnsInfo(domain, parts2, now + 1000 * ttl, "http://$mServerIp")
            } catch (e: IOException) {
                throw if (e is DnsException) e else DnsException("" + e.message)
            }
        } finally {
            IoUtil.closeQuitly(response)
        }
    }

    override fun toString(): String {
        return "HttpDns[$mServerIp]"
    }
}
