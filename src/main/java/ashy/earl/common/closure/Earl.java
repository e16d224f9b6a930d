/*
 * Static factory for closures: each bind overload picks the closure class from the method's arity
 * and passes null for any trailing param the caller leaves out. For example, bind(m2, target, x)
 * gives a Closure2_0 whose params are (x, null) until setParams fills them.
 */
package ashy.earl.common.closure;

/**
 * Binds a Method to its target and params. Params left out stay null until the closure's
 * setParams or execute gives them, as callbacks do.
 */
public final class Earl {
    /**
     * There are no instances; only the static bind methods are used.
     */
    private Earl() {
    }

    public static <T, R> Closure0_0<T, R> bind(Method0_0<T, R> method, T target) {
        return new Closure0_0<>(method, target);
    }

    public static <T, R, P1> Closure1_0<T, R, P1> bind(Method1_0<T, R, P1> method, T target) {
        return new Closure1_0<>(method, target, null);
    }

    public static <T, R, P1> Closure1_0<T, R, P1> bind(Method1_0<T, R, P1> method, T target,
            P1 p1) {
        return new Closure1_0<>(method, target, p1);
    }

    public static <T, R, P1, P2> Closure2_0<T, R, P1, P2> bind(Method2_0<T, R, P1, P2> method,
            T target) {
        return new Closure2_0<>(method, target, null, null);
    }

    public static <T, R, P1, P2> Closure2_0<T, R, P1, P2> bind(Method2_0<T, R, P1, P2> method,
            T target, P1 p1) {
        return new Closure2_0<>(method, target, p1, null);
    }

    public static <T, R, P1, P2> Closure2_0<T, R, P1, P2> bind(Method2_0<T, R, P1, P2> method,
            T target, P1 p1, P2 p2) {
        return new Closure2_0<>(method, target, p1, p2);
    }

    /**
     * Three-parameter methods get a single overload that needs every param, because Closure3_0 has
     * no setParams to fill them later.
     */
    public static <T, R, P1, P2, P3> Closure3_0<T, R, P1, P2, P3> bind(
            Method3_0<T, R, P1, P2, P3> method, T target, P1 p1, P2 p2, P3 p3) {
        return new Closure3_0<>(method, target, p1, p2, p3);
    }
}
