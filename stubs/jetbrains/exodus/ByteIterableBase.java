// Stand-in for the engine's base byte iterable: bytes come from the iterator of a subclass.
package jetbrains.exodus;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

public abstract class ByteIterableBase implements ByteIterable {

    private byte[] bytes = null;

    protected abstract ByteIterator getIterator();

    @NotNull
    @Override
    public ByteIterator iterator() {
        return new ArrayByteIterable(getBytesUnsafe()).iterator();
    }

    @Override
    public int getLength() {
        return getBytesUnsafe().length;
    }

    @NotNull
    @Override
    public byte[] getBytesUnsafe() {
        if (bytes == null) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final ByteIterator it = getIterator();
            while (it.hasNext()) {
                out.write(it.next());
            }
            bytes = out.toByteArray();
        }
        return bytes;
    }
}
