/*
 * Adapts a no-argument Kotlin function to Closure0 so it can be posted as a task; run info is
 * captured only when profiling is on.
 */
package ashy.earl.common.task

import ashy.earl.common.closure.Closure
import ashy.earl.common.closure.Closure0

class KotlinClosure0<R>(private val mFunction: () -> R) : Closure0<R, Throwable>() {
    init {
        if (Closure.PROFILE_DEBUG) {
            mRunInfo = Closure.RunInfo.obtain(mFunction)
        }
    }

    override fun execute(): R {
        return mFunction.invoke()
    }

    override fun toString(): String {
        return Closure.funcToString(mFunction)
    }
}
