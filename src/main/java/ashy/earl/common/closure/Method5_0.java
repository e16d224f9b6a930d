/*
 * Method base for five parameters: run reads them from params.p1 to p5 and may throw only
 * unchecked exceptions.
 */
package ashy.earl.common.closure;

public abstract class Method5_0<Target, Return, P1, P2, P3, P4, P5>
        extends Method<Target, Return, Params5<P1, P2, P3, P4, P5>, RuntimeException> {

    public Method5_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params5<P1, P2, P3, P4, P5> params);
}
