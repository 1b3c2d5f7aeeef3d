// Stand-in for the entity store's entity, bound to the transaction that returned it.
package jetbrains.exodus.entitystore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PersistentEntity implements Entity {

    /**
     * The entity is tied to the transaction that created it in this stub. The real entity resolves
     * the thread's current transaction through its store on each call.
     */
    @NotNull
    private final PersistentStoreTransaction txn;
    @NotNull
    private final PersistentEntityId id;

    PersistentEntity(@NotNull final PersistentStoreTransaction txn, @NotNull final PersistentEntityId id) {
        this.txn = txn;
        this.id = id;
    }

    @NotNull
    @Override
    public EntityId getId() {
        return id;
    }

    @NotNull
    @Override
    public String getType() {
        return txn.getStore().getEntityType(id.getTypeId());
    }

    @Nullable
    @Override
    public Comparable getProperty(@NotNull final String name) {
        return txn.getProperty(id, name);
    }

    @Override
    public boolean setProperty(@NotNull final String name, @NotNull final Comparable value) {
        return txn.setProperty(id, name, value);
    }

    @Override
    public boolean delete() {
        return txn.deleteEntity(id);
    }
}
