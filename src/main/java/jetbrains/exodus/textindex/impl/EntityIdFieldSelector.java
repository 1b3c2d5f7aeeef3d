package jetbrains.exodus.textindex.impl;

import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;

/**
 * Loads only the entity id of a stored document.
 */
final class EntityIdFieldSelector implements FieldSelector {

    @Override
    public FieldSelectorResult accept(final String fieldName) {
        // LOAD_AND_BREAK stops reading stored fields once the id is loaded; all other fields are
        // skipped.
        return TextIndexManagerImpl.ENTITY_ID_FIELD.equals(fieldName) ? FieldSelectorResult.LOAD_AND_BREAK : FieldSelectorResult.NO_LOAD;
    }
}
