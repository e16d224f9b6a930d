/*
 * Groups process, thread and I/O helpers as static functions. The name of the running process is
 * read once from /proc and cached, and the thread checks compare against the main looper's thread.
 * The file readers chain: readAsString(path) calls readAsBytes(path), which calls
 * readAsBytes(stream), and the bytes are then decoded by readAsString(bytes), which detects a
 * byte-order mark. The rest are independent helpers: null-tolerant equality, human-readable sizes,
 * and string hashing rendered as hex or Base64.
 */
package ashy.earl.common.util

import android.os.Looper
import android.os.Process
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object Util {
    /**
     * Captured once, when Util is first used; the thread checks below compare identity against it.
     */
    private val sMainThread = Looper.getMainLooper().thread

    /**
     * Set only after a read succeeds, so a failed lookup is tried again on the next call.
     */
    private var sProcessName: String? = null

    @JvmStatic
    fun currentProcessName(): String {
        // Fast path without locking. The second check inside the lock stops a thread that waited
        // on the lock from reading the file again.
        sProcessName?.let { return it }
        synchronized(Util::class) {
            sProcessName?.let { return it }
            val pid = Process.myPid()
            val data = ByteArray(200)
            val fin: FileInputStream
            try {
                fin = FileInputStream("/proc/$pid/cmdline")
            } catch (e: IOException) {
                // Gives a fallback such as "unknow-1234" for pid 1234, which is not cached.
                return "unknow-$pid"
            }

            try {
                // cmdline is NUL-terminated
                val readCount = fin.read(data)
                var len = 0
                // Stops at the first NUL or at readCount. If read returns -1 the loop does not
                // run, so an empty name is returned and cached.
                while (len < readCount && data[len].toInt() != 0) {
                    len++
                }

                return String(data, 0, len).also {
                    sProcessName = it
                }
            } catch (ignore: IOException) {
                return "unknow-$pid"
            } finally {
                // Runs on every exit path, including the early return in the catch above.
                IoUtil.closeQuitly(fin)
            }
        }
    }

    @JvmStatic
    fun throwIfNotMainThread() {
        if (sMainThread !== Thread.currentThread()) {
            throw IllegalAccessError("This method must be access in Main thread, current is :" +
                    Thread.currentThread())
        }
    }

    @JvmStatic
    fun inMainThread() = Thread.currentThread() === sMainThread

    @JvmStatic
    fun throwIfMainThread() {
        if (Thread.currentThread() === sMainThread) {
            throw IllegalAccessError(
                    "This method must be invoked not in main thread!")
        }
    }

    /**
     * read all bytes for the inputStream, close the stream if needClose.
     * @param stream input stream
     * @param needClose whether to close the stream after reading
     * @return if stream is null return null
     */
    @JvmStatic
    fun readAsBytes(stream: InputStream?, needClose: Boolean = false): ByteArray? {
        // A null stream gives null; otherwise the result is never null.
        if (stream == null) return null

        val buffer = ByteArray(8096)
        var read: Int
        val os = ByteArrayOutputStream()
        try {
            while (true) {
                read = stream.read(buffer)
                // A read of 0 or -1 ends the loop. An IOException also ends it, and the bytes
                // collected so far are still returned.
                if (read <= 0) break
                os.write(buffer, 0, read)
            }
        } catch (ignore: IOException) {
        } finally {
            // With needClose false the stream stays open, and the caller remains responsible for
            // closing it.
            if (needClose) {
                IoUtil.closeQuitly(stream)
            }
        }

        return os.toByteArray()
    }

    @JvmStatic
    fun readAsBytes(path: String): ByteArray? {
        var fin: FileInputStream? = null
        try {
            fin = FileInputStream(path)
            // The default needClose=false leaves closing to the finally block here, so null is
            // returned only when opening the file fails.
            return readAsBytes(fin)
        } catch (ignore: IOException) {
        } finally {
            IoUtil.closeQuitly(fin)
        }
        return null
    }

    @JvmStatic
    fun readAsString(path: String): String? {
        val data = readAsBytes(path) ?: return null
        return readAsString(data)
    }

    @JvmStatic
    fun readAsString(bomBytes: ByteArray): String {
        val bytesLen = bomBytes.size
        if (bytesLen == 0) return ""
        val charset: Charset
        val bomLen: Int
        // Matches the UTF-8 byte-order mark. bomLen then skips the mark so it does not appear in
        // the string.
        if (bytesLen > 3 && bomBytes[0] == 0xEF.toByte()
                && bomBytes[1] == 0xBB.toByte() && bomBytes[2] == 0xBF.toByte()) {
            //UTF-8
            charset = Charset.forName("UTF-8")
            bomLen = 3
        } else if (bytesLen > 2 && bomBytes[0] == 0xFF.toByte() && bomBytes[1] == 0xFE.toByte()
                && !(bytesLen > 4 && bomBytes[2] == 0.toByte() && bomBytes[3] == 0.toByte())) {
            charset = Charset.forName("UTF-16LE")
            bomLen = 2
        } else if (bytesLen > 2 && bomBytes[0] == 0xFE.toByte() && bomBytes[1] == 0xFF.toByte()) {
            charset = Charset.forName("UTF-16BE")
            bomLen = 2
        } else if (bytesLen > 4 && bomBytes[0] == 0xFF.toByte() && bomBytes[1] == 0xFE.toByte()
                && bomBytes[2] == 0.toByte() && bomBytes[3] == 0.toByte()) {
            charset = Charset.forName("UTF-32LE")
            bomLen = 4
        } else if (bytesLen > 4 && bomBytes[0] == 0.toByte() && bomBytes[1] == 0.toByte()
                && bomBytes[2] == 0xFE.toByte() && bomBytes[3] == 0xFF.toByte()) {
            charset = Charset.forName("UTF-32BE")
            bomLen = 4
        } else {
            // Without a recognised mark, all bytes are decoded with the platform default charset.
            charset = Charset.defaultCharset()
            bomLen = 0
        }

        return String(bomBytes, bomLen, bytesLen - bomLen, charset)
    }

    /**
     * 比较两个值相等
     * 允许两个都是 null 值，相等
     *
     * @param lhs 左值
     * @param rhs 右值
     * @param <T> 值类型
     * @return 是否相等
     */
    @JvmStatic
    fun <T> equals(lhs: T, rhs: T): Boolean {
        // The same reference, or both null, gives true; a null lhs against a non-null rhs gives
        // false.
        return if (lhs === rhs) {
            true
        } else lhs?.equals(rhs) ?: false
    }

    @JvmStatic
    fun getHumanSize(size: Long): String {
        // Sizes step by 1024 and use two decimals: 1536 gives "1.50 kb" and 3145728 gives "3.00
        // mb". Values of 1024 gb or more fall back to plain bytes.
        return when {
            size < 1024 -> "$size bytes"
            size < 1024 * 1024 -> String.format(Locale.CHINA, "%.2f kb", (size / 1024f))
            size < 1024 * 1024 * 1024 -> String.format(Locale.CHINA, "%.2f mb", (size /
                    1024f / 1024f))
            // Uses 1024L because 1024 to the fourth power does not fit in an Int, while the
            // 1024*1024*1024 bound above still does.
            size < 1024L * 1024 * 1024 * 1024 -> String.format(Locale.CHINA, "%.2f gb", (size /
                    1024f / 1024f / 1024f))
            else -> "$size bytes"
        }
    }

    @JvmStatic
    fun md5(message: String, hex: Boolean = true): String {
        return hashString(message, "MD5", hex)
    }

    @JvmStatic
    fun hashString(message: String, algorithm: String, hex: Boolean): String {
        try {
            // Encodes the message as UTF-8 before hashing, so the digest does not depend on the
            // platform charset.
            val hash = MessageDigest.getInstance(algorithm)
                    .digest(message.toByteArray(charset("UTF-8")))
            return if (hex) {
                bytesToHexString(hash)
            } else {
                // No line breaks and no '=' padding: a 16-byte MD5 digest becomes 22 characters
                // instead of 32 hex characters.
                Base64.encodeToString(hash, Base64.NO_WRAP or Base64.NO_PADDING)
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw RuntimeException(e)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }

    }

    @JvmStatic
    fun bytesToHexString(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            // Masking with 0xFF maps the signed byte into 0..255, so byte -1 gives "ff" rather
            // than a sign-extended value.
            val hex = Integer.toHexString(0xFF and b.toInt())
            if (hex.length == 1) {
                // Pads single-digit values, so 10 gives "0a" and every byte takes exactly two
                // characters.
                sb.append('0')
            }
            sb.append(hex)
        }
        return sb.toString()
    }

}
