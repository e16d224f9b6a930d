/*
 * Method base for three parameters: run reads them from params.p1 to p3 and throws only unchecked
 * exceptions.
 */
package ashy.earl.common.closure;

public abstract class Method3_0<Target, Return, P1, P2, P3>
        extends Method<Target, Return, Params3<P1, P2, P3>, RuntimeException> {

    public Method3_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params3<P1, P2, P3> params);
}
