// Stand-in for the entity store's iterable of all entities of one type, ordered by local id.
package jetbrains.exodus.entitystore.iterate;

import java.util.Iterator;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntitiesOfTypeIterable extends EntityIterableBase {

    private final int entityTypeId;

    public EntitiesOfTypeIterable(@NotNull final PersistentStoreTransaction txn, final int entityTypeId) {
        super(txn);
        this.entityTypeId = entityTypeId;
    }

    /** Lists the ids in the transaction's view when the iterator is created. */
    @NotNull
    @Override
    public EntityIterator getIteratorImpl(@NotNull final PersistentStoreTransaction txn) {
        // Copies every id of the type up front, while real Xodus reads them lazily through a
        // cursor.
        final Iterator<EntityId> ids = txn.getEntityIds(entityTypeId).iterator();
        return new EntityIteratorBase(this) {

            @Override
            protected boolean hasNextImpl() {
                return ids.hasNext();
            }

            @Nullable
            @Override
            protected EntityId nextIdImpl() {
                return ids.next();
            }
        };
    }

    @NotNull
    @Override
    protected EntityIterableHandle getHandleImpl() {
        return new EntityIterableHandleBase(getStore()) {

            @Override
            public void toString(@NotNull final StringBuilder builder) {
                builder.append("type-").append(entityTypeId);
            }

            @Override
            public void hashCode(@NotNull final EntityIterableHandleHash hash) {
                hash.apply("type-");
                hash.apply(Integer.toString(entityTypeId));
            }
        };
    }
}
