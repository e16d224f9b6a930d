/*
 * Provides a base for runnable closures that can carry a RunInfo, which times one run and passes
 * it to a process-wide profiler. run calls runStart, then execute, then runFinish. It rethrows
 * runtime exceptions unchanged and wraps other throwables in FunctionInvokeException. RunInfo
 * objects come from a lock-guarded free list and carry a method id; Kotlin functions get ids
 * cached by owner class and signature. ProfileManager groups timing totals by that id and by the
 * pair of creating and running threads, then returns each RunInfo to the pool.
 */
package ashy.earl.common.closure

import android.os.SystemClock
import androidx.collection.SparseArrayCompat
import ashy.earl.common.task.RarTask
import java.lang.reflect.Field
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.FunctionReference
import kotlin.math.max

/**
 * Subclasses supply execute, and run is final, so every execution goes through the timing and
 * exception handling below.
 */
abstract class Closure<Return, Error: Throwable> : ClosureTask(),
    Function<Return> {
    companion object {
        @JvmField
        protected var PROFILE_DEBUG = false

        /**
         * Caches the reflective lookup of CallableReference's owner field; when sOwnerNotExist is
         * set, getOwnerField returns null at once.
         */
        private var sOwnerNotExist = false
        private var sOwnerField: Field? = null

        /**
         * Synchronized, so the field is looked up and made accessible at most once while it
         * succeeds; it returns null when reflection throws.
         */
        @Synchronized
        private fun getOwnerField() : Field? {
            if (sOwnerNotExist) {
                return null
            }

            if (sOwnerField != null) {
                return sOwnerField
            }

            try {
                sOwnerField = CallableReference::class.java.getDeclaredField("owner")
                sOwnerField?.isAccessible = true
            } catch (e: Throwable) {
                sOwnerNotExist = false
                return null
            }

            return sOwnerField
        }

        @JvmStatic
        fun funcToString(function: Function<*>?) : String {
            if (function == null) {
                return "null"
            }
            if (function is CallableReference) {
                return getOwnerField()?.let {
                    try {
                        (it.get(function) as Class<*>).simpleName +
                                "." + function.name
                    } catch (e: Throwable) {
                        function.toString()
                    }
                } ?: function.toString()
            } else {
                return function.toString()
            }
        }
    }

    /**
     * Callers set this to profile the next run; run clears it in its finally block, so each
     * assignment profiles exactly one execution.
     */
    @JvmField
    protected var mRunInfo: RunInfo? = null

    abstract fun execute() : Return

    final override fun run() {
        val runInfo = mRunInfo
        runInfo?.runStart()
        try {
            execute()
        } catch (re: RuntimeException) {
            throw re
        } catch (t: Throwable) {
            throw FunctionInvokeException(t)
        } finally {
            // Uses the copy taken before execute. runFinish passes the info to ProfileManager,
            // which recycles it, so the field is cleared to stop anyone reusing it.
            if (runInfo != null) {
                runInfo.runFinish()
                mRunInfo = null
            }
        }
    }

    /**
     * Return the real task of the run entry.
     */
    @Deprecated("")
    open fun task() : ClosureTask {
        return this
    }

    open fun recycle() {}

    /**
     * Wraps this closure and a reply closure, whose second type parameter must match this
     * closure's Return, into a RarTask.
     */
    open fun reply(closure: Closure2<*, Return, Error, *>) : RarTask {
        return RarTask(this, closure)
    }

    class FunctionInvokeException : RuntimeException {
        constructor(t: Throwable) : super(t)
    }

    /**
     * Pooled record of one run. obtain fills the id, name, class and creating thread. runStart and
     * runFinish stamp the times and the running thread. recycle clears the identity fields and
     * pushes the record onto a free list.
     */
    class RunInfo {
        companion object {
            private const val POOL_SIZE = 100
            private var sPool: RunInfo? = null
            private var sSize = 0

            private val LOCK = Any()

            // -----------------------------------------------------------------------------------------------------------------------------------------------
            // Kotlin functions have no Method, so only a unique identification of the function is kept,
            // mapped to a method id.

            private val sKotlinFunIds = HashMap<String, Int>()

            @JvmStatic
            fun <Fun : Function<*>> obtain(method: Fun) = run {
                val name: String?
                val clazz: Class<*>?
                val id: String

                if (method is FunctionReference) {
                    val functionRef : CallableReference = method as FunctionReference
                    name = functionRef.name
                    val signature = functionRef.signature
                    // The owner is a class or package reference; both expose the JVM class.
                    clazz = (functionRef.owner as ClassBasedDeclarationContainer).jClass
                    id = clazz.name + "." + signature
                } else {
                    clazz = method.javaClass
                    name = clazz.simpleName
                    id = clazz.name
                }

                synchronized(LOCK) {
                    // The lookup and the id allocation sit under one lock, so two threads cannot
                    // give different ids to the same key.
                    sKotlinFunIds[id] ?: Method.nextMethodId().also { sKotlinFunIds[id] = it }
                }.let { obtain(it, name, clazz) }
            }

            @JvmStatic
            fun obtain(m: Method<*, *, *, *>) : RunInfo {
                return obtain(m.id, m.methodName, m.clazz)
            }

            @JvmStatic
            fun obtain(id: Int, name: String?, clazz: Class<*>?) : RunInfo {
                // Pops the pool head under the lock and unlinks it, or allocates a new RunInfo
                // when the pool is empty. The fields are filled outside the lock because the
                // caller now owns the object.
                return synchronized(LOCK) {
                    sPool?.also {
                        sPool = it.mNext
                        it.mNext = null
                        sSize--
                    }
                }.let {
                    (it ?: RunInfo()).apply {
                        // The thread that called obtain; ProfileManager later pairs it with
                        // runThread.
                        birthThread = Thread.currentThread()
                        this.id = id
                        this.name = name
                        this.clazz = clazz
                    }
                }
            }
        }

        @JvmField
        var id: Int = 0
        @JvmField
        var endTime: Long = 0
        @JvmField
        var startTime: Long = 0
        @JvmField
        var name: String? = null
        @JvmField
        var clazz: Class<*>? = null
        @JvmField
        var birthThread: Thread? = null
        @JvmField
        var runThread: Thread? = null
        private var mNext: RunInfo? = null

        /**
         * Clears the identity fields before pooling. Once the pool holds POOL_SIZE (100) entries,
         * the object is simply left for the garbage collector.
         */
        fun recycle() {
            id = -1
            name = null
            clazz = null
            birthThread = null
            runThread = null

            synchronized(LOCK) {
                if (sSize >= POOL_SIZE) {
                    return
                }
                mNext = sPool
                sPool = this
                sSize++
            }
        }

        fun runStart() {
            // elapsedRealtime counts milliseconds since boot and does not jump with wall-clock
            // changes, so durations stay consistent.
            startTime = SystemClock.elapsedRealtime()
            runThread = Thread.currentThread()
        }

        fun runFinish() {
            endTime = SystemClock.elapsedRealtime()
            // The profiler recycles this object, so it must not be touched after this call.
            ProfileManager.get().newRunInfo(this)
        }
    }

    /**
     * Singleton that aggregates run statistics; newRunInfo holds the instance lock while it finds
     * or creates the matching ProfileInfo.
     */
    class ProfileManager private constructor() {
        companion object {
            private const val CAPACITY = 4
            private val sSelf = ProfileManager()

            @JvmStatic
            fun get() = sSelf
        }

        /**
         * mProfileInfos holds every ProfileInfo in creation order. mProfileMap indexes the same
         * objects by method id, with one entry per distinct pair of creating and running threads.
         */
        private val mProfileInfos = ArrayList<ProfileInfo>()
        private val mProfileMap = SparseArrayCompat<SimpleList>()

        fun newRunInfo(info: RunInfo?) {
            if (info == null) {
                return
            }

            synchronized(this) {
                // Lookup is by id, then by thread pair. For example, the same method obtained on
                // main and run on bg, then obtained on bg and run on bg, yields two ProfileInfos
                // under one id.
                var profileList = mProfileMap.get(info.id)
                var profile : ProfileInfo? = info.run {
                    if (profileList == null) {
                        profileList = SimpleList(CAPACITY).also {
                            mProfileMap.put(info.id, it)
                        }

                        ProfileInfo(birthThread, runThread, name, clazz).also {
                            profileList!!.add(it)
                            mProfileInfos.add(it)
                        }
                    } else {
                        profileList!!.find(info) ?:
                        ProfileInfo(birthThread, runThread, name, clazz).also {
                            profileList!!.add(it)
                            mProfileInfos.add(it)
                        }
                    }
                }

                // Every branch above either finds a profile or creates one, so this value is
                // non-null.
                profile!!.appendRunInfo(info)
            }
            // Recycling happens after the lock is released, which returns the RunInfo to its own
            // pool.
            info.recycle()
        }

        /**
         * Growable array that grows by its starting capacity each time it fills: capacity 4 gives
         * room for 4, then 8, then 12 entries. Only the first mSize slots hold values.
         */
        private class SimpleList(private val mCapactiy: Int) {
            var list = arrayOfNulls<ProfileInfo>(mCapactiy)
            private var mSize = 0

            fun add(info: ProfileInfo) {
                if (mSize >= list.size) {
                    val newList = arrayOfNulls<ProfileInfo>(list.size + mCapactiy)
                    System.arraycopy(list, 0, newList, 0, list.size)
                    list = newList
                }
                list[mSize++] = info
            }

            fun find(info: RunInfo) : ProfileInfo? {
                val list = this.list
                repeat(mSize) {
                    val item = list[it]!!
                    // Only thread identity is compared here, because the map lookup has already
                    // matched the id.
                    if (item.birthThread == info.birthThread && item.runThread == info.runThread) {
                        return item
                    }
                }
                return null
            }
        }
    }

    /**
     * Running totals for one method id and one pair of creating and running threads.
     */
    class ProfileInfo(
        @JvmField val birthThread: Thread?,
        @JvmField val runThread: Thread?,
        @JvmField val methodName: String?,
        @JvmField val clazz: Class<*>? ) {
        @JvmField
        var maxRunTime: Long = 0
        @JvmField
        var totalRunTime: Long = 0
        @JvmField
        var count: Int = 0

        companion object {
            private fun threadName(thread: Thread?) : String? {
                return thread?.name
            }
        }

        /**
         * Thread names are read when this runs, so a thread renamed since it was recorded shows
         * its current name.
         */
        override fun toString(): String {
            return "{" +
                    "count=$count" +
                    ", totalRun=$totalRunTime" +
                    ", maxRun=$maxRunTime" +
                    ", birth=${threadName(birthThread)}" +
                    ", run=${threadName(runThread)}" +
                    ", method='$methodName'" +
                    ", class=${clazz!!.simpleName}" +
                    '}';
        }

        /**
         * A run whose startTime is 0 or less is ignored. A started run is counted even without an
         * end time, but only positive durations add to the totals. For example, start 1000 and end
         * 1005 adds 5 to totalRunTime and raises maxRunTime to 5 if it was lower, while a
         * zero-length run is counted but adds nothing.
         */
        fun appendRunInfo(info: RunInfo) {
            if (info.startTime <= 0L)
                return

            count++
            if (info.endTime > 0L) {
                (info.endTime - info.startTime).also { time ->
                    if (time > 0) {
                        totalRunTime += time
                        maxRunTime = max(time, maxRunTime)
                    }
                }
            }
        }
    }
}
