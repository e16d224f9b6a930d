/*
 * Mutable holder for two bound arguments; the no-argument constructor leaves both null.
 */
package ashy.earl.common.closure;

public class Params2<P1, P2> {
    public P1 p1;
    public P2 p2;

    public Params2() {
    }

    public Params2(P1 p1, P2 p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
