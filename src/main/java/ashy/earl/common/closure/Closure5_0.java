/*
 * Runs a five-parameter Method5_0 on a fixed target with params fixed at construction. It extends
 * Closure directly and offers no setParams, so each execute passes the same Params5 holding the
 * five values given at construction.
 */
package ashy.earl.common.closure;

/**
 * Binds a Method5_0 to its target and params.
 */
public class Closure5_0<Target, Return, P1, P2, P3, P4, P5> extends Closure<Return, RuntimeException> {
    private final Method5_0<Target, Return, P1, P2, P3, P4, P5> mMethod;
    private final Target mTarget;
    private final Params5<P1, P2, P3, P4, P5> mParams;

    public Closure5_0(Method5_0<Target, Return, P1, P2, P3, P4, P5> method, Target target, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5) {
        mMethod = method;
        mTarget = target;
        mParams = new Params5<>(p1, p2, p3, p4, p5);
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
