// Stand-in for the engine's byte iterator.
package jetbrains.exodus;

public interface ByteIterator {

    boolean hasNext();

    byte next();
}
