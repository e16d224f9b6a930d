/*
 * Base for closures whose bound method takes three parameters.
 */
package ashy.earl.common.closure;

public abstract class Closure3<Return, P1, P2, P3, Error extends Throwable>
        extends Closure<Return, Error> {
}
