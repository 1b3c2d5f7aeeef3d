package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

/**
 * Clears the index on the manager's thread; queues itself when created.
 */
public final class ClearIndexJob extends Job {

    public ClearIndexJob(@NotNull final TextIndexManagerBase manager) {
        super(manager);
    }

    /**
     * This runs on the manager's job thread, not the caller's, so callers wait for indexing before
     * checking the count.
     */
    @Override
    protected void execute() throws Throwable {
        ((TextIndexManagerBase) getProcessor()).clearIndexImpl();
    }
}
