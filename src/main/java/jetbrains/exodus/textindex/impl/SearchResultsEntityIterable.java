/*
 * A searchable iterable for one query and one entity type, where -1 means any type. It also acts
 * as the converter from stored documents to entity ids. getIteratorImpl runs the query between the
 * manager's beginSearch and endSearch, with boosting on and a threshold of 0. It then returns a
 * HitsEntityIterator that already holds every id, best first. Its handle is built only from the
 * type id and the query text.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entities matching a query, best first, with the document booster applied; entity type -1 means
 * any type.
 */
final class SearchResultsEntityIterable extends HitsEntityIterableBase implements HitsEntityIterator.Document2EntityIdConverter {

    @NotNull
    private final Query query;

    SearchResultsEntityIterable(@NotNull final TextIndexManagerImpl manager, @NotNull final Query query, final int entityTypeId) {
        super(manager, entityTypeId);
        this.query = query;
    }

    @NotNull
    @Override
    protected EntityIterableHandle getHandleImpl() {
        // The handle is built from "search-", the type id and the query's string form. Two
        // iterables with the same type and the same query string therefore get equal handles.
        return new HitsEntityIterableHandleBase(getStore()) {

            @Override
            public void toString(@NotNull StringBuilder builder) {
                super.toString(builder);
                builder.append("search-");
                builder.append(entityTypeId);
                builder.append('-');
                builder.append(query);
            }

            @Override
            public void hashCode(@NotNull final EntityIterableHandleBase.EntityIterableHandleHash hash) {
                hash.apply("search-");
                hash.apply(Integer.toString(entityTypeId));
                hash.applyDelimiter();
                hash.apply(query.toString());
            }
        };
    }

    @Override
    public boolean isSortedById() {
        // Results come in score order, not id order.
        return false;
    }

    @Override
    public boolean canBeCached() {
        // The results depend on the index at the moment of the search, and this tells the store
        // not to cache them.
        return false;
    }

    @Nullable
    public EntityId getId(@NotNull final Document doc) {
        // With -1, the full entity id is read from the document, whatever its type.
        if (entityTypeId == -1) {
            return TextIndexManagerImpl.getDocumentEntityId(doc);
        }
        // When a type is set, only the local id stored under this type's prefix is read. A null
        // result means the document is not of this type, and the hit is then skipped.
        final Long localId = TextIndexManagerImpl.getDocumentEntityId(prefix, doc);
        return localId == null ? null : new PersistentEntityId(entityTypeId, localId);
    }

    @NotNull
    @Override
    public EntityIterator getIteratorImpl(@NotNull final PersistentStoreTransaction txn) {
        // The iterator reads every hit in its constructor, so endSearch can run as soon as the
        // constructor returns. The finally block makes sure endSearch also runs when the search
        // throws.
        textIndexManager.beginSearch();
        try {
            return new HitsEntityIterator(this, query, textIndexManager.getCurrentSearchReference().get(), this, true, 0);
        } finally {
            textIndexManager.endSearch();
        }
    }
}
