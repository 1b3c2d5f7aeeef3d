// Stand-in for the engine's base of caches keyed by long.
package jetbrains.exodus.core.dataStructures;

public abstract class LongObjectCacheBase<V> {

    public abstract V tryKey(long key);

    public abstract void cacheObject(long key, V value);
}
