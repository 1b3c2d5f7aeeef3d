// Stand-in for the engine's Lucene directory: files live in a virtual file system and every
// operation runs in the calling thread's current transaction.
package jetbrains.exodus.lucene;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.env.ContextualEnvironment;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;
import jetbrains.exodus.vfs.VfsConfig;
import jetbrains.exodus.vfs.VirtualFileSystem;

import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockFactory;
import org.jetbrains.annotations.NotNull;

public class ExodusDirectory extends Directory {

    @NotNull
    private final ContextualEnvironment env;
    @NotNull
    private final VirtualFileSystem vfs;

    public ExodusDirectory(@NotNull final ContextualEnvironment env, @NotNull final VfsConfig config,
                           @NotNull final StoreConfig contentsStoreConfig, @NotNull final LockFactory lockFactory) throws IOException {
        this.env = env;
        vfs = new VirtualFileSystem(env, config, contentsStoreConfig);
        setLockFactory(lockFactory);
    }

    @NotNull
    public VirtualFileSystem getVfs() {
        return vfs;
    }

    @Override
    public String[] listAll() throws IOException {
        final List<String> names = vfs.getFileNames(txn());
        return names.toArray(new String[names.size()]);
    }

    @Override
    public boolean fileExists(final String name) throws IOException {
        return vfs.fileExists(txn(), name);
    }

    @Override
    public long fileModified(final String name) throws IOException {
        return checkFound(vfs.getLastModified(txn(), name), name);
    }

    @Override
    public void touchFile(final String name) throws IOException {
        if (!vfs.touchFile(txn(), name)) {
            throw new FileNotFoundException(name);
        }
    }

    @Override
    public void deleteFile(final String name) throws IOException {
        if (!vfs.deleteFile(txn(), name)) {
            throw new FileNotFoundException(name);
        }
    }

    @Override
    public long fileLength(final String name) throws IOException {
        return checkFound(vfs.getFileLength(txn(), name), name);
    }

    @Override
    public IndexOutput createOutput(final String name) throws IOException {
        vfs.writeFile(txn(), name, new byte[0], 0);
        return new Output(name);
    }

    @Override
    public IndexInput openInput(final String name) throws IOException {
        return new Input(name, checkFound(vfs.getFileLength(txn(), name), name));
    }

    @Override
    public void close() throws IOException {
        isOpen = false;
    }

    @NotNull
    private Transaction txn() {
        final Transaction txn = env.getCurrentTransaction();
        if (txn == null) {
            throw new ExodusException("No current transaction in thread " + Thread.currentThread().getName());
        }
        return txn;
    }

    private static long checkFound(final long value, @NotNull final String name) throws FileNotFoundException {
        if (value < 0) {
            throw new FileNotFoundException(name);
        }
        return value;
    }

    private final class Input extends BufferedIndexInput {

        @NotNull
        private final String name;
        private final long length;

        Input(@NotNull final String name, final long length) {
            super("ExodusDirectory(" + name + ')');
            this.name = name;
            this.length = length;
        }

        @Override
        protected void readInternal(final byte[] b, final int offset, final int len) throws IOException {
            final long position = getFilePointer();
            if (position + len > length || vfs.readFile(txn(), name, position, b, offset, len) != len) {
                throw new EOFException("read past EOF: " + name);
            }
        }

        @Override
        protected void seekInternal(final long pos) {
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Keeps the bytes in memory and writes the whole file on close.
     */
    private final class Output extends IndexOutput {

        @NotNull
        private final String name;
        private byte[] bytes = new byte[1024];
        private int length = 0;
        private int position = 0;
        private boolean closed = false;

        Output(@NotNull final String name) {
            this.name = name;
        }

        @Override
        public void writeByte(final byte b) {
            ensureCapacity(position + 1);
            bytes[position++] = b;
            length = Math.max(length, position);
        }

        @Override
        public void writeBytes(final byte[] b, final int offset, final int len) {
            ensureCapacity(position + len);
            System.arraycopy(b, offset, bytes, position, len);
            position += len;
            length = Math.max(length, position);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                vfs.writeFile(txn(), name, bytes, length);
            }
        }

        @Override
        public long getFilePointer() {
            return position;
        }

        @Override
        public void seek(final long pos) {
            position = (int) pos;
        }

        @Override
        public long length() {
            return length;
        }

        private void ensureCapacity(final int capacity) {
            if (capacity > bytes.length) {
                bytes = Arrays.copyOf(bytes, Math.max(capacity, bytes.length * 2));
            }
        }
    }
}
