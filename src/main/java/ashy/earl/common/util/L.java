/*
 * Routes log calls through one process-wide Loggable held in sLoggable. The static d/i/e/w/v
 * methods format the message with Locale.CHINA only when a params array is present. They then hand
 * the tag, throwable and text to whichever sink setupLogger installed, or drop the call when none
 * is set. AndroidLog writes to the platform log, FileLog appends to a fixed-size ring file through
 * the app's file loop, UiLog keeps a short in-memory list on the main thread, and AndLog fans one
 * call out to several sinks. Tag filtering lives only in loggable, which callers consult before
 * logging.
 */
package ashy.earl.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.task.MessageLoop;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

/**
 * 自定义的日志类
 * @hide
 */
public class L {

    /** The low priority. */
    public static final int VERBOSE = 2;
    /** The debug priority. */
    public static final int DEBUG = 3;
    /** The info priority. */
    public static final int INFO = 4;
    /** The warning priority. */
    public static final int WARN = 5;
    /** The error priority. */
    public static final int ERROR = 6;

    /**
     * Each static log method reads this once into a local, so its null check and the call that
     * follows see the same sink even if setupLogger runs meanwhile.
     */
    private static Loggable sLoggable;
    /**
     * Null means no tag is disabled; otherwise loggable matches tags against these entries by
     * exact string equality.
     */
    private static String[] sDisableTags;

    /**
     * 禁止某些Tag的日志输出
     * @param tags 要禁止的Tag
     */
    public static void disableTags(String... tags) {
        // Keeps the caller's array itself and replaces any earlier list; passing nothing, null or
        // an empty array turns filtering off.
        if (tags != null && tags.length != 0) {
            sDisableTags = tags;
        } else {
            sDisableTags = null;
        }
    }

    /**
     * 设置日志输出类，若未设置，日志则不会输出到任何地方
     * @param loggable 设置日志的输出类
     */
    public static void setupLogger(Loggable loggable) {
        sLoggable = loggable;
    }

    /**
     * 返回对应日志等级是否可输出
     */
    public static boolean loggable(String tag, int level) {
        // The result depends only on whether a sink is set and on the tag; the level argument
        // takes no part in the check. The log methods below don't call this, so a disabled tag is
        // suppressed only where the caller checks loggable first.
        if (sLoggable == null) {
            return false;
        }
        String[] disables = sDisableTags;
        if (disables == null) {
            return true;
        }

        for (String s : disables) {
            if (tag.equals(s)) {
                return false;
            }
        }
        return true;
    }

    // --------------------- 下面同时支持两种方式的调用：你可以直接传递消息，或者传递格式串与参数,format在内部进行-----------------------

    public static void d(String tag, String message) {
        // The null literal reaches the varargs overload as a null params array, so the message is
        // passed on verbatim and any '%' in it stays literal.
        d(tag, null, message, null);
    }

    public static void d(String tag, Throwable e, String message) {
        d(tag, e, message, null);
    }

    public static void d(String tag, @NonNull String message, Object... params) {
        d(tag, null, message, params);
    }

    public static void d(String tag, Throwable e, String message, Object... params) {
        Loggable loggable = sLoggable;
        if (loggable == null) {
            return;
        }
        // Only a non-null params array triggers String.format. For example, d("net", "up %d", 3)
        // logs "up 3", while d("net", "50%") goes through the two-argument overload and skips
        // formatting.
        if (params != null) {
            message = String.format(Locale.CHINA, message, params);
        }
        loggable.d(tag, e, message);
    }

    public static void v(String tag, Throwable e, String message) {
        v(tag, e, message, null);
    }

    /**
     * There is no v(tag, message) overload, so such a call lands here with an empty params array.
     * An empty array is passed on as null, so such a message is kept verbatim and a '%' in it is
     * not read as a format specifier.
     */
    public static void v(String tag, @NonNull String message, Object... params) {
        v(tag, null, message, (params != null && params.length == 0) ? null : params);
    }

    public static void v(String tag, Throwable e, String message, Object... params) {
        Loggable loggable = sLoggable;
        if (loggable == null) {
            return;
        }
        if (params != null) {
            message = String.format(Locale.CHINA, message, params);
        }
        loggable.v(tag, e, message);
    }

    public static void i(String tag, String message) {
        i(tag, null, message, null);
    }

    public static void i(String tag, @NonNull String message, Object... params) {
        i(tag, null, message, params);
    }

