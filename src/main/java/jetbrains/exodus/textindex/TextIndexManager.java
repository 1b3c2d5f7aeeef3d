package jetbrains.exodus.textindex;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TextIndexManager {

    /**
     * Queues the entity for indexing; unless forceReindexing is set, an entity already in the
     * index is left as it is.
     */
    void indexDocument(@NotNull final EntityId id, final boolean forceReindexing);

    void deleteDocument(@NotNull final EntityId id);

    /**
     * A null or empty query string matches nothing.
     */
    @NotNull
    EntityIterable searchFor(@Nullable final String queryString, @Nullable final String entityType);

    /**
     * This matches only within the named field. In the test, "code" matches only text inside code
     * markup.
     */
    @NotNull
    EntityIterable searchFor(@Nullable final String queryString, @Nullable final String entityType, @NotNull final String field);
}
