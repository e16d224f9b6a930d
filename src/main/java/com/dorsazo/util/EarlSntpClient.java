/*
 * Measures how far an NTP server's clock is from the device's elapsed-realtime clock with a single
 * UDP request. syncTime first treats the host as a numeric address; when that throws
 * IllegalArgumentException, it resolves the name through NetCore with a 5 second limit and tries
 * each address in turn. syncImpl sends one 48-byte client packet and derives offset and delay from
 * its four timestamps. readTimeStamp and writeTimeStamp convert between milliseconds and NTP's
 * 32.32 fixed-point seconds counted from 1900.
 */
package com.dorsazo.util;

import android.os.SystemClock;

import ashy.earl.common.util.L;

import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.net.NetCore;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

public class EarlSntpClient {

    private static final int NTP_PORT = 123;
    /** Number of seconds between Jan 1, 1900 and Jan 1, 1970. */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70) + 17) * 24 * 60 * 60;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_PACKET_SIZE = 48;
    /**
     * Byte offsets of the 64-bit timestamps inside the 48-byte packet, as laid out by the NTP
     * standard.
     */
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int REFERENCE_TIME_OFFSET = 16;

    public static TimeSyncInfo syncTime(String host, int timeout)
        throws IOException {
        final InetAddress inetAddress;
        try {
            // Only an IllegalArgumentException, from parsing or from the sync itself, falls
            // through to DNS; a literal address that fails with IOException is not retried.
            inetAddress = Utils.numericToInetAddress(host);
            try {
                return syncImpl(inetAddress, timeout, "ntp://" + host);
            } catch (IOException ioe) {
                L.w("ntp", "ntp~ EarlSntpClient sync use %s failed: %s", inetAddress,
                    ioe);
                throw ioe;
            }
        } catch (IllegalArgumentException ignored) {
        }
        List<InetAddress> ntpServers = NetCore.get().dnsLookup(host, 5000L);
        if (ntpServers.isEmpty()) {
            throw new IOException("No ntp server found for " + host);
        }
        IOException last = null;
        // The first address that succeeds wins; since the list is non-empty, last is set whenever
        // every attempt fails.
        for (InetAddress server : ntpServers) {
            try {
                return syncImpl(server, timeout, "ntp://" + host);
            } catch (IOException ioe) {
                L.w("ntp", "ntp~ EarlSntpClient sync use %s failed: %s", server, ioe);
                last = ioe;
            }
        }
        throw last;
    }

    // Timestamps are based on elapsed realtime, so the offset is relative to it.
    private static TimeSyncInfo syncImpl(InetAddress ntpServer, int timeout, String server)
        throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(timeout);
            byte[] buf = new byte[NTP_PACKET_SIZE];
            DatagramPacket packet = new DatagramPacket(buf, buf.length, ntpServer, NTP_PORT);
            // 3 | (3 << 3) = 27: client mode in the low three bits and version 3 in the three bits
            // above them.
            buf[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
            long requestTime = SystemClock.elapsedRealtime();
            long requestTicks = SystemClock.elapsedRealtime();
            // The server copies this transmit timestamp into its originate field, so originateTime
            // below comes back in the same clock base as requestTime.
            writeTimeStamp(buf, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(packet);
            // The reply overwrites buf; a reply slower than timeout throws SocketTimeoutException,
            // which is an IOException, and the finally block still closes the socket.
            socket.receive(new DatagramPacket(buf, buf.length));
            long responseTicks = SystemClock.elapsedRealtime();
            long roundTripTime = responseTicks - requestTicks;
            long originateTime = readTimeStamp(buf, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buf, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buf, TRANSMIT_TIME_OFFSET);
            // Example: request at 1000, server receive 5010, server transmit 5020, reply at 1040
            // gives a round trip of 40, offset ((5010-1000)+(5020-1040))/2 = 3995 and delay 40-10
            // = 30.
            long clockOffset = ((receiveTime - originateTime)
                + (transmitTime - (requestTime + roundTripTime))) / 2;
            long delay = roundTripTime - (transmitTime - receiveTime);
            return new TimeSyncInfo(clockOffset, delay, server);
        } finally {
            socket.close();
        }
    }

    private static long read32(byte[] buffer, int offset) {
        int i0 = buffer[offset++];
        int i1 = buffer[offset++];
        int i2 = buffer[offset++];
        int i3 = buffer[offset++];
        // Convert to long to avoid sign-extension.
        long p0 = ((i0 & 0x80) == 0x80) ? ((long)(i0 & 0x7F) + 0x80) : ((long)i0);
        long p1 = ((i1 & 0x80) == 0x80) ? ((long)(i1 & 0x7F) + 0x80) : ((long)i1);
        long p2 = ((i2 & 0x80) == 0x80) ? ((long)(i2 & 0x7F) + 0x80) : ((long)i2);
        long p3 = ((i3 & 0x80) == 0x80) ? ((long)(i3 & 0x7F) + 0x80) : ((long)i3);
        return (p0 << 24) + (p1 << 16) + (p2 << 8) + p3;
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction counts units of 1/2^32 of a second, so 0x80000000 becomes 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000)
            + ((fraction * 1000L) / 0x100000000L);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long value) {
        long seconds = value / 1000;
        long milliseconds = value - seconds * 1000;
        seconds += OFFSET_1900_TO_1970;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds >> 0);
        // 250 ms gives 250 * 2^32 / 1000 = 0x40000000; only its upper three bytes are written, and
        // the last byte gets a random value from 0 to 254.
        long fraction = milliseconds * 0x100000000L / 1000;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset++] = (byte) (Math.random() * 255.0);
    }
}
