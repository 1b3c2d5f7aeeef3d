// Stand-in for the engine's virtual file system: file descriptors in one store, contents as
// clusters in another, everything read and written in the caller's transaction.
package jetbrains.exodus.vfs;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.ExodusException;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;
import jetbrains.exodus.env.TransactionalComputable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the Xodus file system, which hands out File objects and reads and writes them through
 * streams, this stub addresses files by name and moves whole byte arrays: writeFile replaces a
 * file in one call and readFile copies into an array the caller supplies.
 */
public class VirtualFileSystem {

    private static final String FILES_STORE = "jetbrains.exodus.vfs.files";
    private static final String CONTENTS_STORE = "jetbrains.exodus.vfs.contents";

    private final int clusterSize;
    /**
     * File name -> descriptor: id, length, last modified (3 longs).
     */
    @NotNull
    private final Store files;
    /**
     * Hex file id + '/' + cluster number -> cluster as converted on write.
     */
    @NotNull
    private final Store contents;
    private final Random ids = new Random();
    @Nullable
    private volatile IOCancellingPolicyProvider cancellingPolicyProvider;
    @Nullable
    private volatile ClusterConverter clusterConverter;

    public VirtualFileSystem(@NotNull final Environment env, @NotNull final VfsConfig config, @NotNull final StoreConfig storeConfig) {
        clusterSize = config.getClusteringStrategy().getClusterSize();
        final Store[] stores = env.computeInTransaction(new TransactionalComputable<Store[]>() {
            @Override
            public Store[] compute(@NotNull final Transaction txn) {
                return new Store[]{env.openStore(FILES_STORE, StoreConfig.WITHOUT_DUPLICATES, txn, true),
                        env.openStore(CONTENTS_STORE, storeConfig, txn, true)};
            }
        });
        files = stores[0];
        contents = stores[1];
    }

    public void setCancellingPolicyProvider(@NotNull final IOCancellingPolicyProvider provider) {
        cancellingPolicyProvider = provider;
    }

    public void setClusterConverter(@Nullable final ClusterConverter converter) {
        clusterConverter = converter;
    }

    /**
     * Creates or overwrites the file with the first length bytes.
     */
    public void writeFile(@NotNull final Transaction txn, @NotNull final String name, @NotNull final byte[] bytes, final int length) {
        deleteFile(txn, name);
        final long id = ids.nextLong();
        final ClusterConverter converter = clusterConverter;
        for (int i = 0, offset = 0; offset < length; ++i, offset += clusterSize) {
            ByteIterable cluster = new ArrayByteIterable(Arrays.copyOfRange(bytes, offset, Math.min(length, offset + clusterSize)));
            if (converter != null) {
                cluster = converter.onWrite(cluster);
            }
            contents.put(txn, clusterKey(id, i), Arrays.copyOf(cluster.getBytesUnsafe(), cluster.getLength()));
        }
        files.put(txn, name, descriptor(id, length, System.currentTimeMillis()));
    }

    /**
     * Reads up to len bytes at position into b; returns how many were read (fewer at the end of
     * the file), or -1 if there is no such file.
     */
    public int readFile(@NotNull final Transaction txn, @NotNull final String name, long position,
                        @NotNull final byte[] b, final int off, final int len) {
        final long[] descriptor = descriptor(txn, name);
        if (descriptor == null) {
            return -1;
        }
        int read = 0;
        while (read < len && position < descriptor[1]) {
            final ByteIterable cluster = readCluster(txn, descriptor[0], position / clusterSize);
            final int inCluster = (int) (position % clusterSize);
            final int count = Math.min(len - read, cluster.getLength() - inCluster);
            if (count <= 0) {
                throw new ExodusException("Cluster too short in " + name);
            }
            System.arraycopy(cluster.getBytesUnsafe(), inCluster, b, off + read, count);
            read += count;
            position += count;
        }
        return read;
    }

    public boolean fileExists(@NotNull final Transaction txn, @NotNull final String name) {
        return files.get(txn, name) != null;
    }

    /**
     * -1 if there is no such file.
     */
    public long getFileLength(@NotNull final Transaction txn, @NotNull final String name) {
        final long[] descriptor = descriptor(txn, name);
        return descriptor == null ? -1 : descriptor[1];
    }

    /**
     * -1 if there is no such file.
     */
    public long getLastModified(@NotNull final Transaction txn, @NotNull final String name) {
        final long[] descriptor = descriptor(txn, name);
        return descriptor == null ? -1 : descriptor[2];
    }

    /**
     * Sets the last modified time to now; false if there is no such file.
     */
    public boolean touchFile(@NotNull final Transaction txn, @NotNull final String name) {
        final long[] descriptor = descriptor(txn, name);
        if (descriptor == null) {
            return false;
        }
        files.put(txn, name, descriptor(descriptor[0], descriptor[1], System.currentTimeMillis()));
        return true;
    }

    /**
     * Deletes the file with its clusters; false if there is no such file.
     */
    public boolean deleteFile(@NotNull final Transaction txn, @NotNull final String name) {
        final long[] descriptor = descriptor(txn, name);
        if (descriptor == null) {
            return false;
        }
        for (long i = 0; i * clusterSize < descriptor[1]; ++i) {
            contents.delete(txn, clusterKey(descriptor[0], i));
        }
        files.delete(txn, name);
        return true;
    }

    @NotNull
    public List<String> getFileNames(@NotNull final Transaction txn) {
        return files.getKeys(txn);
    }

    @NotNull
    private ByteIterable readCluster(@NotNull final Transaction txn, final long id, final long number) {
        final IOCancellingPolicyProvider provider = cancellingPolicyProvider;
        if (provider != null) {
            final IOCancellingPolicy policy = provider.getPolicy();
            if (policy.needToCancel()) {
                policy.doCancel();
            }
        }
        final byte[] stored = contents.get(txn, clusterKey(id, number));
        if (stored == null) {
            throw new ExodusException("Missing cluster " + number + " of file " + Long.toHexString(id));
        }
        final ClusterConverter converter = clusterConverter;
        final ByteIterable raw = new ArrayByteIterable(stored);
        return converter == null ? raw : converter.onRead(raw);
    }

    @Nullable
    private long[] descriptor(@NotNull final Transaction txn, @NotNull final String name) {
        final byte[] bytes = files.get(txn, name);
        if (bytes == null) {
            return null;
        }
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new long[]{buffer.getLong(), buffer.getLong(), buffer.getLong()};
    }

    @NotNull
    private static byte[] descriptor(final long id, final long length, final long modified) {
        return ByteBuffer.allocate(24).putLong(id).putLong(length).putLong(modified).array();
    }

    @NotNull
    private static String clusterKey(final long id, final long number) {
        return Long.toHexString(id) + '/' + number;
    }
}
