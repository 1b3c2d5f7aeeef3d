// Stand-in for the session layer's listener of session flushes.
package jetbrains.exodus.database;

import java.util.Set;

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransientStoreSessionListener {

    void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities);

    void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities);

    void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> exceptions);

    void flushed(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities);
}
