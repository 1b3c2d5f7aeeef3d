// Stand-in for the entity store's transaction.
package jetbrains.exodus.entitystore;

import org.jetbrains.annotations.NotNull;

public interface StoreTransaction {

    /** Throws EntityRemovedInDatabaseException if the entity is not in this transaction's view. */
    @NotNull
    Entity getEntity(@NotNull EntityId id);

    @NotNull
    Entity newEntity(@NotNull String entityType);

    boolean isReadonly();

    /** Publishes this transaction's writes and moves it to the latest published state. */
    boolean flush();

    /** Drops unflushed writes and ends the transaction. */
    void abort();

    /** Drops unflushed writes and moves to the latest published state. */
    void revert();
}
