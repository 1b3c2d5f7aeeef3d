// Stand-in for the engine's immutable pair.
package jetbrains.exodus.core.dataStructures;

/**
 * No equals or hashCode here, so two pairs are equal only when they are the same object. The real
 * Pair compares both members.
 */
public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