    public static void i(String tag, Throwable e, String message, Object... params) {
        Loggable loggable = sLoggable;
        if (loggable == null) {
            return;
        }
        if (params != null) {
            message = String.format(Locale.CHINA, message, params);
        }
        loggable.i(tag, e, message);
    }

    public static void e(String tag, String message) {
        e(tag, null, message, null);
    }


    public static void e(String tag, Throwable e, String message) {
        e(tag, e, message, null);
    }


    public static void e(String tag, @NonNull String message, Object... params) {
        e(tag, null, message, params);
    }

    public static void e(String tag, Throwable e, String message, Object... params) {
        Loggable loggable = sLoggable;
        if (loggable == null) {
            return;
        }
        if (params != null) {
            message = String.format(Locale.CHINA, message, params);
        }
        loggable.e(tag, e, message);
    }

    public static void w(String tag, String message) {
        w(tag, null, message, null);
    }

    public static void w(String tag, Throwable e, String message) {
        w(tag, e, message, null);
    }

    public static void w(String tag, @NonNull String message, Object... params) {
        w(tag, null, message, params);
    }

    public static void w(String tag, Throwable e, String message, Object... params) {
        Loggable loggable = sLoggable;
        if (loggable == null) {
            return;
        }
        if (params != null) {
            message = String.format(Locale.CHINA, message, params);
        }
        loggable.w(tag, e, message);
    }

    /** @hide 日志实现统一接口 */
    public interface Loggable {

        void d(String tag, Throwable e, String message);

        void i(String tag, Throwable e, String message);

        void e(String tag, Throwable e, String message);

        void w(String tag, Throwable e, String message);

        void v(String tag, Throwable e, String message);
    }

    /** @hide 输出到系统控制台 */
    public static class AndroidLog implements Loggable {

        @Override
        public void d(String tag, Throwable e, String message) {
            // The throwable may be null when the caller passed none; it is forwarded as is next to
            // the message.
            android.util.Log.d(tag, message, e);
        }

        @Override
        public void i(String tag, Throwable e, String message) {
            android.util.Log.i(tag, message, e);
        }

        @Override
        public void e(String tag, Throwable e, String message) {
            android.util.Log.e(tag, message, e);
        }

        @Override
        public void w(String tag, Throwable e, String message) {
            android.util.Log.w(tag, message, e);
        }

        @Override
        public void v(String tag, Throwable e, String message) {
            android.util.Log.v(tag, message, e);
        }
    }

    /** @hide 输出到文件 */
    public static class FileLog implements Loggable {

        /**
         * Bytes reserved at the file start for the stored write offset. writeOffset writes it as
         * six zero-padded digits plus a newline, e.g. "000123\n", and log text starts right after.
         */
        private static final int HEADER_SIZE = 7;
        /**
         * Default ring size in bytes, 512000. Once writes reach the limit they wrap back to
         * HEADER_SIZE.
         */
        private static final int MAX_LOG_SIZE = 500 * 1024;
        /**
         * Written after every entry but not counted in the stored offset, so it marks where the
         * newest entry ends and the next entry overwrites it.
         */
        private static final byte[] END_OF_LOG = "End of log\n\n\n\n\n\n".getBytes();
        /**
         * Closure target that lets postLog schedule didWriteLog on the file loop, with the pooled
         * Log as its one argument.
         */
        private static final Method1_0<FileLog, Void, FileLog.Log> didWriteLog = new Method1_0<FileLog, Void, FileLog.Log>(FileLog.class, "didWriteLog") {
            @Override
            public Void run(FileLog that, Params1<FileLog.Log> host) {
                that.didWriteLog(host.p1);
                return null;
            }
        };
        /**
         * Static and set by every constructor to the current process id; formatLog prints it on
         * each line.
         */
        private static int sMyPid;
        /**
         * Opened lazily by the first didWriteLog and kept open afterwards. It stays null if
         * opening fails, so the next entry tries again.
         */
        private RandomAccessFile mLogAccess;
        private Calendar mCalendar;
        private MessageLoop mFileLoop;
        private File mLogFile;
        /**
         * Byte position where the next entry starts. writeOffset mirrors it into the header so a
         * later instance resumes there.
         */
        private long mOffset;
        private final int mMaxLogSize;

        public FileLog() {
            this(MAX_LOG_SIZE);
        }

