/*
 * Resolves a domain over UDP against one server on port 53. It builds a query with a random id,
 * sends one packet, waits up to the timeout for one reply, and parses it against that id and
 * domain. Only A records are kept, and the result expires at the earliest expiry among them, moved
 * from wall-clock time to uptime.
 */
package com.dorsazo.dns

import android.os.SystemClock
import com.dorsazo.data.DnsInfo
import com.dorsazo.dns.IDns.DnsException
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom

/**
 * dns解析，向指定dns服务器发送dns解析请求
 */
class NormalDns(private val mServerIp: String) : IDns {
    private val mAddress = InetAddress.getByName(mServerIp)
    private val mRandom = SecureRandom()

    @Synchronized
    private fun nextId(): Int {
        // Ids fall in 0 to 32766, drawn under the lock.
        return mRandom.nextInt(Short.MAX_VALUE.toInt())
    }

    @Throws(DnsException::class, IOException::class)
    override fun resolver(domain: String, timeout: Int): DnsInfo {
        val dnsId = nextId()
        val dnsQuery = DnsMessage.buildQuery(domain, dnsId)!!
        val responseData = udpCommunicate(dnsQuery, timeout) ?: throw DnsException("No response!")
        val records = DnsMessage.parseResponse(responseData, dnsId, domain)
        if (records == null || records.isEmpty()) {
            throw DnsException("No records")
        }
        val addresses = ArrayList<String>()
        var exp = Long.MAX_VALUE
        for (record in records) {
            // 只取A记录
            if (record.type == 1) {
                addresses.add(record.value)
                // The ttl and time stamp sum is scaled by 1000 and later compared with
                // System.currentTimeMillis, so the smallest value wins.
                val e = (record.ttl + record.getTimeStamp()) * 1000
                if (e < exp) {
                    exp = e
                }
            }
        }
        if (addresses.isEmpty()) {
            throw DnsException("No records")
        }
        // The remaining wall-clock time is added to uptime: with exp 30,000 ms past now and uptime
        // 500,000, expiry is 530,000.
        return DnsInfo(domain, addresses, exp - System.currentTimeMillis() + SystemClock.uptimeMillis(), "dns://$mServerIp")
    }

    @Throws(DnsException::class)
    private fun udpCommunicate(query: ByteArray, timeout: Int): ByteArray? {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            val sendPacket = DatagramPacket(query, query.size, mAddress, 53)
            // A timeout of 0 makes receive wait with no limit.
            socket.soTimeout = timeout
            socket.send(sendPacket)
            val receivePacket = DatagramPacket(ByteArray(1500), 1500)
            socket.receive(receivePacket)
            // This is the whole 1500-byte buffer, with any bytes past the received length left as
            // zero.
            return receivePacket.data
        } catch (e: IOException) {
            // Send and receive errors, including a receive timeout, reach the caller as
            // DnsException.
            throw DnsException("" + e.message)
        } finally {
            socket?.close()
        }
    }

    override fun toString(): String {
        return "NormalDns[$mServerIp]"
    }
}
