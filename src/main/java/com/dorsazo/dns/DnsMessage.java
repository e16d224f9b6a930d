/*
 * Encodes a DNS query for a host's IPv4 address and decodes the server's reply into records; the
 * class does no I/O of its own. buildQuery takes a domain and a 16-bit id. parseResponse must be
 * given the same id and domain, and it checks both against the reply's header and question
 * section. Both methods work on big-endian 16-bit fields through readShort and writeShort. Reads
 * beyond the 12-byte header go through check, so a short packet raises IDns.DnsException rather
 * than an index error.
 */
package com.dorsazo.dns;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * DNS packets over UDP: an A query with recursion desired, and the A and CNAME records of its
 * answer.
 */
public final class DnsMessage {
    private static final int TYPE_A = 1;
    private static final int TYPE_CNAME = 5;
    private static final int CLASS_IN = 1;

    public static class Record {
        public final String value;
        public final int type;
        /**
         * Seconds the record may be kept.
         */
        public final int ttl;
        /**
         * Every record of one response shares this value: the second at which parseResponse began
         * reading the answers.
         */
        private final long mTimeStamp;

        Record(String value, int type, int ttl, long timeStamp) {
            this.value = value;
            this.type = type;
            this.ttl = ttl;
            mTimeStamp = timeStamp;
        }

        /**
         * Epoch seconds when the answer was received.
         */
        public long getTimeStamp() {
            return mTimeStamp;
        }

        @Override
        public String toString() {
            return "Record(" + type + ", " + value + ", ttl=" + ttl + ")";
        }
    }

    private DnsMessage() {
    }

    /**
     * Returns null when the domain has an empty label or one longer than 63 bytes.
     */
    public static byte[] buildQuery(String domain, int id) {
        byte[] name = encodeName(domain);
        if (name == null) {
            return null;
        }
        // The query is a 12-byte header, then the encoded name, then 2 bytes of type and 2 of
        // class. For example, "a.bc" encodes to 6 bytes, giving a 22-byte query.
        byte[] query = new byte[12 + name.length + 4];
        writeShort(query, 0, id);
        // Flags: standard query, recursion desired. One question.
        writeShort(query, 2, 0x0100);
        // The question count is 1. The answer, authority and additional counts stay 0, as the new
        // array is zero-filled.
        writeShort(query, 4, 1);
        System.arraycopy(name, 0, query, 12, name.length);
        writeShort(query, 12 + name.length, TYPE_A);
        writeShort(query, 14 + name.length, CLASS_IN);
        return query;
    }

    /**
     * Reads the answer to the query of {@link #buildQuery}. Bytes after the message (the rest of a
     * receive buffer) are ignored.
     */
    public static Record[] parseResponse(byte[] response, int id, String domain) throws IOException {
        if (response.length < 12) {
            throw new IDns.DnsException("Response too short: " + response.length);
        }
        // A reply whose id differs answers some other query and is rejected.
        if (readShort(response, 0) != id) {
            throw new IDns.DnsException("Response id mismatch");
        }
        int flags = readShort(response, 2);
        // The top bit is the response flag. The low four bits are the response code, and any
        // nonzero value, such as 3 for a name that does not exist, is an error.
        if ((flags & 0x8000) == 0) {
            throw new IDns.DnsException("Not a response");
        }
        if ((flags & 0xf) != 0) {
            throw new IDns.DnsException("Response code " + (flags & 0xf));
        }
        int questions = readShort(response, 4);
        int answers = readShort(response, 6);
        int[] pos = {12};
        for (int i = 0; i < questions; i++) {
            String name = readName(response, pos);
            if (!name.equalsIgnoreCase(domain)) {
                throw new IDns.DnsException("Question mismatch: " + name);
            }
            // Skips the question's type and class, 4 bytes in all.
            pos[0] += 4;
        }
        long now = System.currentTimeMillis() / 1000;
        List<Record> records = new ArrayList<>();
        for (int i = 0; i < answers; i++) {
            readName(response, pos);
            int p = pos[0];
            check(response, p + 10);
            int type = readShort(response, p);
            // The TTL is 32 bits built from two shorts: 00 00 0E 10 gives 3600.
            int ttl = (readShort(response, p + 4) << 16) | readShort(response, p + 6);
            int length = readShort(response, p + 8);
            // Moves past type, class, TTL and data length. The class is never checked.
            p += 10;
            check(response, p + length);
            // A records with another data length, and all other record types, are skipped, but pos
            // still moves past their data.
            if (type == TYPE_A && length == 4) {
                String ip = (response[p] & 0xff) + "." + (response[p + 1] & 0xff) + "."
                        + (response[p + 2] & 0xff) + "." + (response[p + 3] & 0xff);
                records.add(new Record(ip, type, ttl, now));
            } else if (type == TYPE_CNAME) {
                // A fresh position array keeps readName from moving pos. The stated data length
                // alone decides where the next record starts.
                records.add(new Record(readName(response, new int[]{p}), type, ttl, now));
            }
            pos[0] = p + length;
        }
        return records.toArray(new Record[0]);
    }

