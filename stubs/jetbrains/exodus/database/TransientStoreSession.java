// Stand-in for the session layer's session: entity access within one store transaction.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

import org.jetbrains.annotations.NotNull;

public interface TransientStoreSession {

    /** Returns a TransientEntity; throws EntityRemovedInDatabaseException if the entity is gone. */
    @NotNull
    Entity getEntity(@NotNull EntityId id);

    void revert();

    void abort();

    @NotNull
    TransientEntity newEntity(@NotNull String entityType);

    boolean flush();
}
