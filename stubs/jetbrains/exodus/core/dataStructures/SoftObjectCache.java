// Stand-in for the engine's object cache: a bounded LRU map of softly referenced values.
package jetbrains.exodus.core.dataStructures;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class SoftObjectCache<K, V> {

    private final Map<K, SoftReference<V>> map;
    private long attempts;
    private long hits;

    public SoftObjectCache(final int size) {
        map = new LinkedHashMap<K, SoftReference<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, SoftReference<V>> eldest) {
                return size() > size;
            }
        };
    }

    /**
     * Like getObject, but counted for hitRate().
     */
    public V tryKey(final K key) {
        ++attempts;
        final V result = getObject(key);
        if (result != null) {
            ++hits;
        }
        return result;
    }

    public V getObject(final K key) {
        final SoftReference<V> ref = map.get(key);
        final V result = ref == null ? null : ref.get();
        if (ref != null && result == null) {
            map.remove(key);
        }
        return result;
    }

    public void cacheObject(final K key, final V value) {
        map.put(key, new SoftReference<V>(value));
    }

    public float hitRate() {
        return attempts == 0 ? 0 : (float) hits / attempts;
    }
}
