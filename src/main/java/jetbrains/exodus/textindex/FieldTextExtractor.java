/*
 * Returns the text to index from an entity for one field, or null.
 */
package jetbrains.exodus.textindex;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FieldTextExtractor {

    @Nullable
    String getText(@NotNull final Entity entity);
}
