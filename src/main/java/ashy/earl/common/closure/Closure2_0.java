/*
 * Holds a two-parameter Method2_0, its target and a mutable Params2. execute() runs with the
 * stored arguments, which setParams overwrites together; execute(p1, p2) wraps its arguments in a
 * fresh Params2 and leaves the stored pair unchanged.
 */
package ashy.earl.common.closure;

/**
 * Binds a Method2_0 to its target and params.
 */
public class Closure2_0<Target, Return, P1, P2> extends Closure2<Return, P1, P2, RuntimeException> {
    private final Method2_0<Target, Return, P1, P2> mMethod;
    private final Target mTarget;
    private final Params2<P1, P2> mParams;

    public Closure2_0(Method2_0<Target, Return, P1, P2> method, Target target, P1 p1, P2 p2) {
        mMethod = method;
        mTarget = target;
        // The holder is made once and changed in place by setParams, so each later execute() sees
        // the latest pair.
        mParams = new Params2<>(p1, p2);
        if (PROFILE_DEBUG) {
            mRunInfo = RunInfo.obtain(method);
        }
    }

    @Override
    public void setParams(P1 p1, P2 p2) {
        mParams.p1 = p1;
        mParams.p2 = p2;
    }

    /**
     * Runs with the given arguments; the bound params stay unchanged.
     */
    @Override
    public Return execute(P1 p1, P2 p2) {
        return mMethod.run(mTarget, new Params2<>(p1, p2));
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
