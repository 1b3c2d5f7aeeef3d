/*
 * A job that runs on the manager's processor. It opens a read-only transaction on the persistent
 * store and asks the manager to queue deletion of documents whose entities are gone, then ends the
 * transaction.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

/**
 * Queues deletion of the index documents whose entities are gone; queues itself when created.
 */
public final class QueueDeletionOfObsoleteDocuments extends Job {

    public QueueDeletionOfObsoleteDocuments(@NotNull final TextIndexManagerBase manager) {
        super(manager);
    }

    @Override
    protected void execute() throws Throwable {
        final TextIndexManagerBase manager = (TextIndexManagerBase) getProcessor();
        final PersistentStoreTransaction txn = manager.getPersistentStore().beginReadonlyTransaction();
        try {
            manager.queueDeletionOfObsoleteDocuments(txn);
        } finally {
            // The transaction is aborted whether or not queueing throws; the job only reads
            // through it, so there is nothing to commit.
            txn.abort();
        }
    }
}
