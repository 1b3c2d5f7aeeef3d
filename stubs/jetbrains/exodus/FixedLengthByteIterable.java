// Stand-in for the engine's window of another byte iterable.
package jetbrains.exodus;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class FixedLengthByteIterable implements ByteIterable {

    @NotNull
    private final ByteIterable source;
    private final int offset;
    private final int length;

    public FixedLengthByteIterable(@NotNull final ByteIterable source, final int offset, final int length) {
        this.source = source;
        this.offset = offset;
        this.length = length;
    }

    @NotNull
    public ByteIterable getSource() {
        return source;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public int getLength() {
        return length;
    }

    @NotNull
    @Override
    public ByteIterator iterator() {
        return new ArrayByteIterable(getBytesUnsafe()).iterator();
    }

    @NotNull
    @Override
    public byte[] getBytesUnsafe() {
        return Arrays.copyOfRange(source.getBytesUnsafe(), offset, offset + length);
    }
}
