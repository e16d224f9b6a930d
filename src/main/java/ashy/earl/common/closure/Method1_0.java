/*
 * Method base for one parameter: run reads it from params.p1 and throws only unchecked exceptions.
 */
package ashy.earl.common.closure;

public abstract class Method1_0<Target, Return, P1>
        extends Method<Target, Return, Params1<P1>, RuntimeException> {

    public Method1_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params1<P1> params);
}
