package jetbrains.exodus.textindex;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Says which entity types are indexed and how; supplied by the library's caller.
 */
public interface TextIndexMetaData {

    @NotNull
    String[] getIndexedEntityTypes();

    /**
     * This is null for a type that is not indexed; entities of such a type produce no listener
     * events.
     */
    @Nullable
    TextIndexEntityMetaData getEntityMetaData(@NotNull final String entityType);

    /**
     * This is applied to the field text before indexing. In the test, "[[Parser]] crash" is
     * indexed as "Parser wiki crash".
     */
    RemoveWikiFunction getRemoveWikiFunction();

    /**
     * The index is rebuilt when the stored label differs from this one.
     */
    String getVersionLabel();

    interface RemoveWikiFunction {

        /**
         * Returns the plain text of the wiki markup in source.
         */
        String removeWiki(Entity entity, String source);
    }
}
