/*
 * Runs the whole query inside the constructor and keeps the resulting entity ids in a list.
 * hasNextImpl and nextIdImpl then walk that list with a cursor. Hits scoring below the threshold
 * are dropped. Documents without an id that matches are skipped. When boosting applies, each score
 * is multiplied by the document booster's value for the entity, hits with a product of zero are
 * dropped, and the rest are sorted again by the new score.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase;
import jetbrains.exodus.textindex.DocumentBooster;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the query at once, as it is built inside beginSearch()/endSearch(), and keeps the ids of
 * the hits scoring at least the threshold, best first.
 */
final class HitsEntityIterator extends EntityIteratorBase {

    @NonNls
    private static final String STATIC_BOOST_SETTING = "jetbrains.dnq.textIndex.staticBoost";

    /**
     * When set, entities with zero boost are kept out of the index instead of out of the results.
     */
    static final boolean STATIC_BOOST = Boolean.getBoolean(STATIC_BOOST_SETTING);

    @NotNull
    private final List<EntityId> ids = new ArrayList<EntityId>();
    private int current;

    HitsEntityIterator(@NotNull final HitsEntityIterableBase iterable,
                       @NotNull final Query query,
                       @NotNull final IndexSearcher indexSearcher,
                       @NotNull final Document2EntityIdConverter converter,
                       final boolean applyBoost,
                       final float threshold) {
        super(iterable);
        // Boosting at query time is off when the static-boost system property is set, even if the
        // caller asks for it.
        final boolean boost = applyBoost && !STATIC_BOOST;
        final List<ScoredId> hits = new ArrayList<ScoredId>();
        try {
            // The search requests as many hits as the index has documents, so nothing is cut off.
            // Math.max keeps the count at 1 when maxDoc is 0.
            final ScoreDoc[] scoreDocs = indexSearcher.search(query, Math.max(1, indexSearcher.maxDoc())).scoreDocs;
            for (final ScoreDoc scoreDoc : scoreDocs) {
                // The threshold is compared with Lucene's raw score, before any boost is applied.
                if (scoreDoc.score < threshold) {
                    continue;
                }
                // Only the entity id field is loaded for each hit, through the shared selector.
                final EntityId id = converter.getId(indexSearcher.doc(scoreDoc.doc, TextIndexManagerImpl.entityIdFieldSelector));
                // The converter returns null for a document that does not belong to the requested
                // type, so such a hit is skipped.
                if (id == null) {
                    continue;
                }
                float score = scoreDoc.score;
                if (boost) {
                    // For example, a raw score of 0.5 with a boost of 10 becomes 5 and outranks a
                    // raw 1.2 with a boost of 1. A boost of 0 drops the hit, which is how the
                    // test's "Hidden" issue disappears.
                    score *= getBoost(iterable, id);
                    if (score == 0) {
                        continue;
                    }
                }
                hits.add(new ScoredId(id, score));
            }
        } catch (IOException e) {
            throw ExodusException.toExodusException(e);
        }
        // Without boosting, the hits keep Lucene's order, which is already by score, best first.
        // Collections.sort is stable, so boosted hits with equal scores also keep that order.
        if (boost) {
            Collections.sort(hits, new Comparator<ScoredId>() {
                @Override
                public int compare(ScoredId o1, ScoredId o2) {
                    return Float.compare(o2.score, o1.score);
                }
            });
        }
        for (final ScoredId hit : hits) {
            ids.add(hit.id);
        }
    }

    @Override
    protected boolean hasNextImpl() {
        return current < ids.size();
    }

    @Nullable
    @Override
    protected EntityId nextIdImpl() {
        return ids.get(current++);
    }

    /**
     * An entity removed from the store after it was indexed gets zero boost.
     */
    private static float getBoost(@NotNull final HitsEntityIterableBase iterable, @NotNull final EntityId id) {
        final DocumentBooster booster = iterable.textIndexManager.getDocumentBooster();
        try {
            // A hit whose entity has since been removed from the store throws
            // EntityRemovedInDatabaseException here. That is turned into zero, so the hit is
            // dropped.
            return booster.getBoost(iterable.getTransaction().getEntity(id));
        } catch (EntityRemovedInDatabaseException e) {
            return 0;
        }
    }

    interface Document2EntityIdConverter {

        @Nullable
        EntityId getId(@NotNull final Document doc);
    }

    private static final class ScoredId {

        @NotNull
        private final EntityId id;
        private final float score;

        private ScoredId(@NotNull final EntityId id, final float score) {
            this.id = id;
            this.score = score;
        }
    }
}
