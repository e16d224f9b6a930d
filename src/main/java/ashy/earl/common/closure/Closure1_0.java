/*
 * Holds a one-parameter Method1_0, its target and a mutable Params1. execute() runs with the
 * stored argument, which setParams overwrites; execute(p1) wraps its argument in a fresh Params1
 * and leaves the stored one alone.
 */
package ashy.earl.common.closure;

/**
 * Binds a Method1_0 to its target and params.
 */
public class Closure1_0<Target, Return, P1> extends Closure1<Return, P1, RuntimeException> {
    private final Method1_0<Target, Return, P1> mMethod;
    private final Target mTarget;
    private final Params1<P1> mParams;

    public Closure1_0(Method1_0<Target, Return, P1> method, Target target, P1 p1) {
        mMethod = method;
        mTarget = target;
        // The holder is made once and changed in place by setParams, so each later execute() sees
        // the latest value.
        mParams = new Params1<>(p1);
        if (PROFILE_DEBUG) {
            mRunInfo = RunInfo.obtain(method);
        }
    }

    @Override
    public void setParams(P1 p1) {
        mParams.p1 = p1;
    }

    /**
     * Runs with the given arguments; the bound params stay unchanged.
     */
    @Override
    public Return execute(P1 p1) {
        return mMethod.run(mTarget, new Params1<>(p1));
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
