// Stand-in for the engine's byte iterable that knows its address in the log.
package jetbrains.exodus.log;

import jetbrains.exodus.ByteIterable;

public interface ByteIterableWithAddress extends ByteIterable {

    long getDataAddress();
}
