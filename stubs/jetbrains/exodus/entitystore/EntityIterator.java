// Stand-in for the entity store's iterator, which can also yield ids without loading entities.
package jetbrains.exodus.entitystore;

import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

public interface EntityIterator extends Iterator<Entity> {

    @Nullable
    EntityId nextId();
}