        /** 获取当前进程的日志存储文件，若processName不为空，则将其加入文件名 */
        public static File processLogFile(String processName) {
            String currentProcess = Util.currentProcessName().replaceAll(":", "@");
            Context context = App.getAppContext();
            if (TextUtils.isEmpty(processName)) {
                return new File(context.getFilesDir(), "/log_" + currentProcess + ".txt");
            } else {
                return new File(context.getFilesDir(), "/log_" + processName + "_" + currentProcess + ".txt");
            }
        }

        public FileLog(int expectMaxLogSize) {
            this(expectMaxLogSize, processLogFile(null));
        }

        /**
         * Only stores settings; the file isn't touched until the first entry is written on the
         * file loop.
         */
        public FileLog(int expectMaxLogSize, File logFile) {
            mMaxLogSize = expectMaxLogSize;
            mLogFile = logFile;
            mFileLoop = App.getFileLoop();
            mCalendar = Calendar.getInstance();
            sMyPid = android.os.Process.myPid();
        }

        @Override
        public void d(String tag, Throwable e, String message) {
            postLog(tag, e, message, DEBUG);
        }

        @Override
        public void i(String tag, Throwable e, String message) {
            postLog(tag, e, message, INFO);
        }

        @Override
        public void e(String tag, Throwable e, String message) {
            postLog(tag, e, message, ERROR);
        }

        @Override
        public void w(String tag, Throwable e, String message) {
            postLog(tag, e, message, WARN);
        }

        @Override
        public void v(String tag, Throwable e, String message) {
            postLog(tag, e, message, VERBOSE);
        }

        /**
         * Thread id and time are captured here on the caller's thread, so the line records who
         * logged and when, even though the write happens later on the file loop.
         */
        private void postLog(String tag, Throwable e, String message, int level) {
            Log log = Log.obtain();
            log.e = e;
            log.level = level;
            log.msg = message;
            log.tag = tag;
            log.tid = Thread.currentThread().getId();
            log.time = System.currentTimeMillis();
            mFileLoop.postTask(Earl.bind(didWriteLog, this, log).task());
        }

