package ashy.earl.common.closure;

public abstract class Closure2<Return, P1, P2, Error extends Throwable>
        extends Closure<Return, Error> {

    /**
     * Sets the parameters the argument-free execute() uses.
     */
    public abstract void setParams(P1 p1, P2 p2);

    public abstract Return execute(P1 p1, P2 p2);
}
