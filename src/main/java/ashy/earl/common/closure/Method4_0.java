/*
 * Method base for four parameters: run reads them from params.p1 to p4 and throws only unchecked
 * exceptions.
 */
package ashy.earl.common.closure;

public abstract class Method4_0<Target, Return, P1, P2, P3, P4>
        extends Method<Target, Return, Params4<P1, P2, P3, P4>, RuntimeException> {

    public Method4_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params4<P1, P2, P3, P4> params);
}
