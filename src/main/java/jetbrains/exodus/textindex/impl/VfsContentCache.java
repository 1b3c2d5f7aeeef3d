/*
 * Decorates another ClusterConverter with a process-wide soft-reference cache of decoded clusters
 * read from the log. onRead returns a lazy ByteIterable. On first iteration, a fixed-length slice
 * of an addressed log source is looked up by a key built from address, environment identity and
 * length. A verified entry is reused; otherwise the cluster is decoded by the wrapped converter,
 * and the result is stored only when the current transaction is read-only. onWrite passes data
 * through untouched.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.ByteIterableBase;
import jetbrains.exodus.ByteIterator;
import jetbrains.exodus.FixedLengthByteIterable;
import jetbrains.exodus.core.dataStructures.LongObjectCacheBase;
import jetbrains.exodus.core.dataStructures.SoftLongObjectCache;
import jetbrains.exodus.env.ContextualEnvironment;
import jetbrains.exodus.env.EnvironmentImpl;
import jetbrains.exodus.env.Transaction;
import jetbrains.exodus.log.ByteIterableWithAddress;
import jetbrains.exodus.vfs.ClusterConverter;

import org.jetbrains.annotations.NotNull;

class VfsContentCache implements ClusterConverter {

    /**
     * Budget divided by cluster size gives the entry count, so the default of 20,000,000 with
     * 1,000-byte clusters allows 20,000 entries.
     */
    static final int CLUSTER_CACHE_SIZE = Integer.getInteger("jetbrains.dnq.textIndex.vfsContentCacheSize", 20 * 1000 * 1000);

    /**
     * Shared by all instances; its capacity is fixed by the cluster size of whichever instance
     * creates it first.
     */
    private static volatile LongObjectCacheBase<CachedEntry> clusterCacheInstance = null;

    @NotNull
    private final ContextualEnvironment env;
    @NotNull
    private final ClusterConverter decorated;

    private final LongObjectCacheBase<CachedEntry> clusterCache;

    /**
     * Double-checked locking on the volatile field creates the cache at most once, even when
     * several threads race on first use.
     */
    private static LongObjectCacheBase<CachedEntry> getCache(final int clusterSize) {
        LongObjectCacheBase<CachedEntry> result = clusterCacheInstance;
        if (result == null) {
            synchronized (VfsContentCache.class) {
                result = clusterCacheInstance;
                if (result == null) {
                    result = clusterCacheInstance = new SoftLongObjectCache<CachedEntry>(CLUSTER_CACHE_SIZE / clusterSize);
                }
            }
        }
        return result;
    }

    VfsContentCache(@NotNull final ContextualEnvironment env, int clusterSize, @NotNull final ClusterConverter decorated) {
        this.env = env;
        clusterCache = getCache(clusterSize);
        this.decorated = decorated;
    }

    @NotNull
    @Override
    public ByteIterable onRead(@NotNull final ByteIterable raw) {
        return new ByteIterableBase() {
            // Memoized, so the decode or cache lookup happens at most once per returned iterable.
            ByteIterator it = null;

            @SuppressWarnings("ConstantConditions")
            @Override
            protected ByteIterator getIterator() {
                if (it == null) {
                    if (raw instanceof FixedLengthByteIterable) {
                        final FixedLengthByteIterable flRaw = (FixedLengthByteIterable) raw;
                        final ByteIterable source = flRaw.getSource();
                        if (source instanceof ByteIterableWithAddress) {
                            // cluster address + cluster length + env identity
                            final Transaction txn = env.getCurrentTransaction();
                            // Only reads inside a read-only transaction may store new entries, but
                            // lookups happen in any transaction.
                            final boolean isReadonlyTxn = txn != null && txn.isReadonly();
                            final int rawLength = raw.getLength();
                            final ByteIterableWithAddress addressedSource = (ByteIterableWithAddress) source;
                            // Absolute cluster address is the source's data address plus the slice
                            // offset.
                            final long address = addressedSource.getDataAddress() + flRaw.getOffset();
                            final int envId = ((EnvironmentImpl) env).getLog().getIdentity();
                            // the key may collide, so a found entry is checked against address, length and env
                            final long cacheKey = address + ((long) (envId & Integer.MAX_VALUE) << 32) + ((long) rawLength << 46);
                            final CachedEntry entry = clusterCache.tryKey(cacheKey);
                            final ArrayByteIterable cached;
                            if (entry != null && entry.address == address && entry.length == rawLength && entry.envId == envId) {
                                cached = entry.cached;
                            } else {
                                // The wrapped converter's result is cast to ArrayByteIterable,
                                // both for caching and for reuse.
                                cached = (ArrayByteIterable) decorated.onRead(raw);
                                if (isReadonlyTxn) {
                                    clusterCache.cacheObject(cacheKey, new CachedEntry(envId, address, rawLength, cached));
                                }
                            }
                            it = cached.iterator();
                        }
                    }
                    // Raw data that is not an addressed fixed-length slice is decoded directly and
                    // never cached.
                    if (it == null) {
                        it = decorated.onRead(raw).iterator();
                    }
                }
                return it;
            }
        };
    }

    @NotNull
    @Override
    public ByteIterable onWrite(@NotNull final ByteIterable source) {
        return decorated.onWrite(source);
    }

    /**
     * Keeps the full identity triple so that a hit found under a colliding key can be rejected.
     */
    private static class CachedEntry {

        final int envId;
        final long address;
        final int length;
        @NotNull
        final ArrayByteIterable cached;

        CachedEntry(int envId, long address, int length, @NotNull ArrayByteIterable cached) {
            this.envId = envId;
            this.address = address;
            this.length = length;
            this.cached = cached;
        }
    }
}