        private void didWriteLog(Log log) {
            // On the first write, the file is opened and writing resumes at the offset stored in
            // its header.
            if (mLogAccess == null) {
                try {
                    mLogAccess = new RandomAccessFile(mLogFile, "rw");
                } catch (IOException e) {
                    // The pooled Log is still returned to the pool even though this entry is
                    // dropped.
                    log.recycle();
                    return;
                }

                mOffset = readOffset();
                // A missing or unparsable header (readOffset gives 0) or an offset beyond this
                // instance's limit restarts the ring just after the header. An offset beyond the
                // limit can come from a header saved with a larger limit.
                if (mOffset <= 0 || mOffset > mMaxLogSize) {
                    writeOffset(HEADER_SIZE);
                    try {
                        // writeOffset has just left the file pointer at HEADER_SIZE, so this lands
                        // right after the header. The next entry is placed at HEADER_SIZE and
                        // overwrites it.
                        mLogAccess.writeChar('\n');
                        mOffset = HEADER_SIZE;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            String line = formatLog(log);
            byte[] buf = line.getBytes();
            // An offset sitting exactly at the limit wraps to the first byte after the header
            // before anything is written.
            if (mOffset >= mMaxLogSize) {
                mOffset = HEADER_SIZE;
                try {
                    mLogAccess.seek(HEADER_SIZE);
                } catch (IOException e) {

                }
            }

            // An entry that would cross the limit is split. With the 512000 limit, mOffset 511990
            // and a 30-byte line, 10 bytes go at 511990 and the other 20 at 7; END_OF_LOG follows,
            // and the stored offset becomes 27.
            if (buf.length + mOffset > mMaxLogSize) {
                // 需要继续写入到起始位置
                int len = (int) (mMaxLogSize - mOffset);
                try {
                    mLogAccess.seek(mOffset);
                    mLogAccess.write(buf, 0, len);
                    mLogAccess.seek(HEADER_SIZE);
                    mLogAccess.write(buf, len, buf.length - len);
                    mLogAccess.write(END_OF_LOG);
                    writeOffset(HEADER_SIZE + buf.length - len);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mLogAccess.seek(mOffset);
                    mLogAccess.write(buf);
                    mLogAccess.write(END_OF_LOG);
                    writeOffset(mOffset + buf.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Fields are cleared here and the object may be handed out again, so nothing may use
            // log after this.
            log.recycle();
        }

        private long readOffset() {
            // Returns 0 when the header can't be read. For an empty file readLine gives null,
            // which Long.valueOf rejects with NumberFormatException.
            long off = 0;
            try {
                mLogAccess.seek(0);
                String s = mLogAccess.readLine();
                off = Long.valueOf(s);
            } catch (IOException | NumberFormatException e) {

            }
            return off;
        }

        private void writeOffset(long off) {
            // The in-memory offset is updated even if the header write fails. On success the file
            // pointer is left just after the header text.
            mOffset = off;
            try {
                mLogAccess.seek(0);
                String offs = String.format(Locale.CHINA, "%06d\n", off);
                mLogAccess.write(offs.getBytes());
            } catch (IOException e) {

            }
        }

        private String formatLog(Log log) {
            // Uses the time captured in postLog, not the time of writing. mCalendar is reset to
            // each entry's time before its fields are read.
            mCalendar.setTimeInMillis(log.time);

            String extra = (log.e != null ? ("\n" + android.util.Log.getStackTraceString(log.e)) : "");
            // Builds one line per entry: the date with a 1-based month (Calendar.MONTH counts from
            // 0), the time to milliseconds, a one-letter level, and pid and tid left-aligned to
            // four places. Then come the tag and message, and a stack trace on the following lines
            // if a throwable is present.
            return String.format(Locale.CHINA,
                "- %04d/%02d/%02d-%02d:%02d:%02d.%03d %s %-4d/%-4d %s: %s%s\n",
                // 年月日
                mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1,
                mCalendar.get(Calendar.DAY_OF_MONTH),

                // 小时/分/秒/毫秒
                mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND),
                mCalendar.get(Calendar.MILLISECOND),

                // 等级
                Log.levelToString(log.level),

                // pid/tid
                sMyPid, log.tid,

                // tag/message
                log.tag, log.msg,

                // throwable
                extra
            );
        }

        /** 简单的日志对象 */
        public static class Log {
            /**
             * Guards the free list, because postLog obtains entries on caller threads while
             * recycle runs on the file loop.
             */
            private static final Object POOL_LOCK = new Object();
            /**
             * Once the pool holds this many entries, further recycled entries are not kept and are
             * left to the garbage collector.
             */
            private static final int MAX_POOL_SIZE = 50;

            public int level;
            public String tag;
            public String msg;
            public Throwable e;
            public long time;
            public long tid;

            private Log mNext;
            private static Log sPool;
            private static int sPoolSize;

            /**
             * Pops the head of the singly linked free list, or allocates when the pool is empty;
             * the returned entry always has mNext null.
             */
            public static Log obtain() {
                synchronized (POOL_LOCK) {
                    Log item = sPool;
                    if (item != null) {
                        sPool = item.mNext;
                        item.mNext = null;
                        sPoolSize--;
                    } else {
                        item = new Log();
                    }
                    return item;
                }
            }

            /**
             * Fields are cleared outside the lock because this entry isn't reachable from the pool
             * yet; it is pushed only while the pool holds fewer than MAX_POOL_SIZE entries.
             */
            public void recycle() {
                clearForReuse();
                synchronized (POOL_LOCK) {
                    if (sPoolSize < MAX_POOL_SIZE) {
                        mNext = sPool;
                        sPool = this;
                        sPoolSize++;
                    }
                }
            }

            private void clearForReuse() {
                level = 0;
                tag = null;
                msg = null;
                e = null;
                time = 0;
                tid = 0;
            }

            /**
             * Maps the L priority constants to one letter; any other value prints as "?".
             */
            public static String levelToString(int level) {
                switch (level) {
                    case VERBOSE:
                        return "V";

                    case DEBUG:
                        return "D";

                    case INFO:
                        return "I";

                    case WARN:
                        return "W";

                    case ERROR:
                        return "E";

                    default:
                        return "?";

                }
            }
        }
    }

    /**
     * 输出日志到自定义的UI日志控件
     * @hide
     */
    public static class UiLog implements Loggable, Handler.Callback {

        private static final int MAX_LOG_SIZE = 20;
        private static final int ADAJUST_LOG_SIZE = 5;
        private static final int MSG_POST_LOG = 1;
        /**
         * Volatile, so the unlocked fast-path read in getInstance sees a fully built instance.
         */
        private static volatile UiLog sSelf;
        /**
         * Touched only on the main thread: postLog appends directly when already there, and other
         * threads route through mMainHandler.
         */
        private LinkedList<Log> mLogs;
        private Handler mMainHandler;
        private final String mIntoTag;
        private Thread mMainThread;

        private UiLog(String intoTag) {
            mLogs = new LinkedList<Log>();
            mIntoTag = intoTag;
            mMainHandler = new Handler(Looper.getMainLooper(), this);
            mMainThread = Looper.getMainLooper().getThread();
        }

        /**
         * Double-checked creation. The intoTag of the first call sticks, and later calls get that
         * same instance whatever tag they pass.
         */
        public static UiLog getInstance(String intoTag) {
            if (sSelf != null) {
                return sSelf;
            }
            synchronized (UiLog.class) {
                if (sSelf == null) {
                    sSelf = new UiLog(intoTag);
                }
                return sSelf;
            }
        }

        @Override
        public void d(String tag, Throwable e, String message) {
            // A null intoTag keeps every tag; otherwise only an exact match is kept.
            if (mIntoTag == null || mIntoTag.equals(tag)) {
                postLog(DEBUG, tag, e, message);
            }
        }

        @Override
        public void i(String tag, Throwable e, String message) {
            if (mIntoTag == null || mIntoTag.equals(tag)) {
                postLog(INFO, tag, e, message);
            }
        }

        @Override
        public void e(String tag, Throwable e, String message) {
            if (mIntoTag == null || mIntoTag.equals(tag)) {
                postLog(ERROR, tag, e, message);
            }
        }

        @Override
        public void w(String tag, Throwable e, String message) {
            if (mIntoTag == null || mIntoTag.equals(tag)) {
                postLog(WARN, tag, e, message);
            }
        }

        @Override
        public void v(String tag, Throwable e, String message) {
            if (mIntoTag == null || mIntoTag.equals(tag)) {
                postLog(VERBOSE, tag, e, message);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // postLog is the only sender and always puts a UiLog.Log in obj; msg.what isn't
            // checked.
            Log log = (Log) msg.obj;
            appendLog(log);
            return true;
        }

        private void postLog(int level, String tag, Throwable e, String message) {
            // Entries are allocated fresh rather than pooled, since they stay referenced from
            // mLogs.
            Log logItem = new Log();
            logItem.level = level;
            logItem.e = e;
            logItem.tag = tag;
            logItem.msg = message;
            logItem.time = System.currentTimeMillis();

            // On the main thread the entry is appended at once; from any other thread it is queued
            // to the main looper, keeping mLogs single-threaded.
            if (Thread.currentThread() == mMainThread) {
                appendLog(logItem);
            } else {
                mMainHandler.obtainMessage(MSG_POST_LOG, logItem).sendToTarget();
            }
        }

        private void appendLog(Log log) {
            mLogs.addLast(log);

            // Once the list reaches MAX_LOG_SIZE, the loop runs for rm = 5 down to 0, six passes
            // in all, so 20 entries drop to 14, removing the oldest first.
            if (mLogs.size() >= MAX_LOG_SIZE) {
                int rm = ADAJUST_LOG_SIZE;
                while (rm-- >= 0) {
                    mLogs.removeFirst();
                }
            }
        }

        /** 简单的日志对象 */
        public static class Log {
            public int level;
            public String tag;
            public String msg;
            public Throwable e;
            public long time;
        }
    }

    /**
     * 组合多个日志类的输出
     * @hide
     */
    public static class AndLog implements Loggable {

        private Loggable[] mLoggables;

        /**
         * Keeps the varargs array as given; each call is forwarded to every sink in that order.
         */
        public AndLog(Loggable... loggables) {
            mLoggables = loggables;
        }

        @Override
        public void d(String tag, Throwable e, String message) {
            for (Loggable loggable : mLoggables) {
                loggable.d(tag, e, message);
            }
        }

        @Override
        public void i(String tag, Throwable e, String message) {
            for (Loggable loggable : mLoggables) {
                loggable.i(tag, e, message);
            }
        }

        @Override
        public void e(String tag, Throwable e, String message) {
            for (Loggable loggable : mLoggables) {
                loggable.e(tag, e, message);
            }
        }

        @Override
        public void w(String tag, Throwable e, String message) {
            for (Loggable loggable : mLoggables) {
                loggable.w(tag, e, message);
            }
        }

        @Override
        public void v(String tag, Throwable e, String message) {
            for (Loggable loggable : mLoggables) {
                loggable.v(tag, e, message);
            }
        }
    }
}
