/*
 * Runs a zero-parameter Method0_0 on a fixed target: execute passes the params to the method's
 * run, and toString names the method.
 */
package ashy.earl.common.closure;

/**
 * Binds a Method0_0 to its target and params.
 */
public class Closure0_0<Target, Return> extends Closure0<Return, RuntimeException> {
    private final Method0_0<Target, Return> mMethod;
    private final Target mTarget;
    private final Params0 mParams;

    public Closure0_0(Method0_0<Target, Return> method, Target target) {
        mMethod = method;
        mTarget = target;
        // Every zero-parameter closure passes the same Params0.EMPTY, since the holder has no
        // state to keep apart.
        mParams = Params0.EMPTY;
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
