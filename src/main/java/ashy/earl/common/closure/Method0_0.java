/*
 * Method base for zero parameters: run receives a Params0 and may throw only unchecked exceptions.
 */
package ashy.earl.common.closure;

public abstract class Method0_0<Target, Return>
        extends Method<Target, Return, Params0, RuntimeException> {

    public Method0_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params0 params);
}
