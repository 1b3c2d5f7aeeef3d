// Stand-in for the entity store's identity of an iterable (a cache key in the real store).
package jetbrains.exodus.entitystore;

public interface EntityIterableHandle {
}