    private static byte[] encodeName(String domain) {
        // split drops trailing empty strings, so "a.b." encodes like "a.b". By contrast, "a..b",
        // ".a" and "" each give an empty label and therefore null.
        String[] labels = domain.split("\\.");
        // Leaves room for up to three UTF-8 bytes per char, plus the label length bytes and the
        // closing zero. The result is copied down to its real size below.
        byte[] name = new byte[domain.length() * 3 + 2];
        int p = 0;
        for (String label : labels) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            if (bytes.length == 0 || bytes.length > 63) {
                return null;
            }
            name[p++] = (byte) bytes.length;
            System.arraycopy(bytes, 0, name, p, bytes.length);
            p += bytes.length;
        }
        name[p++] = 0;
        byte[] rst = new byte[p];
        System.arraycopy(name, 0, rst, 0, p);
        return rst;
    }

    /**
     * Reads a name at pos[0], following compression pointers, and moves pos[0] past it.
     */
    private static String readName(byte[] data, int[] pos) throws IOException {
        StringBuilder sb = new StringBuilder();
        int p = pos[0];
        int end = -1;
        int jumps = 0;
        while (true) {
            check(data, p + 1);
            int len = data[p] & 0xff;
            // The top two bits 11 mark a 2-byte pointer whose other 14 bits are an offset from the
            // message start. For example, C0 0C points to offset 12, the first question name.
            if ((len & 0xc0) == 0xc0) {
                check(data, p + 2);
                if (end < 0) {
                    // Only the first pointer sets where the caller resumes: right after those 2
                    // bytes, not after the name they point to.
                    end = p + 2;
                }
                // At most 16 pointers are followed, so a pointer cycle ends in an exception rather
                // than an endless loop.
                if (++jumps > 16) {
                    throw new IDns.DnsException("Name pointer loop");
                }
                p = ((len & 0x3f) << 8) | (data[p + 1] & 0xff);
                continue;
            }
            // A zero byte ends the name. If no pointer was met, the caller resumes just past this
            // byte.
            if (len == 0) {
                p++;
                break;
            }
            check(data, p + 1 + len);
            if (sb.length() > 0) {
                sb.append('.');
            }
            // Labels are joined with dots, so the bytes 01 61 02 62 63 00 read as "a.bc".
            sb.append(new String(data, p + 1, len, StandardCharsets.UTF_8));
            p += 1 + len;
        }
        pos[0] = end < 0 ? p : end;
        return sb.toString();
    }

    private static void check(byte[] data, int end) throws IOException {
        // end is exclusive: reading n bytes at p needs p + n to be no more than the length.
        if (end > data.length) {
            throw new IDns.DnsException("Response truncated");
        }
    }

    private static int readShort(byte[] data, int p) {
        // Unsigned and big-endian: FF FF gives 65535, not -1.
        return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
    }

    private static void writeShort(byte[] data, int p, int value) {
        data[p] = (byte) (value >> 8);
        // Only the low 16 bits are written, high byte first.
        data[p + 1] = (byte) value;
    }
}
