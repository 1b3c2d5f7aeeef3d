// Stand-in for the engine's thread-safe object cache.
package jetbrains.exodus.core.dataStructures;

public class ConcurrentObjectCache<K, V> extends SoftObjectCache<K, V> {

    public ConcurrentObjectCache(final int size) {
        super(size);
    }

    @Override
    public synchronized V tryKey(final K key) {
        return super.tryKey(key);
    }

    @Override
    public synchronized V getObject(final K key) {
        return super.getObject(key);
    }

    @Override
    public synchronized void cacheObject(final K key, final V value) {
        super.cacheObject(key, value);
    }
}
