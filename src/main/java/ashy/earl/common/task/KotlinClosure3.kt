/*
 * Adapts a three-argument Kotlin function to Closure3 with its arguments bound at construction.
 */
package ashy.earl.common.task

import ashy.earl.common.closure.Closure
import ashy.earl.common.closure.Closure3

class KotlinClosure3<P1, P2, P3, R: Any>(
    private val mFunction: (P1, P2, P3) -> R,
    private var mP1: P1,
    private var mP2: P2,
    private var mP3: P3
) : Closure3<R, P1, P2, P3, Throwable>() {

    init {
        if (Closure.PROFILE_DEBUG) {
            mRunInfo = Closure.RunInfo.obtain(mFunction)
        }
    }

    /**
     * Invokes with the three constructor arguments, which this class never reassigns.
     */
    override fun execute(): R {
        return mFunction.invoke(mP1, mP2, mP3)
    }

    override fun toString(): String {
        return Closure.funcToString(mFunction)
    }
}
