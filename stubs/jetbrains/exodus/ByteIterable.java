// Stand-in for the engine's byte sequence type.
package jetbrains.exodus;

import org.jetbrains.annotations.NotNull;

public interface ByteIterable {

    @NotNull
    ByteIterator iterator();

    int getLength();

    /**
     * The bytes of this iterable; only the first getLength() of them count.
     */
    @NotNull
    byte[] getBytesUnsafe();
}
