/*
 * Mutable holder for three bound arguments; the no-argument constructor leaves all three null.
 */
package ashy.earl.common.closure;

public class Params3<P1, P2, P3> {
    public P1 p1;
    public P2 p2;
    public P3 p3;

    public Params3() {
    }

    public Params3(P1 p1, P2 p2, P3 p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }
}
