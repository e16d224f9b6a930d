/*
 * Runs a four-parameter Method4_0 on a fixed target with params fixed at construction. It extends
 * Closure directly and offers no setParams, so each execute passes the same Params4 holding the
 * values given at construction.
 */
package ashy.earl.common.closure;

/**
 * Binds a Method4_0 to its target and params.
 */
public class Closure4_0<Target, Return, P1, P2, P3, P4> extends Closure<Return, RuntimeException> {
    private final Method4_0<Target, Return, P1, P2, P3, P4> mMethod;
    private final Target mTarget;
    private final Params4<P1, P2, P3, P4> mParams;

    public Closure4_0(Method4_0<Target, Return, P1, P2, P3, P4> method, Target target, P1 p1, P2 p2, P3 p3, P4 p4) {
        mMethod = method;
        mTarget = target;
        mParams = new Params4<>(p1, p2, p3, p4);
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
