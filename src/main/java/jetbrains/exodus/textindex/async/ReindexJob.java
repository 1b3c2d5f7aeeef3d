package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

/**
 * Clears the index, then queues every entity of the indexed types; queues itself when created.
 */
public final class ReindexJob extends Job {

    public ReindexJob(@NotNull final TextIndexManagerBase manager) {
        super(manager);
    }

    @Override
    protected void execute() throws Throwable {
        final TextIndexManagerBase manager = (TextIndexManagerBase) getProcessor();
        // Clearing comes first, so every entity forced into the queue below is written to an empty
        // index.
        manager.clearIndexImpl();
        QueueUnindexedDocumentsJob.indexAllDocuments(manager, true);
    }
}
