/*
 * Method base for two parameters: run reads them from params.p1 and p2 and throws only unchecked
 * exceptions.
 */
package ashy.earl.common.closure;

public abstract class Method2_0<Target, Return, P1, P2>
        extends Method<Target, Return, Params2<P1, P2>, RuntimeException> {

    public Method2_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params2<P1, P2> params);
}
