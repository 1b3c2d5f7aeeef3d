// Stand-in for the engine's byte iterable over an array.
package jetbrains.exodus;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class ArrayByteIterable implements ByteIterable {

    @NotNull
    private final byte[] bytes;

    public ArrayByteIterable(@NotNull final byte[] bytes) {
        this.bytes = bytes;
    }

    public ArrayByteIterable(@NotNull final ByteIterable source) {
        this(Arrays.copyOf(source.getBytesUnsafe(), source.getLength()));
    }

    @NotNull
    @Override
    public ByteIterator iterator() {
        return new ByteIterator() {
            private int i = 0;

            @Override
            public boolean hasNext() {
                return i < bytes.length;
            }

            @Override
            public byte next() {
                return bytes[i++];
            }
        };
    }

    @Override
    public int getLength() {
        return bytes.length;
    }

    @NotNull
    @Override
    public byte[] getBytesUnsafe() {
        return bytes;
    }
}
