/*
 * Checks the entity-id term stored in each index document: the prefix is the type id followed by
 * "z", and parsing either takes the local id after a given prefix or splits the term into type id
 * and local id around its "z".
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.entitystore.PersistentEntityId;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EntityIdTermsTest {

    @Test
    public void readsEntityIdsOfDocuments() {
        assertEquals("3z", TextIndexManagerImpl.getEntityIdPrefix(3));
        assertEquals(Long.valueOf(42), TextIndexManagerImpl.getDocumentEntityId("3z", document("3z42")));
        // Prefix "3z" must match at the start, so "13z42" gives null rather than 42.
        assertNull(TextIndexManagerImpl.getDocumentEntityId("3z", document("13z42")));
        assertEquals(new PersistentEntityId(13, 42), TextIndexManagerImpl.getDocumentEntityId(document("13z42")));
        // A second "z" makes the term unparsable, so null is returned.
        assertNull(TextIndexManagerImpl.getDocumentEntityId(document("13z4z2")));
    }

    @NotNull
    private static Document document(@NotNull final String entityIdTerm) {
        final Document result = new Document();
        result.add(new Field(TextIndexManagerImpl.ENTITY_ID_FIELD, entityIdTerm, Field.Store.YES, Field.Index.NOT_ANALYZED));
        return result;
    }
}
