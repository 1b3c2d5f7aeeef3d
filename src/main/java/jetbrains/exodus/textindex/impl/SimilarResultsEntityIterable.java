/*
 * Finds entities of the same type whose indexed text resembles one given entity, by building a
 * Lucene MoreLikeThis query from that entity's own field texts and iterating the hits.
 * getIteratorImpl makes sure a transient session exists and calls doGetIterator. doGetIterator
 * asks moreLikeThisQuery for one query per allowed, non-empty field and ORs them together. The
 * combined query goes to a HitsEntityIterator, which calls back into getId to turn hit documents
 * into entity ids, so the source entity is dropped from its own results. Tuning values come from
 * system properties, and most of them are read again each time a query is built.
 */
package jetbrains.exodus.textindex.impl;

import com.jetbrains.teamsys.dnq.database.ReadOnlyTransientSession;
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Set;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase;
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.exodus.textindex.analyzing.GenericAnalyzer;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.similar.MoreLikeThis;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SimilarResultsEntityIterable extends HitsEntityIterableBase implements HitsEntityIterator.Document2EntityIdConverter {

    @NonNls
    private static final String MIN_TERM_FREQ_PROP = "jetbrains.dnq.textIndex.similarity.minTermFreq";
    /**
     * Static defaults are read once at class load, but moreLikeThis and moreLikeThisQuery call
     * Integer.getInteger again per query, so a property changed at runtime applies to the next
     * search.
     */
    private static final int MIN_TERM_FREQ_VALUE = Integer.getInteger(MIN_TERM_FREQ_PROP, 1);

    @NonNls
    private static final String MIN_DOC_FREQ_PROP = "jetbrains.dnq.textIndex.similarity.minDocFreq";

    @NonNls
    private static final String MAX_DOC_FREQ_PCT_PROP = "jetbrains.dnq.textIndex.similarity.maxDocFreqPct";
    private static final int MAX_DOC_FREQ_PCT_VALUE = Integer.getInteger(MAX_DOC_FREQ_PCT_PROP, 20);

    @NonNls
    private static final String MAX_QUERY_TERMS_PROP = "jetbrains.dnq.textIndex.similarity.maxQueryTerms";
    private static final int MAX_QUERY_TERMS_VALUE = Integer.getInteger(MAX_QUERY_TERMS_PROP, 100);

    @NonNls
    private static final String BOOST_PROP = "jetbrains.dnq.textIndex.similarity.boost";
    /**
     * Parsed by getBooleanProp, so any set value other than a case-insensitive "true" disables
     * boosting.
     */
    private static final boolean BOOST_VALUE = getBooleanProp(BOOST_PROP, true);

    @NonNls
    private static final String MIN_FIELD_LENGTH_PROP = "jetbrains.dnq.textIndex.similarity.minFieldLength";
    /**
     * Minimum number of tokens the analyzer must yield for a field before that field contributes a
     * query; the default of 2 drops single-token fields.
     */
    private static final int MIN_FIELD_LENGTH_VALUE = Integer.getInteger(MIN_FIELD_LENGTH_PROP, 2);

    @NonNls
    private static final String MAX_FIELD_LEN_FOR_PHRASE_PROP = "jetbrains.dnq.textIndex.similarity.maxFieldLenForPhrase";
    /**
     * Unlike the other settings this limit is read only at class load; field texts of at most this
     * many characters also get an exact-phrase clause.
     */
    private static final int MAX_FIELD_LEN_FOR_PHRASE = Integer.getInteger(MAX_FIELD_LEN_FOR_PHRASE_PROP, 100);

    /**
     * Source entity id, used both in the handle identity and to exclude the source itself from the
     * hits.
     */
    @NotNull
    private final PersistentEntityId id;

    /**
     * Score threshold handed unchanged to HitsEntityIterator; it is also part of the handle
     * identity.
     */
    private final float threshold;

    SimilarResultsEntityIterable(@NotNull final TextIndexManagerImpl manager,
                                 @NotNull final Entity entity,
                                 final float threshold) {
        super(manager, entity.getId().getTypeId());
        // The entity id must be a PersistentEntityId, since the cast fails for any other id type.
        this.id = (PersistentEntityId) entity.getId();
        this.threshold = threshold;
    }

    @NotNull
    @Override
    protected EntityIterableHandle getHandleImpl() {
        // The handle identity combines the "similar-" marker, the threshold and the source id, so
        // the same entity searched with thresholds 0.5 and 0.7 yields two distinct handles.
        return new HitsEntityIterableHandleBase(getStore()) {

            @Override
            public void toString(@NotNull StringBuilder builder) {
                super.toString(builder);
                builder.append("similar-");
                builder.append(threshold);
                builder.append('-');
                id.toString(builder);
            }

            @Override
            public void hashCode(@NotNull final EntityIterableHandleBase.EntityIterableHandleHash hash) {
                hash.apply("similar-");
                hash.apply(Float.toString(threshold));
                hash.applyDelimiter();
                id.toHash(hash);
            }
        };
    }

    @Override
    public boolean isSortedById() {
        // Results follow the order of the query hits, not entity id order.
        return false;
    }

    @Override
    public boolean canBeCached() {
        // Results are not cached by the store, so every iteration runs the similarity query again.
        return false;
    }

    @Nullable
    @SuppressWarnings({"UnnecessaryUnboxing"})
    public EntityId getId(@NotNull final Document doc) {
        final Long nextLocalId = TextIndexManagerImpl.getDocumentEntityId(prefix, doc);
        return (nextLocalId != null && nextLocalId.longValue() != id.getLocalId()) ?
                new PersistentEntityId(entityTypeId, nextLocalId) :
                null;
    }

    @NotNull
    @Override
    public EntityIterator getIteratorImpl(@NotNull PersistentStoreTransaction txn) {
        final TransientEntityStore transientStore = textIndexManager.getTransientStore();
        TransientStoreSession session = transientStore.getThreadSession();
        // With no session bound to this thread, a read-only session is made over the given
        // transaction and registered, and it is aborted once the iterator has been built.
        if (session == null) {
            final TransientEntityStoreImpl transientStoreImpl = (TransientEntityStoreImpl) transientStore;
            session = new ReadOnlyTransientSession(transientStoreImpl, txn);
            transientStoreImpl.registerStoreSession(session);
            try {
                return doGetIterator(session.getEntity(id));
            } finally {
                session.abort();
            }
        }
        return doGetIterator(session.getEntity(id));
    }

    /**
     * Every path through this method ends with endSearch, because beginSearch is paired with it in
     * the finally block.
     */
    private EntityIterator doGetIterator(final Entity entity) {
        final TextIndexMetaData.RemoveWikiFunction removeWikiFunction = textIndexManager.getMetaData().getRemoveWikiFunction();
        final TextIndexEntityMetaData entityMetaData = textIndexManager.getEntityMetaData(entity);
        textIndexManager.beginSearch();
        try {
            final TransactionalIndexSearcherReference ref = textIndexManager.getCurrentSearchReference();
            final IndexSearcher indexSearcher = ref.get();
            // Candidate fields are all fields in the entity's metadata, minus those the manager
            // marks as ignored for similarity on this entity type.
            final Set<String> allowedFields = new HashSet<String>(Arrays.asList(entityMetaData.getFieldNames()));
            allowedFields.removeAll(textIndexManager.getSimilarityIgnoredFields(entityMetaData.getEntityType()));
            Query query = null;
            for (final String fieldName : allowedFields) {
                final FieldTextExtractor extractor = entityMetaData.getFieldTextExtractor(fieldName);
                // Every remaining field must have a text extractor, and a missing one fails with
                // the field name in the message.
                if (extractor == null) {
                    throw new NullPointerException("No field text extractor for '" + fieldName + "'");
                }
                String fieldText = extractor.getText(entity);
                // Null or empty field texts add no clause.
                if (fieldText == null || fieldText.length() == 0) {
                    continue;
                }
                fieldText = TextIndexManagerImpl.removeWiki(removeWikiFunction, entity, fieldText);
                // A field whose query comes back null leaves query unchanged. Later fields are
                // nested as SHOULD pairs, so fields a, b, c give ((a OR b) OR c).
                if (query == null) {
                    query = moreLikeThisQuery(fieldText, fieldName, indexSearcher, textIndexManager.getTextAnalyzer());
                } else {
                    final Query q = moreLikeThisQuery(fieldText, fieldName, indexSearcher, textIndexManager.getTextAnalyzer());
                    if (q != null) {
                        final BooleanQuery booleanClauses = new BooleanQuery();
                        booleanClauses.add(query, BooleanClause.Occur.SHOULD);
                        booleanClauses.add(q, BooleanClause.Occur.SHOULD);
                        query = booleanClauses;
                    }
                }
            }
            // When no field produced a query, the method falls through to the empty iterator.
            if (query != null) {
                return new HitsEntityIterator(this, query, indexSearcher, this, false, threshold);
            }
        } catch (IOException e) {
            // An IOException from the index is logged and rethrown as an ExodusException.
            TextIndexManagerBase.log.error("Failed to get similar results iterator", e);
            throw ExodusException.toExodusException(e);
        } finally {
            textIndexManager.endSearch();
        }
        return EntityIteratorBase.EMPTY;
    }

    /**
     * Creates a fresh MoreLikeThis over the searcher's reader for each field. The analyzer's stop
     * words are excluded from query terms, and the other limits come from properties with the
     * static values as fallbacks.
     */
    private static MoreLikeThis moreLikeThis(@NotNull final IndexSearcher indexSearcher,
                                             @NotNull final GenericAnalyzer analyzer) {
        final MoreLikeThis moreLikeThis = new MoreLikeThis(indexSearcher.getIndexReader());
        moreLikeThis.setAnalyzer(analyzer);
        moreLikeThis.setStopWords(analyzer.getStopwordSet());
        moreLikeThis.setMinTermFreq(Integer.getInteger(MIN_TERM_FREQ_PROP, MIN_TERM_FREQ_VALUE));
        moreLikeThis.setMinDocFreq(Integer.getInteger(MIN_DOC_FREQ_PROP, moreLikeThis.getMinDocFreq()));
        moreLikeThis.setMaxDocFreqPct(Integer.getInteger(MAX_DOC_FREQ_PCT_PROP, MAX_DOC_FREQ_PCT_VALUE));
        moreLikeThis.setMaxQueryTerms(Integer.getInteger(MAX_QUERY_TERMS_PROP, MAX_QUERY_TERMS_VALUE));
        moreLikeThis.setBoost(getBooleanProp(BOOST_PROP, BOOST_VALUE));
        return moreLikeThis;
    }

    private static boolean getBooleanProp(@NotNull final String propName, final boolean defaultValue) {
        final String value = System.getProperty(propName);
        // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
        // "yes" yields false.
        return (value == null ? defaultValue : Boolean.parseBoolean(value));
    }

    @Nullable
    private static Query moreLikeThisQuery(@NotNull final String fieldText,
                                           @NotNull final String fieldName,
                                           @NotNull final IndexSearcher indexSearcher,
                                           @NotNull final GenericAnalyzer analyzer) throws IOException {
        // Pre-scans the text with the analyzer and gives up when fewer than minFieldLength tokens
        // come out. With the default of 2, a one-word field returns null before any index lookup.
        final TokenStream tokenStream = analyzer.reusableTokenStream(fieldName, new StringReader(fieldText));
        final int minFieldLength = Integer.getInteger(MIN_FIELD_LENGTH_PROP, MIN_FIELD_LENGTH_VALUE);
        for (int i = 0; i < minFieldLength; ++i) {
            if (!tokenStream.incrementToken()) {
                return null;
            }
        }
        final MoreLikeThis moreLikeThis = moreLikeThis(indexSearcher, analyzer);
        moreLikeThis.setFieldNames(new String[]{fieldName});
        // like() picks the field text's significant terms, judged by the configured frequency
        // limits, and queries only this field.
        final Query result = moreLikeThis.like(new StringReader(fieldText), fieldName);
        // Short texts also get the whole text as a quoted phrase query, ORed with the term query.
        // For example, a 40-character title gets both clauses, while a 500-character description
        // gets only the term query.
        if (fieldText.length() <= MAX_FIELD_LEN_FOR_PHRASE) {
            final QueryParser queryParser = new QueryParser(TextIndexManagerBase.LUCENE_VERSION, fieldName, analyzer);
            final Query phraseQuery;
            try {
                // The text is wrapped in quotes and parsed with the same analyzer. If it does not
                // parse as a phrase, the plain MoreLikeThis query is returned on its own.
                phraseQuery = queryParser.parse('"' + fieldText + '"');
            } catch (ParseException ignore) {
                return result;
            }
            final BooleanQuery booleanClauses = new BooleanQuery();
            booleanClauses.add(result, BooleanClause.Occur.SHOULD);
            booleanClauses.add(phraseQuery, BooleanClause.Occur.SHOULD);
            return booleanClauses;
        }
        return result;
    }
}
