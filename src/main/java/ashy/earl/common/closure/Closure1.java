package ashy.earl.common.closure;

public abstract class Closure1<Return, P1, Error extends Throwable> extends Closure<Return, Error> {

    /**
     * Sets the parameter the argument-free execute() uses.
     */
    public abstract void setParams(P1 p1);

    public abstract Return execute(P1 p1);
}
