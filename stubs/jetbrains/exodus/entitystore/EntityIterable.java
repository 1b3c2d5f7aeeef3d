// Stand-in for the entity store's iterable of entities.
package jetbrains.exodus.entitystore;

import org.jetbrains.annotations.NotNull;

public interface EntityIterable extends Iterable<Entity> {

    @NotNull
    @Override
    EntityIterator iterator();
}
