/*
 * Maintains a full-text index over entities of a persistent entity store, kept in its own
 * Environment, and answers text searches against it. Index and delete requests are collected in a
 * shared pending map, and a batch job on the named job-processor thread drains it in bounded
 * transactions through the abstract storage hooks. Searches turn the query string into a Lucene
 * query by preprocessing it, parsing it with `QueryParser`, and rewriting prefix and wildcard
 * parts. Parsed queries are cached, and the subclass's `getSearchResults` runs them. The
 * constructor wipes and reinitialises the Environment when the stored version labels do not match,
 * and `init()` must run before anything is processed.
 */
package jetbrains.exodus.textindex;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.dataStructures.SoftObjectCache;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashMap;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;
import jetbrains.exodus.core.execution.LatchJob;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessorPool;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.Settings;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntitiesOfTypeIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.env.ContextualEnvironment;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.EnvironmentStatistics;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;
import jetbrains.exodus.env.TransactionalComputable;
import jetbrains.exodus.textindex.analyzing.GenericAnalyzer;
import jetbrains.exodus.textindex.analyzing.StringReplaceUtil;
import jetbrains.exodus.textindex.async.ClearIndexJob;
import jetbrains.exodus.textindex.async.QueueDeletionOfObsoleteDocuments;
import jetbrains.exodus.textindex.async.QueueUnindexedDocumentsJob;
import jetbrains.exodus.textindex.async.ReindexJob;
import jetbrains.exodus.textindex.impl.HitsEntityIterableBase;
import jetbrains.exodus.util.StringHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextIndexManagerBase extends DelegatingJobProcessor<ThreadJobProcessor> implements TextIndexManager {

    public static final Log log = LogFactory.getLog(TextIndexManager.class);

    /**
     * Lucene compatibility version handed to every `QueryParser` built in `getQuery`.
     */
    public static final Version LUCENE_VERSION = Version.LUCENE_36;

    /**
     * The index is rebuilt if the stored internal version differs from this value.
     */
    private static final int INTERNAL_VERSION = 12;
    /**
     * Capacity of the soft cache of parsed queries.
     */
    private static final int QUERY_CACHE_SIZE = 1024;

    /**
     * These three tunables are read from system properties once, when the class loads; changing
     * the property later has no effect.
     */
    private static final int FILES_DELETION_DELAY = Integer.getInteger("jetbrains.dnq.textIndex.filesDeletionDelay", EnvironmentConfig.DEFAULT.getGcFilesDeletionDelay());
    /**
     * Upper bound, in milliseconds, on how long one batch-indexing run keeps adding documents to
     * its transaction before it stops and re-queues itself.
     */
    private static final int MAX_INDEXING_TRANSACTION_DURATION = Integer.getInteger("jetbrains.dnq.textIndex.maxTxnDuration", 3000);
    /**
     * Delay passed to `queueIn` when a batch run is scheduled after new work arrives or after a
     * failed run.
     */
    private static final int INITIAL_INDEXING_DELAY = Integer.getInteger("jetbrains.dnq.textIndex.initialIndexingDelay", 1000);
    /**
     * One batch transaction handles at most this many pending entries, whatever the elapsed time.
     */
    private static final int MAX_DOCUMENTS_PER_TRANSACTION = 1000;

    @NotNull
    @NonNls
    public static final String TEXT_INDEX_MANAGER_THREAD_NAME = "TextIndexManager";
    @NotNull
    @NonNls
    private static final String TEXT_INDEX_VERSION = "Text Index Version";
    @NotNull
    @NonNls
    private static final String TEXT_INDEX_VERSION_INTERNAL = "Text Index Version Internal";
    @NotNull
    @NonNls
    private static final String IGNORE_VERSION_SETTING = "jetbrains.dnq.textIndex.ignoreVersion";
    @NotNull
    @NonNls
    private static final String START_SUSPENDED_SETTING = "jetbrains.dnq.textIndex.startSuspended";
    @NotNull
    @NonNls
    private static final String IGNORE_BRACES_SETTING = "jetbrains.dnq.textIndex.ignoreBraces";
    @NotNull
    @NonNls
    public static final String MIN_PREFIX_QUERY_LENGTH_SETTING = "jetbrains.dnq.textIndex.minPrefixQueryLength";
    @NotNull
    @NonNls
    private static final String INTERNAL_SETTINGS = "----internal.settings----";
    /**
     * Default field searched by the two shorter `searchFor` overloads.
     */
    @NotNull
    @NonNls
    protected static final String ENTIRE_DOCUMENT_FIELD = "entire_doc";

    /**
     * Shared immutable result for empty input to `getOffsets`; callers cannot add to it.
     */
    private static final List<int[]> EMPTY_OFFSETS = Collections.unmodifiableList(Collections.<int[]>emptyList());

    /**
     * Maps truncations of "notification" to "notif" so that `getMinLengthPrefix` returns a fixed
     * prefix for them instead of probing the index.
     */
    private static final Map<String, String> HARD_CODED_PREFIXES;

    @NotNull
    private final TextIndexMetaData textIndexMetaData;

    @NotNull
    protected final PersistentEntityStoreImpl store;

    @NotNull
    private final TransientEntityStore transientStore;

    /**
     * The batch indexing job wrapped by the transactional decorator supplied to the constructor;
     * it is the only job queued for draining the pending map.
     */
    @NotNull
    private final DecoratorJob batchIndexingJob;

    @NotNull
    protected final ContextualEnvironment environment;

    /**
     * Settings store in the index Environment; set either from the existing store in the
     * constructor or by `initSettings`.
     */
    protected Store internalSettings;

    /**
     * Registered listeners; each access synchronises on the set itself.
     */
    @NotNull
    private final Set<TextIndexListener> listeners;

    /**
     * Pending work keyed by entity id, with true meaning delete and false meaning index; putting
     * an id again replaces its flag, so one entry per id is processed. Its monitor also guards
     * `isSuspended`.
     */
    private final LinkedHashMap<EntityId, Boolean> pendingDocuments;
    /**
     * Read and written only under the `pendingDocuments` lock; while true, `getNextDocument` hands
     * out nothing.
     */
    private boolean isSuspended;

    /**
     * Parsed queries keyed by entity type, preprocessed query string and field; accessed only
     * while holding its own monitor.
     */
    @NotNull
    protected final SoftObjectCache<QueryCacheKey, Query> queriesCache;

    /**
     * One flag per stemming language; each mirrors whether that language is currently added to
     * both analyzers, and the setters compare against it so a language is not added or removed
     * twice.
     */
    private boolean stemRussian;
    private boolean stemGerman;
    private boolean stemFrench;
    private boolean stemSpanish;
    private boolean stemPortuguese;
    private boolean stemItalian;
    private boolean stemDutch;
    private boolean stemFinnish;
    private boolean stemSwedish;
    private boolean stemNorwegian;
    private boolean stemDanish;
    private boolean stemPolish;
    private boolean stemCzech;
    private boolean stemGreek;
    private boolean stemLatvian;
    private boolean stemArabic;
    private boolean stemTurkish;
    private boolean stemChinese;
    private boolean stemJapanese;
    private boolean stemKorean;

    /**
     * Used to tokenize query strings, both by `QueryParser` and by `getOffsets`.
     */
    private final GenericAnalyzer queryAnalyzer;
    /**
     * Tokenizes document text in `getOffsets`; it is created with a constructor flag that
     * `queryAnalyzer` does not get.
     */
    private final GenericAnalyzer textAnalyzer;

    /**
     * Starts as `DocumentBooster.TRIVIAL` and may be replaced through `setDocumentBooster`.
     */
    @NotNull
    private DocumentBooster documentBooster;

    static {
        // Every key is a truncation of "notification" that is at least six characters long, and
        // every key maps to the same five-letter prefix.
        final StringHashMap<String> hardCodedPrefixes = new StringHashMap<String>();
        hardCodedPrefixes.put("notificatio", "notif");
        hardCodedPrefixes.put("notificati", "notif");
        hardCodedPrefixes.put("notificat", "notif");
        hardCodedPrefixes.put("notifica", "notif");
        hardCodedPrefixes.put("notific", "notif");
        hardCodedPrefixes.put("notifi", "notif");
        HARD_CODED_PREFIXES = Collections.unmodifiableMap(hardCodedPrefixes);
    }

    /**
     * The job-processor thread is looked up by name in a shared pool, so several managers may
     * share it. The settings store is opened without creation first: if it is absent, fresh
     * settings are written. If it is present but `shouldRebuild` reports a version mismatch, the
     * whole Environment is cleared and then reinitialised.
     */
    protected TextIndexManagerBase(@NotNull final ContextualEnvironment environment, @NotNull final TextIndexMetaData metaData, @NotNull final PersistentEntityStoreImpl store, @NotNull final TransientEntityStore transientStore, @NotNull final DecoratorJob transactionalDecoratorJob) {
        super(ThreadJobProcessorPool.getOrCreateJobProcessor(TEXT_INDEX_MANAGER_THREAD_NAME));
        this.environment = environment;
        adjustEnvironmentSettings(environment);
        textIndexMetaData = metaData;
        this.store = store;
        this.transientStore = transientStore;
        batchIndexingJob = transactionalDecoratorJob.newDecoratorJob(new BatchIndexingJob());
        listeners = new HashSet<TextIndexListener>();
        pendingDocuments = new LinkedHashMap<EntityId, Boolean>();
        isSuspended = Boolean.getBoolean(START_SUSPENDED_SETTING);
        queriesCache = new SoftObjectCache<QueryCacheKey, Query>(QUERY_CACHE_SIZE);
        queryAnalyzer = new GenericAnalyzer();
        textAnalyzer = new GenericAnalyzer(true);

        // Passing false means the store is not created, so a null result shows that the index has
        // no settings yet.
        final Store settings = environment.computeInTransaction(new TransactionalComputable<Store>() {
            @Override
            public Store compute(@NotNull Transaction txn) {
                return environment.openStore(INTERNAL_SETTINGS, StoreConfig.WITHOUT_DUPLICATES, txn, false);
            }
        });

        documentBooster = DocumentBooster.TRIVIAL;

        if (settings == null) {
            initSettings();
        } else {
            internalSettings = settings;
            if (shouldRebuild()) {
                // Clearing the Environment also removes the old settings store, which is why
                // `initSettings` must reopen it with creation afterwards.
                environment.clear();
                initSettings();
            }
        }
    }

    /**
     * Opens the settings store, creating it if needed, and records the metadata version label and
     * `INTERNAL_VERSION`, so that a later `shouldRebuild` returns false until either value
     * changes.
     */
    protected void initSettings() {
        internalSettings = environment.computeInTransaction(new TransactionalComputable<Store>() {
            @Override
            public Store compute(@NotNull Transaction txn) {
                return environment.openStore(INTERNAL_SETTINGS, StoreConfig.WITHOUT_DUPLICATES, txn, true);
            }
        });
        Settings.set(internalSettings, TEXT_INDEX_VERSION, textIndexMetaData.getVersionLabel());
        Settings.set(internalSettings, TEXT_INDEX_VERSION_INTERNAL, Integer.toString(INTERNAL_VERSION));
    }

    /**
     * Returns true if the stored label is missing or differs from the metadata label, ignoring
     * case. It also returns true if the stored internal version is missing, unparsable or not
     * equal to `INTERNAL_VERSION`. For example, a stored internal value of "11" gives a rebuild,
     * and "abc" leaves -1, which also gives a rebuild.
     */
    protected boolean shouldRebuild() {
        if (!Boolean.getBoolean(IGNORE_VERSION_SETTING)) {
            final String version = Settings.get(internalSettings, TEXT_INDEX_VERSION);
            // return true, i.e. rebuild, if either version is not set or it's not equal to the actual version
            if (version == null || !version.equalsIgnoreCase(textIndexMetaData.getVersionLabel())) {
                return true;
            }
            // -1 stands for "no usable stored value"; it differs from `INTERNAL_VERSION`, so it
            // forces a rebuild.
            int currentInternalVersion = -1;
            try {
                final String internalVersion = Settings.get(internalSettings, TEXT_INDEX_VERSION_INTERNAL);
                if (internalVersion != null) {
                    currentInternalVersion = Integer.parseInt(internalVersion);
                }
            } catch (NumberFormatException ex) {
                // just skip it
            }
            if (currentInternalVersion != INTERNAL_VERSION) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must be called after construction. It installs a handler that only logs job failures, starts
     * the processor, and then creates the jobs that queue unindexed documents and delete obsolete
     * ones. Each job is only constructed with this manager; nothing else is done with it here.
     */
    public void init() {
        this.setExceptionHandler(new JobProcessorExceptionHandler() {
            public void handle(JobProcessor processor, Job job, Throwable t) {
                log.error(t.getLocalizedMessage(), t);
            }
        });

        start();

        // queue indexing of all un-indexed documents
        queueUnindexedDocuments();

        // queue deletion of obsolete documents
        new QueueDeletionOfObsoleteDocuments(this);

        log.debug("Inited successfully.");
    }

    public void close() {
        environment.close();
    }

    /**
     * Reports the total from the Environment's disk-usage statistic.
     */
    public long getStoreSize() {
        final EnvironmentStatistics statistics = environment.getStatistics();
        return statistics.getStatisticsItem(EnvironmentStatistics.Type.DISK_USAGE).getTotal();
    }

    /**
     * Like `reindex` and `queueUnindexedDocuments`, this only constructs the corresponding job
     * with this manager and returns at once.
     */
    public void clearIndex() {
        new ClearIndexJob(this);
    }

    public void reindex() {
        new ReindexJob(this);
    }

    public void queueUnindexedDocuments() {
        new QueueUnindexedDocumentsJob(this);
    }

    /**
     * Without `forceReindexing`, ids for which `isIndexed` is true are skipped, so an already
     * indexed entity is not queued again.
     */
    @Override
    public void indexDocument(@NotNull final EntityId id, final boolean forceReindexing) {
        if (forceReindexing || !isIndexed(id)) {
            updatePendingDocumentsQueue(id, false);
        }
    }

    /**
     * Deletions go through the same pending map as index requests; a later index request for the
     * same id replaces the delete flag before the batch job sees it.
     */
    @Override
    public void deleteDocument(@NotNull final EntityId id) {
        updatePendingDocumentsQueue(id, true);
    }

    @NotNull
    public EntityIterable searchFor(@Nullable final String queryString) {
        return searchFor(queryString, null);
    }

    @Override
    @NotNull
    public EntityIterable searchFor(@Nullable final String queryString, @Nullable final String entityType) {
        return searchFor(queryString, entityType, ENTIRE_DOCUMENT_FIELD);
    }

    /**
     * Requires a current store transaction, because the type lookup and the type-only result both
     * use it.
     */
    @Override
    @NotNull
    public EntityIterable searchFor(@Nullable final String queryString, @Nullable final String entityType, @NotNull final String field) {
        // A null or empty query gives an empty result without touching the index or the cache.
        if (queryString == null || queryString.length() <= 0) {
            return EntityIterableBase.EMPTY;
        }

        final PersistentStoreTransaction txn = store.getAndCheckCurrentTransaction();
        // A null type is encoded as -1, which is also part of the query cache key.
        final int entityTypeId = entityType == null ? -1 : store.getEntityTypeId(txn, entityType, false);

        final Query query = getQuery(queryString, field, entityTypeId);
        // When the built query renders as empty text but a type is known, the search degenerates
        // to "all entities of that type" instead of a search with no terms.
        if (StringUtils.isEmpty(query.toString()) && entityTypeId >= 0) {
            return new EntitiesOfTypeIterable(txn, entityTypeId);
        }
        return getSearchResults(query, entityTypeId);
    }

    /**
     * Sums the processor's queued jobs, read outside the lock, and the pending map size, so it
     * counts both document entries and jobs.
     */
    public int pendingDocs() {
        final int pendingJobs = pendingJobs();
        synchronized (pendingDocuments) {
            return pendingDocuments.size() + pendingJobs;
        }
    }

    /**
     * Blocks through a lowest-priority latch job that checks the pending map on the processor
     * thread. While entries remain, the job re-queues itself at lowest priority, so other queued
     * work, including batch runs, goes ahead before the next check.
     */
    public void waitForPendingDocs() {
        waitForLatchJob(new LatchJob() {
            protected void execute() throws Throwable {
                final int pendingDocs;
                synchronized (pendingDocuments) {
                    pendingDocs = pendingDocuments.size();
                }
                if (pendingDocs == 0) {
                    release();
                } else {
                    // re-queue this job into the currently processed queue
                    final JobProcessor processor = getProcessor();
                    processor.queue(processor.getCurrentJob(), Priority.lowest);
                }
            }
        }, 100, Priority.lowest);
    }

    /**
     * Takes effect at the batch job's next `getNextDocument` call; a running batch finishes the
     * document it is on and then stops taking more.
     */
    public void suspendIndexing() {
        synchronized (pendingDocuments) {
            isSuspended = true;
        }
    }

    /**
     * A suspended batch run ends without re-queuing itself, so resuming has to queue a run when
     * entries are waiting; it queues immediately rather than after the initial delay.
     */
    public void resumeIndexing() {
        final boolean queueTheJob;
        synchronized (pendingDocuments) {
            queueTheJob = !pendingDocuments.isEmpty();
            isSuspended = false;
        }
        if (queueTheJob) {
            queueBatchIndexingJobImmediate();
        }
    }

    public boolean isSuspended() {
        synchronized (pendingDocuments) {
            return isSuspended;
        }
    }

    public void addListener(TextIndexListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(TextIndexListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Copies the set under its lock so callers can notify listeners without holding the lock while
     * listener code runs.
     */
    protected TextIndexListener[] getListeners() {
        final TextIndexListener[] listeners;
        synchronized (this.listeners) {
            listeners = this.listeners.toArray(new TextIndexListener[this.listeners.size()]);
        }
        return listeners;
    }

    /**
     * Returns [start, end) character ranges in `text` to highlight for `query`, ordered by start.
     * Whole occurrences of the query phrase are found first, then individual analyzed query terms;
     * a range is dropped if any of its characters is already covered.
     */
    @NotNull
    public List<int[]> getOffsets(@NotNull String text, @NotNull String query) {
        final int queryLen = query.length();
        // An empty text or query returns the shared immutable list; any other input returns a new
        // mutable list.
        if (queryLen == 0 || text.length() == 0) {
            return EMPTY_OFFSETS;
        }
        // Both strings are lowercased so the phrase search is case-insensitive; the token offsets
        // then refer to the lowercased text.
        text = text.toLowerCase();
        query = query.toLowerCase();
        final List<int[]> result = new ArrayList<int[]>();
        // Marks characters already covered by a reported range; `updateOffsets` uses it to drop
        // overlapping ranges.
        final BitSet filter = new BitSet(text.length());

        // try to find continuous substrings
        final String phrase =
                queryLen > 2 && query.charAt(0) == '"' && query.charAt(queryLen - 1) == '"' ? query.substring(1, queryLen - 1) : query;
        // Each search resumes at the end of the previous match, so matches of the phrase do not
        // overlap. For "foo bar foo" and the query "foo", this yields [0,3] and then [8,11].
        for (int fromOffset = 0; ; ) {
            final int startOffset = text.indexOf(phrase, fromOffset);
            if (startOffset < 0) {
                break;
            }
            fromOffset = startOffset + phrase.length();
            updateOffsets(result, filter, startOffset, fromOffset);
        }

        // search offsets of each term from query separately
        final Set<String> words = new HashSet<String>();
        try {
            // The set of distinct terms the query analyzer produces for the query; a text token is
            // highlighted only if its analyzed form is in this set.
            final TokenStream queryStream = queryAnalyzer.tokenStream("", new StringReader(query));
            try {
                while (queryStream.incrementToken()) {
                    words.add(queryStream.getAttribute(CharTermAttribute.class).toString());
                }
            } finally {
                queryStream.close();
            }

            // Continuing the example, a token at [0,3] is skipped by `updateOffsets` because those
            // characters were already marked by the phrase pass.
            final TokenStream textStream = textAnalyzer.reusableTokenStream("", new StringReader(text));
            try {
                while (textStream.incrementToken()) {
                    final String term = textStream.getAttribute(CharTermAttribute.class).toString();
                    // The token's offsets come from the analyzer and index into the lowercased
                    // text.
                    if (words.contains(term)) {
                        final OffsetAttribute offset = textStream.getAttribute(OffsetAttribute.class);
                        updateOffsets(result, filter, offset.startOffset(), offset.endOffset());
                    }
                }
            } finally {
                textStream.close();
            }

            // bubble sort by start offset
            boolean swapped = true;
            // The phrase pass and the term pass each produce ranges in text order, but combining
            // them can leave the list unordered. Each pass shrinks the scanned range by one, and
            // sorting stops after the first pass with no swap; an empty or single-element list
            // needs just one pass.
            for (int i = result.size(); swapped; i--) {
                swapped = false;
                for (int j = 1; j < i; ++j) {
                    final int[] first = result.get(j - 1);
                    final int[] second = result.get(j);
                    if (first[0] > second[0]) {
                        swapped = true;
                        result.set(j - 1, second);
                        result.set(j, first);
                    }
                }
            }

        } catch (Exception e) {
            // Checked exceptions from the token streams are rethrown wrapped in a
            // `RuntimeException`; runtime exceptions pass through unchanged.
            log.error(e.getLocalizedMessage(), null);
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        return result;
    }

    /**
     * Adds [startOffset, endOffset) only if no character in it is already marked. `nextSetBit`
     * returns -1 when nothing is set at or after `startOffset`, which counts as free. For example,
     * with [0,3) marked, [2,5) is rejected because bit 2 is set, while [3,6) is accepted and marks
     * 3 to 5.
     */
    private static void updateOffsets(List<int[]> result, BitSet filter, int startOffset, int endOffset) {
        final int i = filter.nextSetBit(startOffset);
        if (i < startOffset || i >= endOffset) {
            result.add(new int[]{startOffset, endOffset});
            filter.set(startOffset, endOffset);
        }
    }

    public boolean getUseRussianStemmer() {
        return stemRussian;
    }

    /**
     * Like every stemmer setter below, this adds or removes the language on both the query and the
     * text analyzer only when the flag actually changes. Nothing here reindexes existing
     * documents.
     */
    public void setUseRussianStemmer(boolean stemming) {
        if (stemRussian != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.RUSSIAN);
            stemRussian = stemming;
        }
    }

    public boolean getUseGermanStemmer() {
        return stemGerman;
    }

    public void setUseGermanStemmer(boolean stemming) {
        if (stemGerman != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.GERMAN);
            stemGerman = stemming;
        }
    }

    public boolean getUseFrenchStemmer() {
        return stemFrench;
    }

    public void setUseFrenchStemmer(boolean stemming) {
        if (stemFrench != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.FRENCH);
            stemFrench = stemming;
        }
    }

    public boolean getUseSpanishStemmer() {
        return stemSpanish;
    }

    public void setUseSpanishStemmer(boolean stemming) {
        if (stemSpanish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.SPANISH);
            stemSpanish = stemming;
        }
    }

    public boolean getUsePortugueseStemmer() {
        return stemPortuguese;
    }

    public void setUsePortugueseStemmer(boolean stemming) {
        if (stemPortuguese != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.PORTUGUESE);
            stemPortuguese = stemming;
        }
    }

    public boolean getUseItalianStemmer() {
        return stemItalian;
    }

    public void setUseItalianStemmer(boolean stemming) {
        if (stemItalian != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.ITALIAN);
            stemItalian = stemming;
        }
    }

    public boolean getUseDutchStemmer() {
        return stemDutch;
    }

    public void setUseDutchStemmer(boolean stemming) {
        if (stemDutch != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.DUTCH);
            stemDutch = stemming;
        }
    }

    public boolean getUseFinnishStemmer() {
        return stemFinnish;
    }

    /**
     * Toggles Finnish stemming; it pairs with `getUseFinnishStemmer` despite the different
     * spelling.
     */
    public void setUseFinishStemmer(boolean stemming) {
        if (stemFinnish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.FINNISH);
            stemFinnish = stemming;
        }
    }

    public boolean getUseSwedishStemmer() {
        return stemSwedish;
    }

    public void setUseSwedishStemmer(boolean stemming) {
        if (stemSwedish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.SWEDISH);
            stemSwedish = stemming;
        }
    }

    public boolean getUseNorwegianStemmer() {
        return stemNorwegian;
    }

    public void setUseNorwegianStemmer(boolean stemming) {
        if (stemNorwegian != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.NORWEGIAN);
            stemNorwegian = stemming;
        }
    }

    public boolean getUseDanishStemmer() {
        return stemDanish;
    }

    public void setUseDanishStemmer(boolean stemming) {
        if (stemDanish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.DANISH);
            stemDanish = stemming;
        }
    }

    public boolean getUsePolishStemmer() {
        return stemPolish;
    }

    public void setUsePolishStemmer(boolean stemming) {
        if (stemPolish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.POLISH);
            stemPolish = stemming;
        }
    }

    public boolean getUseCzechStemmer() {
        return stemCzech;
    }

    public void setUseCzechStemmer(boolean stemming) {
        if (stemCzech != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.CZECH);
            stemCzech = stemming;
        }
    }

    public boolean getUseGreekStemmer() {
        return stemGreek;
    }

    public void setUseGreekStemmer(boolean stemming) {
        if (stemGreek != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.GREEK);
            stemGreek = stemming;
        }
    }

    public boolean getUseLatvianStemmer() {
        return stemLatvian;
    }

    public void setUseLatvianStemmer(boolean stemming) {
        if (stemLatvian != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.LATVIAN);
            stemLatvian = stemming;
        }
    }

    public boolean getUseArabicStemmer() {
        return stemArabic;
    }

    public void setUseArabicStemmer(boolean stemming) {
        if (stemArabic != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.ARABIC);
            stemArabic = stemming;
        }
    }

    public boolean getUseTurkishStemmer() {
        return stemTurkish;
    }

    public void setUseTurkishStemmer(boolean stemming) {
        if (stemTurkish != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.TURKISH);
            stemTurkish = stemming;
        }
    }

    public boolean getUseChineseStemmer() {
        return stemChinese;
    }

    public void setUseChineseStemmer(boolean stemming) {
        if (stemChinese != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.CHINESE);
            stemChinese = stemming;
        }
    }

    public boolean getUseJapaneseStemmer() {
        return stemJapanese;
    }

    public void setUseJapaneseStemmer(boolean stemming) {
        if (stemJapanese != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.JAPANESE);
            stemJapanese = stemming;
        }
    }

    public boolean getUseKoreanStemmer() {
        return stemKorean;
    }

    public void setUseKoreanStemmer(boolean stemming) {
        if (stemKorean != stemming) {
            addRemoveAnalyzerLanguage(stemming, GenericAnalyzer.KOREAN);
            stemKorean = stemming;
        }
    }

    @NotNull
    public TextIndexMetaData getMetaData() {
        return textIndexMetaData;
    }

    /**
     * Throws rather than returning null when the metadata does not describe the entity's type; the
     * batch job calls this for every entity it indexes.
     */
    public TextIndexEntityMetaData getEntityMetaData(@NotNull final Entity entity) {
        final TextIndexMetaData metaData = getMetaData();
        final String entityType = entity.getType();
        final TextIndexEntityMetaData entityMetaData = metaData.getEntityMetaData(entityType);
        if (entityMetaData == null) {
            throw new RuntimeException("No text index metadata for entity type " + entityType);
        }
        return entityMetaData;
    }

    public PersistentEntityStoreImpl getPersistentStore() {
        return store;
    }

    @NotNull
    public TransientEntityStore getTransientStore() {
        return transientStore;
    }

    public GenericAnalyzer getQueryAnalyzer() {
        return queryAnalyzer;
    }

    public GenericAnalyzer getTextAnalyzer() {
        return textAnalyzer;
    }

    /**
     * The next two methods expose read-only access to the index Environment for callers outside
     * this class.
     */
    public Transaction beginReadonlyTransaction() {
        return environment.beginReadonlyTransaction();
    }

    public <T> T computeInReadonlyTransaction(@NotNull TransactionalComputable<T> computable) {
        return environment.computeInReadonlyTransaction(computable);
    }

    public String getLocation() {
        return environment.getLocation();
    }

    @NotNull
    public DocumentBooster getDocumentBooster() {
        return documentBooster;
    }

    /**
     * Replaces the booster returned by `getDocumentBooster`; the value must not be null.
     */
    public void setDocumentBooster(@NotNull DocumentBooster documentBooster) {
        this.documentBooster = documentBooster;
    }

    /**
     * The abstract methods below are the storage hooks. The batch job calls the context, index and
     * delete hooks on the processor thread inside one Environment transaction.
     */
    public abstract long totalDocs();

    /**
     * Invoked through the clear-index job rather than directly from this class.
     */
    public abstract void clearIndexImpl() throws Exception;

    /**
     * Called once per pending non-delete entry whose entity can still be loaded, together with its
     * type's metadata.
     */
    public abstract void indexDocumentImpl(@NotNull final IndexingContext indexingContext, @NotNull final Entity entity, @NotNull final TextIndexEntityMetaData entityMetaData) throws Exception;

    /**
     * Called for each pending delete entry; listeners are notified after it returns.
     */
    public abstract void deleteDocumentImpl(@NotNull final IndexingContext indexingContext, @NotNull EntityId id) throws Exception;

    /**
     * Receives a store transaction, unlike the other hooks, which work inside the index
     * Environment.
     */
    public abstract void queueDeletionOfObsoleteDocuments(@NotNull final StoreTransaction txn) throws Exception;

    /**
     * Called once at the start of each batch; a `CorruptIndexException` thrown here ends the batch
     * and is passed to `fixIndex`.
     */
    protected abstract IndexingContext createIndexingContext() throws IOException;

    /**
     * Consulted by `indexDocument` to skip ids that need no reindexing.
     */
    protected abstract boolean isIndexed(@NotNull final EntityId id);

    /**
     * Runs a query already built by `getQuery`; `entityTypeId` is -1 when no type was given.
     */
    protected abstract HitsEntityIterableBase getSearchResults(@NotNull final Query query, final int entityTypeId);

    /**
     * Probed repeatedly by `getMinLengthPrefix` while shortening a prefix, once per removed
     * character.
     */
    protected abstract boolean hasTermsStartingWith(@NotNull final String prefix);

    /**
     * Handles a corrupt index so that it can be rebuilt.
     *
     * @param e CorruptIndexException that imposes rebuilding of index
     */
    protected abstract boolean fixIndex(@NotNull final CorruptIndexException e);

    /**
     * Builds or fetches from the cache the query for one field and type. A parse failure caused by
     * parentheses, colons or brackets retries with those characters turned into spaces, and a
     * failure involving '~' retries with it removed. Each retry runs the whole method again,
     * including preprocessing, under the new key. Any other failure falls back to a single term
     * containing the raw preprocessed string.
     */
    protected Query getQuery(@NotNull String queryString, @NotNull final String field, final int entityTypeId) {
        queryString = preProcessQueryString(queryString);
        Query query;
        // The key uses the preprocessed string, so inputs that differ only in case, or that become
        // the same after preprocessing, share one cached query.
        final QueryCacheKey cacheKey = new QueryCacheKey(entityTypeId, queryString, field);
        //noinspection SynchronizeOnNonFinalField
        synchronized (queriesCache) {
            query = queriesCache.tryKey(cacheKey);
        }
        // Parsing happens outside the lock, so two threads may build the same query at the same
        // time; only the first result is stored, and the second is still returned to its caller.
        if (query == null) {
            // A new parser is created for each cache miss; with AND as the default operator, "foo
            // bar" requires both terms.
            final QueryParser queryParser = new QueryParser(LUCENE_VERSION, field, queryAnalyzer);
            queryParser.setAllowLeadingWildcard(true);
            queryParser.setDefaultOperator(QueryParser.Operator.AND);
            try {
                // Runs of asterisks and standalone asterisks are removed before parsing; see
                // `modifyAloneAsterisks`.
                query = modifyAloneAsterisks(queryParser, queryString);
                // Only a top-level prefix or wildcard query takes this branch; prefix or wildcard
                // parts inside a boolean query are handled by `adjustBooleanQuery`.
                if (query instanceof PrefixQuery || query instanceof WildcardQuery) {
                    if (queryString.indexOf('.') >= 0) {
                        // replace '.' with spaces: search for "module.Class.method" shall be done as "module Class method"
                        query = modifyPrefixOrWildcardQuery(queryParser, queryString, '.');
                    } else if (queryString.indexOf('_') >= 0) {
                        // same for '_'
                        query = modifyPrefixOrWildcardQuery(queryParser, queryString, '_');
                    } else {
                        // A query such as "notifi*" with no '.' or '_' is widened by
                        // `adjustPrefixQuery`.
                        query = adjustPrefixQuery(query, entityTypeId);
                    }
                } else {
                    // Non-boolean queries, for example a single term, pass through
                    // `adjustBooleanQuery` unchanged.
                    query = adjustBooleanQuery(query, entityTypeId);
                }
            } catch (ParseException e) {
                // instead of parens, use spaces and search again
                if (queryString.indexOf('(') >= 0 || queryString.indexOf(')') >= 0
                        || queryString.indexOf(':') >= 0
                        || queryString.indexOf('[') >= 0 || queryString.indexOf(']') >= 0) {
                    queryString = queryString.replace('(', ' ').replace(')', ' ')
                        .replace(':', ' ')
                        .replace('[', ' ').replace(']', ' ');
                    return getQuery(queryString, field, entityTypeId);
                }
                // The fallback term contains the whole string unanalyzed; it matches only if the
                // index stores that exact text as a term.
                query = new TermQuery(new Term(field, queryString));
            } catch (IllegalArgumentException e) {
                if (queryString.indexOf('~') >= 0) {
                    queryString = queryString.replace('~', ' ');
                    return getQuery(queryString, field, entityTypeId);
                } else {
                    log.info("Failed to parse: " + queryString, e);
                }
                // Same fallback as for a parse failure with no recoverable characters.
                query = new TermQuery(new Term(field, queryString));
            }
            //noinspection SynchronizeOnNonFinalField
            synchronized (queriesCache) {
                // The cache is checked again under the lock so that a query stored by another
                // thread in the meantime is not replaced.
                if (queriesCache.getObject(cacheKey) == null) {
                    queriesCache.cacheObject(cacheKey, query);
                }
            }
        }
        return query;
    }

    /**
     * Configures the Environment's GC to delete files only after the configured delay; it runs
     * before any other use of the environment in the constructor.
     */
    private static void adjustEnvironmentSettings(@NotNull final Environment environment) {
        environment.getEnvironmentConfig().setGcFilesDeletionDelay(FILES_DELETION_DELAY);
    }

    /**
     * Keeps the two analyzers in step, so queries and text are stemmed by the same set of
     * languages.
     */
    private void addRemoveAnalyzerLanguage(boolean stemming, @NotNull final String language) {
        if (stemming) {
            queryAnalyzer.addLanguage(language);
            textAnalyzer.addLanguage(language);
        } else {
            queryAnalyzer.removeLanguage(language);
            textAnalyzer.removeLanguage(language);
        }
    }

    /**
     * For a prefix query "abc*", returns "(prefix shortened by `getMinLengthPrefix`)* OR (query
     * for abc)", so both the shorter prefix and the exact term can match. For "*abc*", it returns
     * "(query for abc) OR *abc*", with the middle part shortened the same way. Other wildcard
     * patterns are rebuilt with accents removed, and any other query is returned unchanged.
     */
    private Query adjustPrefixQuery(@NotNull final Query query, final int entityTypeId) {
        if (query instanceof PrefixQuery) {
            final Term term = ((PrefixQuery) query).getPrefix();
            // Removing accents makes the prefix match terms regardless of accents in the user's
            // input.
            final String prefix = GenericAnalyzer.removeAccents(term.text());
            final String field = term.field();
            final BooleanQuery result = new BooleanQuery();
            // German stemming applies only when the German flag is on; then every prefix starting
            // with "alt" is widened to exactly "alt".
            if (getUseGermanStemmer() && prefix.startsWith("alt")) {
                // with German stemming, prefixes starting with "alt" are searched as "alt"
                result.add(new PrefixQuery(new Term(field, "alt")), BooleanClause.Occur.SHOULD);
            } else {
                // shorten the prefix until some terms start with it or it reaches the minimum prefix length
                result.add(new PrefixQuery(new Term(field, getMinLengthPrefix(prefix))), BooleanClause.Occur.SHOULD);
            }
            // The prefix text without its trailing '*' is parsed again through `getQuery`, which
            // uses the cache, so the full word is also searched as an ordinary query.
            final Query prefixes = getQuery(prefix, field, entityTypeId);
            result.add(prefixes, BooleanClause.Occur.SHOULD);
            return result;
        }

        if (query instanceof WildcardQuery) {
            final WildcardQuery wq = (WildcardQuery) query;
            final Term term = wq.getTerm();
            final String field = term.field();
            final String text = GenericAnalyzer.removeAccents(term.text());
            final int length = text.length();
            // Requires at least one character between the two asterisks; "**" and "*" fall through
            // to the plain rebuild below.
            if (length > 2 && text.charAt(0) == '*' && text.charAt(length - 1) == '*') {
                final BooleanQuery result = new BooleanQuery();
                final String wildcard = text.substring(1, length - 1);
                final Query tq = getQuery(wildcard, field, entityTypeId);
                result.add(tq, BooleanClause.Occur.SHOULD);
                // Builds a contains-pattern around the possibly shortened middle part. For "*abc*"
                // the middle "abc" has length 3, so with the default minimum it stays "abc" and
                // the clause is "*abc*".
                result.add(new WildcardQuery(new Term(field, '*' + getMinLengthPrefix(wildcard) + '*')), BooleanClause.Occur.SHOULD);
                return result;
            }
            // Other wildcard forms, such as "ab*c" or "*abc", are kept as patterns with accents
            // removed and are not widened.
            return new WildcardQuery(new Term(field, text));
        }
        return query;
    }

    /**
     * Drops trailing characters one at a time until the index has terms starting with the
     * remainder or its length reaches the minimum. With minimum 3 and index terms starting with
     * "abcd" but not "abcde", "abcdef" becomes "abcde" and then "abcd". A prefix of length 3 or
     * less is returned as is.
     */
    @NotNull
    private String getMinLengthPrefix(@NotNull String prefix) {
        // Only the original prefix is looked up here; truncations produced by the loop below are
        // not.
        final String hardcoded = HARD_CODED_PREFIXES.get(prefix);
        if (hardcoded != null) {
            return hardcoded;
        }
        // The system property is read on every call, so changing it takes effect for the next
        // query.
        final int minPrefixQueryLength = Math.max(1, Integer.getInteger(MIN_PREFIX_QUERY_LENGTH_SETTING, 3));
        do {
            final int length = prefix.length();
            if (length <= minPrefixQueryLength || hasTermsStartingWith(prefix)) {
                break;
            }
            prefix = prefix.substring(0, length - 1);
        } while (true);
        return prefix;
    }

    /**
     * Replaces every delimiter with a space and parses again, so "module.Class.meth*" is searched
     * as separate words; the result is not passed through `adjustPrefixQuery`.
     */
    private static Query modifyPrefixOrWildcardQuery(@NotNull final QueryParser queryParser, @NotNull final String queryString, final char delimiter) throws ParseException {
        return modifyAloneAsterisks(queryParser, queryString.replace(delimiter, ' '));
    }

    /**
     * Rewrites asterisks before parsing. Each asterisk that directly follows another asterisk
     * becomes a space, so "a**b" becomes "a* b". An asterisk with no letter or digit on either
     * side also becomes a space, so in "foo * bar" it disappears, while asterisks in "*foo" and
     * "foo*" are kept.
     */
    private static Query modifyAloneAsterisks(@NotNull final QueryParser queryParser, @NotNull final String queryString) throws ParseException {
        final int queryLen = queryString.length();
        final char[] chars = new char[queryLen];
        queryString.getChars(0, queryLen, chars, 0);

        // multiple asterisks are equivalent to single asterisk
        boolean prevIsAsterisk = false;
        // The original character decides `prevIsAsterisk`, so in "***" both later asterisks are
        // blanked, giving "*  ".
        for (int i = 0; i < chars.length; ++i) {
            final char c = chars[i];
            if (prevIsAsterisk && c == '*') {
                chars[i] = ' ';
            }
            prevIsAsterisk = c == '*';
        }

        // find "alone" asterisks
        boolean prevIsDelimiter = true;
        // The start of the string counts as a delimiter, so a leading asterisk is removed when no
        // letter or digit follows it.
        for (int i = 0; i < chars.length; ++i) {
            final char c = chars[i];
            if (c == '*') {
                // at least delimiter before
                if (prevIsDelimiter) {
                    if (i == chars.length - 1 || !Character.isLetterOrDigit(chars[i + 1])) {
                        chars[i] = ' ';
                    }
                }
            }
            // The flag reads the possibly rewritten character, so an asterisk blanked in the first
            // pass counts as a delimiter here.
            prevIsDelimiter = !Character.isLetterOrDigit(chars[i]);
        }
        return queryParser.parse(new String(chars));
    }

    /**
     * Normalises raw input before it is parsed and used as a cache key. It replaces '!' with a
     * space, replaces the three listed words with their stems, optionally blanks curly braces, and
     * turns backslashes into forward slashes. It also handles ':' and '?' differently depending on
     * whether the input contains a double quote.
     */
    private static String preProcessQueryString(@NotNull final String queryString) {
        String result = queryString.replace('!', ' ');

        // replace some words with their stems
        result = StringReplaceUtil.replaceAll(result, "debugger", "debug");
        result = StringReplaceUtil.replaceAll(result, "aliases", "alias");
        result = StringReplaceUtil.replaceAll(result, "focused", "focus");
        if (Boolean.getBoolean(IGNORE_BRACES_SETTING)) {
            result = result.replace('{', ' ');
            result = result.replace('}', ' ');
        }
        // replace back slashes with slashes
        result = result.replace('\\', '/');
        // Without quotes, a trailing ':' is removed first, so "foo:" becomes "foo".
        if (result.indexOf('"') < 0) {
            final int length = result.length();
            if (length > 0 && result.charAt(length - 1) == ':') {
                result = result.substring(0, length - 1);
            }
            // '?' is used by Lucene to denote any character and ':' is used to specify field
            if (result.indexOf('?') >= 0 || result.indexOf(':') >= 0) {
                final String withoutColon = result.replace(':', ' ');
                // Combines three alternatives so the query still matches when ':' or '?' were
                // meant literally. For "a:b" the result is (a:b) || "a b" || (a b), and for "fo?"
                // it is (fo?) || "fo?" || (fo ).
                result = '(' + result + ") || \"" + withoutColon + "\" || (" + withoutColon.replace('?', ' ') + ')';
            }
        } else {
            // colon shall not be used as field separator when some phrase is quoted
            result = result.replace(':', ' ');
        }


        return result;
    }

    /**
     * Only the direct clauses of a top-level boolean query are adjusted, each replaced in place by
     * the result of `adjustPrefixQuery`; clauses of nested boolean queries are not visited.
     */
    private Query adjustBooleanQuery(@NotNull Query query, final int entityTypeId) {
        if (query instanceof BooleanQuery) {
            for (BooleanClause clause : (BooleanQuery) query) {
                clause.setQuery(adjustPrefixQuery(clause.getQuery(), entityTypeId));
            }
        }
        return query;
    }

    /**
     * A scheduled run exists only while the map is non-empty, because the batch job stops
     * re-queuing itself once the map is drained. For that reason, only the put that finds the map
     * empty schedules a delayed run.
     */
    private void updatePendingDocumentsQueue(@NotNull final EntityId id, final boolean deleteDoc) {
        final boolean queueTheJob;
        synchronized (pendingDocuments) {
            // if the queue is empty, the job is in "rest" state
            queueTheJob = pendingDocuments.isEmpty();
            // Putting an existing id overwrites its flag, so queuing a delete and then an index
            // for the same id leaves a single index entry.
            pendingDocuments.put(id, deleteDoc);
        }
        if (queueTheJob) {
            queueBatchIndexingJobDeferred();
        }

    }

    /**
     * Used when work is known to be waiting: after a full batch run and on resume.
     */
    private void queueBatchIndexingJobImmediate() {
        queue(batchIndexingJob);
    }

    /**
     * Used for newly arriving work and after a failed run, so that documents collect for a while
     * before the next batch.
     */
    private void queueBatchIndexingJobDeferred() {
        queueIn(batchIndexingJob, INITIAL_INDEXING_DELAY);
    }

    /**
     * Compares query string and field without regard to case. The hash is computed once from the
     * lowercased strings plus the type id, so keys equal under `equals` produce the same hash.
     */
    private static final class QueryCacheKey {
        private final int entityType;
        @NotNull
        private final String queryString;
        @NotNull
        private final String field;
        private final int hc;

        private QueryCacheKey(int entityType, @NotNull String queryString, @NotNull String field) {
            this.entityType = entityType;
            this.queryString = queryString;
            this.field = field;
            hc = queryString.toLowerCase().hashCode() + field.toLowerCase().hashCode() + this.entityType;
        }

        @Override
        public boolean equals(Object o) {
            // The cast assumes the argument is another key; the cache only compares keys with
            // keys.
            final QueryCacheKey that = (QueryCacheKey) o;
            return entityType == that.entityType && queryString.equalsIgnoreCase(that.queryString) && field.equalsIgnoreCase(that.field);
        }

        @Override
        public int hashCode() {
            return hc;
        }
    }

    /**
     * Per-batch handle created by `createIndexingContext`. The batch job closes it in a finally
     * block and passes a callback that flushes the Environment transaction and throws if the flush
     * fails.
     */
    protected interface IndexingContext {
        void close(@Nullable final Runnable onClose) throws Exception;
    }

    /**
     * One run takes pending entries one at a time and applies them inside a single Environment
     * transaction. It stops when the map is empty, indexing is suspended, 1000 entries have been
     * handled or the time limit has passed, and then re-queues itself while entries remain. On
     * failure, the entries it took are returned to the map and a delayed run is scheduled.
     */
    private final class BatchIndexingJob extends Job {
        protected void execute() throws Throwable {
            // The first entry is taken before a transaction is opened, so a run with nothing to do
            // opens no transaction.
            Map.Entry<EntityId, Boolean> doc = getNextDocument();
            if (doc != null) {
                final List<Map.Entry<EntityId, Boolean>> txnDocuments = new ArrayList<Map.Entry<EntityId, Boolean>>();
                // The transaction is aborted in the outer finally on every path; on success,
                // changes have already been flushed by the close callback.
                final Transaction txn = environment.beginTransaction();
                try {
                    // If the Environment hands out a read-only transaction, the taken entry goes
                    // back into the map and no new run is scheduled here.
                    if (!txn.isReadonly()) {
                        // The time limit is measured from here, so creating the indexing context
                        // counts toward it.
                        final long jobStarted = System.currentTimeMillis();
                        final IndexingContext indexingContext;
                        try {
                            indexingContext = createIndexingContext();
                        } catch (CorruptIndexException e) {
                            // The run ends after the corruption handler is called; the processed
                            // list is still empty, so nothing is returned to the map here.
                            fixIndex(e);
                            return;
                        }
                        try {
                            final TransientStoreSession session = getTransientStore().getThreadSession();
                            do {
                                // Discards state the thread's store session may hold from the
                                // previous entry before the next entity is read.
                                session.revert();
                                // The entry is recorded before it is processed, so if processing
                                // throws, the catch block returns it to the map.
                                txnDocuments.add(doc);
                                final EntityId entityId = doc.getKey();
                                if (doc.getValue()) { // delete document
                                    deleteDocumentImpl(indexingContext, entityId);
                                    // Listeners are told only about deletions, and only after
                                    // `deleteDocumentImpl` has returned without throwing.
                                    for (final TextIndexListener listener : getListeners()) {
                                        listener.documentDeleted(entityId);
                                    }
                                } else { // add document to index
                                    // An entity deleted from the database in the meantime is
                                    // skipped silently; its entry counts toward the batch limit
                                    // but produces no index change.
                                    Entity entity = null;
                                    try {
                                        entity = session.getEntity(entityId);
                                    } catch (EntityRemovedInDatabaseException ignored) {
                                    }
                                    if (entity != null) {
                                        indexDocumentImpl(indexingContext, entity, getEntityMetaData(entity));
                                    }
                                }
                                final long currentRunDuration = System.currentTimeMillis() - jobStarted;
                                // The check comes after processing, so each run handles at least
                                // one entry even if the time limit was already passed.
                                if (txnDocuments.size() >= MAX_DOCUMENTS_PER_TRANSACTION || currentRunDuration > MAX_INDEXING_TRANSACTION_DURATION) {
                                    break;
                                }
                                doc = getNextDocument();
                            } while (doc != null);
                        } finally {
                            // Closing happens even when processing threw; a failed flush raises an
                            // exception that the outer catch handles like any other failure.
                            indexingContext.close(new Runnable() {
                                @Override
                                public void run() {
                                    if (!txn.flush()) {
                                        throw new RuntimeException("Failed to flush batch indexing transaction");
                                    }
                                }
                            });
                        }
                        // More entries may have arrived during the run, and their puts did not
                        // schedule a run because the map was non-empty, so this run must schedule
                        // the next one.
                        final boolean queueTheJob;
                        synchronized (pendingDocuments) {
                            queueTheJob = !pendingDocuments.isEmpty();
                        }
                        if (queueTheJob) {
                            // immediately queue the next run
                            queueBatchIndexingJobImmediate();
                        }
                    } else {
                        synchronized (pendingDocuments) {
                            pendingDocuments.put(doc.getKey(), doc.getValue());
                        }
                    }
                } catch (Throwable t) {
                    // The count logged is the number of entries taken in this run, including the
                    // one that failed.
                    log.error("Failed to index " + txnDocuments.size() + " documents", t);
                    synchronized (pendingDocuments) {
                        for (final Map.Entry<EntityId, Boolean> txnDoc : txnDocuments) {
                            pendingDocuments.put(txnDoc.getKey(), txnDoc.getValue());
                        }
                        // The document taken last may not have reached txnDocuments yet.
                        if (doc != null) {
                            pendingDocuments.put(doc.getKey(), doc.getValue());
                        }
                    }
                    // The retry is delayed so that a failure which keeps recurring does not occupy
                    // the processor thread continuously.
                    queueBatchIndexingJobDeferred();
                } finally {
                    txn.abort();
                }
            }
        }

        @Override
        public JobProcessor getProcessor() {
            return TextIndexManagerBase.this;
        }

        /**
         * Returns null while suspended or when nothing is pending; otherwise it removes and
         * returns the first entry in the map's iteration order, under the same lock that producers
         * use.
         */
        @Nullable
        private Map.Entry<EntityId, Boolean> getNextDocument() {
            synchronized (pendingDocuments) {
                if (isSuspended) {
                    return null;
                }
                final Iterator<Map.Entry<EntityId, Boolean>> it = pendingDocuments.entrySet().iterator();
                if (!it.hasNext()) {
                    return null;
                }
                final Map.Entry<EntityId, Boolean> next = it.next();
                // The entry is removed before it is processed, so an index or delete request for
                // the same id arriving during processing creates a new entry and is not lost.
                pendingDocuments.remove(next.getKey());
                return next;
            }
        }
    }
}
