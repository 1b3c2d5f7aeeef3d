/*
 * Base for iterables of index hits. It stores the manager, the entity type id (-1 for any type)
 * and the id prefix derived from that type. SearchResultsEntityIterable reads the prefix to turn
 * stored documents of its type back into entity ids.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entities of the index hits of one entity type (-1 for any), read in the store's current
 * transaction.
 */
public abstract class HitsEntityIterableBase extends EntityIterableBase {

    @NotNull
    protected final TextIndexManagerImpl textIndexManager;
    protected final int entityTypeId;
    @NotNull
    protected final String prefix;

    protected HitsEntityIterableBase(@NotNull final TextIndexManagerImpl textIndexManager, final int entityTypeId) {
        // The store's current transaction is taken when the object is built, so an instance
        // belongs to the transaction that was open at that moment.
        super(textIndexManager.getPersistentStore().getAndCheckCurrentTransaction());
        this.textIndexManager = textIndexManager;
        this.entityTypeId = entityTypeId;
        // The prefix is computed once here. SearchResultsEntityIterable's getId passes it to
        // getDocumentEntityId when a type is set.
        prefix = TextIndexManagerImpl.getEntityIdPrefix(entityTypeId);
    }

    protected abstract static class HitsEntityIterableHandleBase extends EntityIterableHandleBase {

        protected HitsEntityIterableHandleBase(@Nullable final PersistentEntityStoreImpl store) {
            super(store);
        }
    }
}
