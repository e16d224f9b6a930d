/*
 * Base of every bound method. Each instance takes a unique id from a shared counter and keeps its
 * class and name for toString, while subclasses fix the params type and implement run.
 */
package ashy.earl.common.closure;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named method of Target that a closure calls with its bound params.
 */
public abstract class Method<Target, Return, P, Error extends Throwable> {
    /**
     * The counter is atomic, so ids stay unique even when methods are built on several threads.
     */
    private static final AtomicInteger sNextId = new AtomicInteger();

    public final int id;
    public final Class<Target> clazz;
    public final String methodName;

    protected Method(Class<Target> clazz, String methodName) {
        this.id = nextMethodId();
        this.clazz = clazz;
        this.methodName = methodName;
    }

    public static int nextMethodId() {
        // Incrementing before reading means the first id handed out is 1.
        return sNextId.incrementAndGet();
    }

    public abstract Return run(Target target, P params) throws Error;

    // Unboxing helpers: a null value gives 0 or false.

    public static int u(Integer v) {
        return v == null ? 0 : v;
    }

    public static long u(Long v) {
        return v == null ? 0 : v;
    }

    public static float u(Float v) {
        return v == null ? 0 : v;
    }

    public static double u(Double v) {
        return v == null ? 0 : v;
    }

    public static boolean u(Boolean v) {
        return v != null && v;
    }

    @Override
    public String toString() {
        // For example, a method named bar on class Foo prints as Foo.bar.
        return clazz.getSimpleName() + "." + methodName;
    }
}
