/*
 * Runs a three-parameter Method3_0 on a fixed target with the params given at construction. Unlike
 * the one- and two-parameter closures it has no setParams or execute overload, so this class never
 * changes its params after binding.
 */
package ashy.earl.common.closure;

/**
 * Binds a Method3_0 to its target and params.
 */
public class Closure3_0<Target, Return, P1, P2, P3> extends Closure3<Return, P1, P2, P3, RuntimeException> {
    private final Method3_0<Target, Return, P1, P2, P3> mMethod;
    private final Target mTarget;
    private final Params3<P1, P2, P3> mParams;

    public Closure3_0(Method3_0<Target, Return, P1, P2, P3> method, Target target, P1 p1, P2 p2, P3 p3) {
        mMethod = method;
        mTarget = target;
        mParams = new Params3<>(p1, p2, p3);
        if (PROFILE_DEBUG) {
            mRunInfo = RunInfo.obtain(method);
        }
    }

    @Override
    public Return execute() {
        return mMethod.run(mTarget, mParams);
    }

    @Override
    public String toString() {
        return mMethod.toString();
    }
}
