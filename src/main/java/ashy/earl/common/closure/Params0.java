package ashy.earl.common.closure;

/**
 * The params of a method without parameters; one shared instance.
 */
public final class Params0 {
    public static final Params0 EMPTY = new Params0();

    private Params0() {
    }
}
