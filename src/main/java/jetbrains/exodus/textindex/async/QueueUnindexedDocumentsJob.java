/*
 * Walks every entity of every indexed type in a read-only transaction and hands each id to the
 * manager's indexDocument. The constructor passes false, so entities already in the index are left
 * as they are. The static method is shared with the reindex job, which calls it with true after
 * clearing the index.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntitiesOfTypeIterable;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

/**
 * Queues for indexing each entity of the indexed types that is not in the index yet; queues itself
 * when created.
 */
public final class QueueUnindexedDocumentsJob extends Job {

    public QueueUnindexedDocumentsJob(@NotNull final TextIndexManagerBase manager) {
        super(manager);
    }

    @Override
    protected void execute() throws Throwable {
        indexAllDocuments((TextIndexManagerBase) getProcessor(), false);
    }

    /**
     * With forceReindexing true, every entity is queued again even if it is already indexed. This
     * is how the reindex job rebuilds the index after clearing it.
     */
    static void indexAllDocuments(@NotNull final TextIndexManagerBase manager, final boolean forceReindexing) {
        final PersistentEntityStoreImpl store = manager.getPersistentStore();
        final PersistentStoreTransaction txn = store.beginReadonlyTransaction();
        try {
            for (final String entityType : manager.getMetaData().getIndexedEntityTypes()) {
                final int entityTypeId = store.getEntityTypeId(txn, entityType, false);
                // A negative type id means the store has no such type, so that type is skipped
                // without iterating anything.
                if (entityTypeId >= 0) {
                    final EntityIterator it = new EntitiesOfTypeIterable(txn, entityTypeId).iterator();
                    while (it.hasNext()) {
                        final EntityId id = it.nextId();
                        // Null ids from the iterator are skipped rather than passed to
                        // indexDocument.
                        if (id != null) {
                            manager.indexDocument(id, forceReindexing);
                        }
                    }
                }
            }
        } finally {
            // The transaction is aborted after the loop, and also when a call inside it throws.
            txn.abort();
        }
    }
}
