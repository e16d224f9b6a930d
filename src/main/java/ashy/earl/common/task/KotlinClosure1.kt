/*
 * Adapts a one-argument Kotlin function to Closure1, keeping a bound argument for a later
 * no-argument execute.
 */
package ashy.earl.common.task

import ashy.earl.common.closure.Closure
import ashy.earl.common.closure.Closure1

class KotlinClosure1<P1, R: Any>(private val mFunction: (P1) -> R, private var mP1: P1) : Closure1<R, P1, Throwable>() {
    init {
        if (Closure.PROFILE_DEBUG) {
            mRunInfo = Closure.RunInfo.obtain(mFunction)
        }
    }

    override fun setParams(p1: P1) {
        mP1 = p1
    }

    /**
     * Uses the given argument and leaves the stored mP1 untouched.
     */
    override fun execute(p1: P1): R {
        return mFunction.invoke(p1)
    }

    /**
     * Uses the argument from the constructor or the latest setParams call.
     */
    override fun execute(): R {
        return mFunction.invoke(mP1)
    }

    override fun toString(): String {
        return Closure.funcToString(mFunction)
    }
}
