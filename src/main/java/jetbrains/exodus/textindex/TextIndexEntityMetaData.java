package jetbrains.exodus.textindex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes how one entity type is indexed: its field names, an extractor per field, and the type
 * name.
 */
public interface TextIndexEntityMetaData {

    @NotNull
    String[] getFieldNames();

    /**
     * Returns null for a field that is not indexed.
     */
    @Nullable
    FieldTextExtractor getFieldTextExtractor(@NotNull final String fieldName);

    @NotNull
    String getEntityType();
}
