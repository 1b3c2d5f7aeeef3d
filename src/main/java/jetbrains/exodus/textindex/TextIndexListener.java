package jetbrains.exodus.textindex;

import jetbrains.exodus.entitystore.EntityId;

import org.jetbrains.annotations.NotNull;

/**
 * An exception from documentAdded fails the batch, which is then retried; the test sees two calls
 * for one document.
 */
public interface TextIndexListener {

    /**
     * Called on the indexing thread with the text indexed for the entity.
     */
    void documentAdded(@NotNull final EntityId id, @NotNull final String text);

    void documentDeleted(@NotNull final EntityId id);

    void indexCleared();
}
