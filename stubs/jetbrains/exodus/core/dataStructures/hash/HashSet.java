// Stand-in for the engine's HashSet: the java.util one.
package jetbrains.exodus.core.dataStructures.hash;

import java.util.Collection;

public class HashSet<E> extends java.util.HashSet<E> {

    public HashSet() {
    }

    public HashSet(final Collection<? extends E> c) {
        super(c);
    }
}
