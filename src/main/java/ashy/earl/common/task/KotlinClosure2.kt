/*
 * Adapts a two-argument Kotlin function to Closure2; arguments are bound at construction and can
 * be replaced by setParams before a no-argument execute.
 */
package ashy.earl.common.task

import ashy.earl.common.closure.Closure
import ashy.earl.common.closure.Closure2

class KotlinClosure2<P1, P2, R: Any>(
    private val mFunction: (P1, P2) -> R,
    private var mP1: P1,
    private var mP2: P2
) : Closure2<R, P1, P2, Throwable>() {
    init {
        if (Closure.PROFILE_DEBUG) {
            mRunInfo = Closure.RunInfo.obtain(mFunction)
        }
    }

    override fun setParams(p1: P1, p2: P2) {
        mP1 = p1
        mP2 = p2
    }

    /**
     * Passes the given arguments directly; stored ones are neither used nor changed.
     */
    override fun execute(p1: P1, p2: P2): R {
        return mFunction.invoke(p1, p2)
    }

    /**
     * Runs with the bound mP1 and mP2.
     */
    override fun execute(): R {
        return mFunction.invoke(mP1, mP2)
    }

    override fun toString(): String {
        return Closure.funcToString(mFunction)
    }
}
