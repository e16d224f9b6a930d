/*
 * Mutable holder for one bound argument; the no-argument constructor leaves it null.
 */
package ashy.earl.common.closure;

public class Params1<P1> {
    public P1 p1;

    public Params1() {
    }

    public Params1(P1 p1) {
        this.p1 = p1;
    }
}
