/*
 * Base for closures whose bound method takes no parameters.
 */
package ashy.earl.common.closure;

public abstract class Closure0<Return, Error extends Throwable> extends Closure<Return, Error> {
}
