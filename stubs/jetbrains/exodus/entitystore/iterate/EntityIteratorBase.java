// Stand-in for the entity store's base of iterators; entities are loaded in the iterable's transaction.
package jetbrains.exodus.entitystore.iterate;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EntityIteratorBase implements EntityIterator {

    public static final EntityIterator EMPTY = new EntityIteratorBase(EntityIterableBase.EMPTY) {

        @Override
        protected boolean hasNextImpl() {
            return false;
        }

        @Nullable
        @Override
        protected EntityId nextIdImpl() {
            return null;
        }
    };

    @NotNull
    private final EntityIterableBase iterable;

    protected EntityIteratorBase(@NotNull final EntityIterableBase iterable) {
        this.iterable = iterable;
    }

    @Override
    public boolean hasNext() {
        return hasNextImpl();
    }

    @Nullable
    @Override
    public EntityId nextId() {
        return nextIdImpl();
    }

    @Override
    public Entity next() {
        final EntityId id = nextId();
        return id == null ? null : iterable.getTransaction().getEntity(id);
    }

    protected abstract boolean hasNextImpl();

    @Nullable
    protected abstract EntityId nextIdImpl();
}
