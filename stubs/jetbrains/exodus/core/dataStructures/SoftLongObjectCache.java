// Stand-in for the engine's thread-safe soft cache keyed by long.
package jetbrains.exodus.core.dataStructures;

public class SoftLongObjectCache<V> extends LongObjectCacheBase<V> {

    private final ConcurrentObjectCache<Long, V> cache;

    public SoftLongObjectCache(final int size) {
        cache = new ConcurrentObjectCache<Long, V>(size);
    }

    @Override
    public V tryKey(final long key) {
        return cache.tryKey(key);
    }

    @Override
    public void cacheObject(final long key, final V value) {
        cache.cacheObject(key, value);
    }
}
