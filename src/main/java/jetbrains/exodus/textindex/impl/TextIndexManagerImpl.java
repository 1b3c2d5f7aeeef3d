/*
 * Maintains a Lucene full-text index of entities, stored in a directory chosen at startup: a
 * VFS-backed directory in the Exodus environment by default, a debug variant, or RAM. Indexing
 * goes through a LuceneIndexingContext whose writer deletes each entity's old document, adds a new
 * one built from its extractor fields, and on close commits and then, under the exclusive lock,
 * drops every cached reader so later searches see the commit. Searches are bracketed by
 * beginSearch/endSearch, which share one reentrant searcher reference per thread backed by a
 * per-thread, softly held IndexReader. An empty in-memory mock reader stands in whenever no
 * committed index may be read, such as before the first commit or while the index is being
 * cleared. Analyzer and storage settings are saved beside the index, and a mismatch with the
 * current ones makes shouldRebuild ask for a rebuild.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.ExodusException;
import jetbrains.exodus.FixedLengthByteIterable;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityStoreException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.Settings;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.env.ContextualEnvironment;
import jetbrains.exodus.env.EnvironmentImpl;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;
import jetbrains.exodus.env.TransactionalComputable;
import jetbrains.exodus.env.TransactionalExecutable;
import jetbrains.exodus.lucene.DebugExodusDirectory;
import jetbrains.exodus.lucene.ExodusDirectory;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexListener;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.exodus.textindex.async.QueueDeletionOfObsoleteDocuments;
import jetbrains.exodus.util.MathUtil;
import jetbrains.exodus.vfs.ClusterConverter;
import jetbrains.exodus.vfs.ClusteringStrategy;
import jetbrains.exodus.vfs.IOCancellingPolicy;
import jetbrains.exodus.vfs.VfsConfig;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.store.RAMDirectory;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextIndexManagerImpl extends TextIndexManagerBase {

    @NotNull
    @NonNls
    private static final String DEBUG_DIRECTORY_SETTING = "jetbrains.dnq.textIndex.debugDirectory";

    @NotNull
    @NonNls
    private static final String RAM_DIRECTORY_SETTING = "jetbrains.dnq.textIndex.RAMDirectory";

    @NotNull
    @NonNls
    private static final String USE_PATRICIA_AS_VFS_TREE_SETTING = "jetbrains.dnq.textIndex.usePatriciaAsVFSTree";

    /**
     * Read once when the class loads and defaults to true; it picks the store configuration used
     * for the VFS tree and is saved so that changing it forces a rebuild.
     */
    private static final boolean USE_PATRICIA_AS_VFS_TREE_BY_DEFAULT = Boolean.parseBoolean(System.getProperty(USE_PATRICIA_AS_VFS_TREE_SETTING, "true"));

    @NotNull
    @NonNls
    private static final String STOP_WORD_EXCEPTIONS_SETTING = "jetbrains.dnq.textIndex.stopWordExceptions";

    @NotNull
    @NonNls
    private static final String VFS_CLUSTER_SIZE_SETTING = "jetbrains.dnq.textIndex.vfsClusterSize";

    @NotNull
    @NonNls
    private static final String COMPRESSION_TYPE_SETTING = "jetbrains.dnq.textIndex.compression";

    @NotNull
    @NonNls
    private static final String DEFAULT_COMPRESSION = "lz4";

    @NotNull
    @NonNls
    private static final String FAIR_LOCK_SETTING = "jetbrains.dnq.textIndex.fairLock";

    @NotNull
    @NonNls
    private static final String READ_LOCK_TIMEOUT_SETTING = "jetbrains.dnq.textIndex.readLockTimeout";

    @NotNull
    @NonNls
    static final String ENTITY_ID_FIELD = "entity_id";

    @NotNull
    @NonNls
    private static final String CODE_FIELD = "code";

    /**
     * Matches either a one-line opening tag made of a brace, the word code and optional parameters
     * up to the closing brace, or a line that starts with three or more backticks, then optional
     * letters, digits, spaces or tabs, then a newline.
     */
    @NotNull
    @NonNls
    private static final Pattern START_CODE_WIKI_ELEMENT = Pattern.compile("(([{]code[^\n}]*[}])|(^[`]{3,}[a-zA-Z0-9 \t]*[\n]))", Pattern.MULTILINE);

    /**
     * Closes a block whose opening tag ended with a closing brace.
     */
    @NotNull
    @NonNls
    private static final Pattern END_CODE_WIKI_ELEMENT = Pattern.compile("[{]code[}]");

    /**
     * Closes a block opened by backticks: three or more backticks at the start of any line.
     */
    @NotNull
    @NonNls
    private static final Pattern ALTERNATIVE_END_CODE_WIKI_ELEMENT = Pattern.compile("^([`]){3,}", Pattern.MULTILINE);

    /**
     * Joins type id and local id into one term, so type 3, local id 42 gives "3z42"; the digits on
     * either side never contain the separator, which is why the split can undo it.
     */
    private static final String ID_SPLIT_STRING = "z";

    private static final Pattern ID_SPLIT_PATTERN = Pattern.compile(ID_SPLIT_STRING);

    private static final Pattern STOP_WORD_SPLIT_PATTERN = Pattern.compile(",");

    /**
     * Sorted, duplicate-free union of the built-in "as" and the comma-separated system property;
     * handed to both analyzers and saved so that a change triggers a rebuild.
     */
    private static final String[] STOP_WORD_EXCEPTIONS = mergeStopWordExceptions("as", System.getProperty(STOP_WORD_EXCEPTIONS_SETTING));

    private static final long READ_LOCK_TIMEOUT = Long.getLong(READ_LOCK_TIMEOUT_SETTING, 60000); // 1 minute

    /**
     * Shared selector that loads only the stored entity id of a document, used when every document
     * is scanned.
     */
    static final EntityIdFieldSelector entityIdFieldSelector = new EntityIdFieldSelector();

    /**
     * Entity type to the field names that similarity search leaves out; filled lazily by
     * setSimilarityIgnoredField.
     */
    private final Map<String, Set<String>> fieldsNotForSimilarity = new HashMap<String, Set<String>>();

    private Directory directory;

    /**
     * When non-null, every thread reads this empty index instead of the directory; it is set when
     * the directory is created and before clearing, and reset to null only after an indexing
     * context commits.
     */
    private volatile IndexReader mockIndexReader;

    /**
     * Replaced as a whole by clearIndexReaders, so every thread's cached reader becomes
     * unreachable through it at once, with no need to visit each thread.
     */
    private volatile ThreadLocal<SoftReference<IndexReader>> threadIndexReader;

    /**
     * Holds the searcher reference of the current thread's outermost beginSearch; nested calls
     * only raise its user count.
     */
    private final ThreadLocal<TransactionalIndexSearcherReference> threadSearchReference;

    /**
     * Readers take the read side through lockShared, while commit cleanup, clearing and repair
     * take the write side; fairness comes from a system property.
     */
    private final ReadWriteLock indexReaderWriterLock;

    private final StoreConfig vfsStoreConfig;

    private final CancellingPolicyProvider cancellingPolicyProvider;

    /**
     * Last entity id checked by matchesQuery, with its one-document in-memory index held softly so
     * repeated checks on the same entity reuse it until memory runs short.
     */
    private volatile Pair<EntityId, SoftReference<Directory>> tempIndexRecord;

    /**
     * Switched to false exactly once, so close does its work a single time even when called again.
     */
    private final AtomicBoolean isOpen;

    public TextIndexManagerImpl(@NotNull final ContextualEnvironment environment,
                                @NotNull final TextIndexMetaData metaData,
                                @NotNull final PersistentEntityStoreImpl store,
                                @NotNull final TransientEntityStore transientStore,
                                @NotNull final DecoratorJob transactionalDecoratorJob) throws Exception {
        // The stop word exceptions are set on both analyzers first, so query text and indexed text
        // are analyzed with the same list.
        super(environment, metaData, store, transientStore, transactionalDecoratorJob);
        getQueryAnalyzer().setStopWordExceptions(STOP_WORD_EXCEPTIONS);
        getTextAnalyzer().setStopWordExceptions(STOP_WORD_EXCEPTIONS);
        // The reader thread-local, the lock, the VFS store configuration and the cancelling
        // provider must all exist before createDirectory, which reads the last two.
        clearIndexReaders();
        threadSearchReference = new ThreadLocal<TransactionalIndexSearcherReference>();
        indexReaderWriterLock = new ReentrantReadWriteLock(Boolean.getBoolean(FAIR_LOCK_SETTING));
        vfsStoreConfig = USE_PATRICIA_AS_VFS_TREE_BY_DEFAULT ? StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING : StoreConfig.WITHOUT_DUPLICATES;
        cancellingPolicyProvider = new CancellingPolicyProvider(this);
        createDirectory();
        // Set last, so the manager counts as open only once the directory has been created.
        isOpen = new AtomicBoolean(true);
    }

    @Override
    protected void initSettings() {
        // Stores the current values so that a later start can compare them in shouldRebuild.
        super.initSettings();
        Settings.set(internalSettings, STOP_WORD_EXCEPTIONS_SETTING, stopWordExceptionsStringValue(STOP_WORD_EXCEPTIONS));
        Settings.set(internalSettings, USE_PATRICIA_AS_VFS_TREE_SETTING, Boolean.toString(USE_PATRICIA_AS_VFS_TREE_BY_DEFAULT));
        Settings.set(internalSettings, VFS_CLUSTER_SIZE_SETTING, Integer.toString(getVfsClusterSize()));
        Settings.set(internalSettings, COMPRESSION_TYPE_SETTING, getCompressionType());
    }

    @Override
    protected boolean shouldRebuild() {
        if (super.shouldRebuild()) {
            return true;
        }
        final String stopWordExceptions = stopWordExceptionsStringValue(STOP_WORD_EXCEPTIONS);
        final String stopWordExceptionsSaved = Settings.get(internalSettings, STOP_WORD_EXCEPTIONS_SETTING);
        // The saved list is compared as a comma-joined string; since the array is sorted, only a
        // real change of content, not of order in the property, gives a mismatch.
        if (stopWordExceptionsSaved == null || !stopWordExceptionsSaved.equals(stopWordExceptions)) {
            log.info("List of stop word exceptions changed: " + stopWordExceptions + " was: " + stopWordExceptionsSaved);
            return true;
        }
        final String vfsClusterSize = Settings.get(internalSettings, VFS_CLUSTER_SIZE_SETTING);
        // A missing value counts as changed, and so does any cluster size different from the
        // current one, for example a saved 4096 against a property of 8192.
        if (vfsClusterSize == null || Integer.parseInt(vfsClusterSize) != getVfsClusterSize()) return true;
        final String compressionType = Settings.get(internalSettings, COMPRESSION_TYPE_SETTING);
        if (compressionType == null || !(getCompressionType().equalsIgnoreCase(compressionType))) return true;
        final String usePatriciaSaved = Settings.get(internalSettings, USE_PATRICIA_AS_VFS_TREE_SETTING);
        // A missing saved value parses to false, so with the default of true an index lacking this
        // setting is rebuilt.
        final boolean usePatriciaActual = Boolean.parseBoolean(usePatriciaSaved);
        if (USE_PATRICIA_AS_VFS_TREE_BY_DEFAULT != usePatriciaActual) {
            log.info("Type of VFS tree changed: " + (USE_PATRICIA_AS_VFS_TREE_BY_DEFAULT ? "patricia" : "btree") + " was: " +
                (USE_PATRICIA_AS_VFS_TREE_BY_DEFAULT ? "btree" : "patricia"));
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        // getAndSet makes a second or concurrent close a no-op.
        if (isOpen.getAndSet(false)) {
            log.info("Closing...");
            // A suspended indexer is resumed before finish so that finishing does not wait on
            // suspended work.
            if (isSuspended()) {
                resumeIndexing();
            }
            finish();
            log.info("Queries cache hit rate: " + queriesCache.hitRate() * 100 + "%");
            try {
                // The directory is closed after finish; an IOException is rethrown as an
                // ExodusException, and super.close is then skipped.
                directory.close();
            } catch (IOException e) {
                throw ExodusException.toExodusException(e);
            }
            super.close();
        }
    }

    @Override
    public void clearIndex() {
        // The mock reader is installed before clearing, so searches running meanwhile see an empty
        // index rather than a directory being torn down.
        createMockIndexReaderIfNecessary();
        environment.executeTransactionSafeTask(new Runnable() {
            @Override
            public void run() {
                TextIndexManagerImpl.super.clearIndex();
            }
        });
    }

    public boolean matchesQuery(@NotNull final Entity entity, @NotNull final String queryString) {
        return matchesQuery(entity, queryString, ENTIRE_DOCUMENT_FIELD);
    }

    /**
     * Checks a single entity by indexing it alone into an in-memory directory, with listeners not
     * notified, and running the query against that; the index is rebuilt whenever the entity
     * differs from the cached one or the soft reference was cleared.
     */
    public boolean matchesQuery(@NotNull final Entity entity, @NotNull final String queryString, @NotNull final String field) {
        try {
            final Pair<EntityId, SoftReference<Directory>> tempIndexRecord = this.tempIndexRecord;
            Directory tempIndex = null;
            if (tempIndexRecord != null && tempIndexRecord.getFirst().equals(entity.getId())) {
                tempIndex = tempIndexRecord.getSecond().get();
            }
            if (tempIndex == null) {
                tempIndex = new RAMDirectory();
                final IndexWriterConfig indexWriterConfig = new IndexWriterConfig(LUCENE_VERSION, getTextAnalyzer());
                final IndexWriter indexWriter = new IndexWriter(tempIndex, indexWriterConfig);
                indexWriter.addDocument(createSingleDocument(entity, getEntityMetaData(entity), false));
                indexWriter.close();
                // The pair is replaced rather than changed, so other threads read either the old
                // record or the new one through the volatile field, never a mixture.
                this.tempIndexRecord = new Pair<EntityId, SoftReference<Directory>>(entity.getId(), new SoftReference<Directory>(tempIndex));
            }
            final IndexReader indexReader = IndexReader.open(tempIndex);
            final IndexSearcher indexSearcher = new IndexSearcher(indexReader);
            try {
                // Asks only for the top hit, because one match is enough to answer yes.
                return indexSearcher.search(getQuery(queryString, field, -1), 1).totalHits > 0;
            } finally {
                indexSearcher.close();
                indexReader.close();
            }
        } catch (IOException e) {
            log.error("Failed to check if entity(" + entity + ") matches query: '" + queryString + '\'', e);
            throw ExodusException.toExodusException(e);
        }
    }

    @NotNull
    public EntityIterable findSimilar(@NotNull final Entity entity) {
        // Uses Float.MIN_VALUE, the smallest positive float, as the default threshold.
        return new SimilarResultsEntityIterable(this, entity, Float.MIN_VALUE);
    }

    @NotNull
    public EntityIterable findSimilar(@NotNull final Entity entity, float threshold) {
        return new SimilarResultsEntityIterable(this, entity, threshold);
    }

    public void setSimilarityIgnoredField(@NotNull final String entityType, @NotNull final String field) {
        // Creates the per-type set on first use; a field added twice is kept once.
        Set<String> fields = fieldsNotForSimilarity.get(entityType);
        if (fields == null) {
            fields = new HashSet<String>();
            fieldsNotForSimilarity.put(entityType, fields);
        }
        fields.add(field);
    }

    @Override
    public long totalDocs() {
        // Counts live documents as seen by this thread's current reader, which may be the empty
        // mock reader before the first commit.
        beginSearch();
        try {
            return getCurrentSearchReference().get().getIndexReader().numDocs();
        } finally {
            endSearch();
        }
    }

    @Override
    public void clearIndexImpl() throws Exception {
        // Runs under the write lock, so no search holds a reader while the directory is closed,
        // the environment emptied and a new directory created.
        executeExclusiveTask(new Runnable() {
            @Override
            public void run() {
                createMockIndexReaderIfNecessary();
                try {
                    directory.close();
                    environment.clear();
                    // The settings are written again after environment.clear so the empty index
                    // records the current configuration and is not rebuilt again on the next
                    // start.
                    initSettings();
                    createDirectory();
                } catch (IOException e) {
                    log.error("Failed to clear index", e);
                    throw ExodusException.toExodusException(e);
                }
                for (final TextIndexListener listener : getListeners()) {
                    listener.indexCleared();
                }
            }
        });
        // Opening and committing an empty indexing context afterwards creates the index files in
        // the new directory.
        processorStarted();
    }

    @Override
    public void indexDocumentImpl(@NotNull final IndexingContext context,
                                  @NotNull final Entity entity,
                                  @NotNull final TextIndexEntityMetaData entityMetaData) throws Exception {
        final EntityId id = entity.getId();
        // The previous document for the id is always deleted first, so re-indexing replaces rather
        // than duplicates it.
        deleteDocumentImpl(context, id);
        // With static boosting, an entity whose boost is 0 is left out of the index entirely, its
        // old document having already been deleted above.
        if (HitsEntityIterator.STATIC_BOOST) {
            final float documentBoost = getDocumentBooster().getBoost(entity);
            if (documentBoost == 0) {
                return;
            }
        }
        final Document doc = createSingleDocument(entity, entityMetaData, true);
        // The id term is stored and not analyzed, so the exact TermQuery from getEntityIdQuery
        // finds it and the scan in queueDeletionOfObsoleteDocuments can read it back.
        doc.add(new Field(ENTITY_ID_FIELD, entityIdTerm(id), Field.Store.YES, Field.Index.NOT_ANALYZED));
        ((LuceneIndexingContext) context).getIndexWriter().addDocument(doc);
    }

    @Override
    public void deleteDocumentImpl(@NotNull final IndexingContext context, @NotNull final EntityId id) throws Exception {
        ((LuceneIndexingContext) context).getIndexWriter().deleteDocuments(getEntityIdQuery(id));
    }

    @Override
    public void queueDeletionOfObsoleteDocuments(@NotNull final StoreTransaction txn) throws Exception {
        beginSearch();
        try {
            final IndexSearcher indexSearcher = getCurrentSearchReference().get();
            // Documents are visited by number through a stored-field selector that loads only the
            // entity id, skipping deleted numbers. An id the transaction can no longer resolve has
            // its document deleted.
            for (int docId = 0; docId < indexSearcher.getIndexReader().maxDoc(); ++docId) {
                if (indexSearcher.getIndexReader().isDeleted(docId)) {
                    continue;
                }
                final EntityId id = getDocumentEntityId(indexSearcher.doc(docId, entityIdFieldSelector));
                if (id != null) {
                    try {
                        txn.getEntity(id);
                    } catch (EntityStoreException e) {
                        deleteDocument(id);
                    }
                }
            }
        } finally {
            endSearch();
        }
    }

    /**
     * Must be paired with endSearch, normally in try/finally; the first call on a thread creates
     * the searcher reference, and each nested call only increments its reentrancy count.
     */
    public void beginSearch() {
        TransactionalIndexSearcherReference searchRef = threadSearchReference.get();
        if (searchRef == null) {
            threadSearchReference.set(newTransactionalIndexSearcherReference());
        } else {
            searchRef.incReentrantUsers();
        }
    }

    /**
     * Closes the reference and removes it from the thread only when the count reaches 0; calling
     * it with no matching beginSearch throws IllegalStateException.
     */
    public void endSearch() {
        final TransactionalIndexSearcherReference searchRef = threadSearchReference.get();
        if (searchRef == null) {
            throw new IllegalStateException("To end search, begin it");
        }
        if (searchRef.decReentrantUsers() == 0) {
            try {
                searchRef.close();
            } finally {
                threadSearchReference.remove();
            }
        }
    }

    @Override
    protected IndexingContext createIndexingContext() throws IOException {
        // Each call opens a new IndexWriter on the current directory; the caller must close the
        // context to commit.
        return new LuceneIndexingContext();
    }

    @Override
    protected boolean isIndexed(@NotNull final EntityId id) {
        beginSearch();
        try {
            final IndexSearcher indexSearcher = getCurrentSearchReference().get();
            try {
                // Only exactly one matching document counts as indexed.
                return indexSearcher.search(getEntityIdQuery(id), 1).totalHits == 1;
            } catch (IOException e) {
                log.error("TextIndexManager.isIndexed() failed", e);
                throw new RuntimeException(e);
            }
        } finally {
            endSearch();
        }
    }

    @Override
    protected HitsEntityIterableBase getSearchResults(@NotNull final Query query, final int entityTypeId) {
        return new SearchResultsEntityIterable(this, query, entityTypeId);
    }

    @Override
    protected boolean hasTermsStartingWith(@NotNull final String term) {
        beginSearch();
        try {
            final IndexSearcher indexSearcher = getCurrentSearchReference().get();
            final IndexReader indexReader = indexSearcher.getIndexReader();
            try {
                // Terms are sorted, so the enumeration starts at the first term not less than the
                // given one; if any term in the field starts with the prefix, this first term
                // does. For prefix "ind" with terms "index" and "inner" it lands on "index".
                final TermEnum terms = indexReader.terms(new Term(ENTIRE_DOCUMENT_FIELD, term));
                try {
                    final Term currentTerm = terms.term();
                    return currentTerm != null && currentTerm.text().startsWith(term);
                } finally {
                    terms.close();
                }
            } catch (IOException e) {
                log.error("TextIndexManager.hasTermsStartingWith() failed", e);
                throw new RuntimeException(e);
            }
        } finally {
            endSearch();
        }
    }

    @Override
    protected void processorStarted() {
        ((EnvironmentImpl) environment).getGC().setCleanerJobProcessor(this);
        environment.executeInTransaction(new TransactionalExecutable() {
            @Override
            public void execute(@NotNull final Transaction txn) {
                try {
                    // Opening and at once committing an empty context checks that the index can be
                    // opened and clears the per-thread readers; a corrupt index goes to fixIndex
                    // instead of failing the start.
                    createIndexingContext().close(null);
                } catch (CorruptIndexException e) {
                    fixIndex(e);
                } catch (Throwable t) {
                    log.error("Failed to open index", t);
                    throw new RuntimeException(t);
                }
            }
        });
        super.processorStarted();
    }

    @Override
    protected boolean fixIndex(@NotNull final CorruptIndexException e) {
        log.error("Index is corrupted, trying to fix it...", e);
        // A one-element array lets the anonymous task report failure back to this method.
        final boolean[] shouldReindex = new boolean[]{false};
        executeExclusiveTask(new Runnable() {
            @Override
            public void run() {
                // Runs under the write lock, so no search reads the directory while CheckIndex
                // rewrites it.
                final CheckIndex checkIndex = new CheckIndex(directory);
                try {
                    // Lucene's fixIndex drops segments it finds broken, so documents in them are
                    // lost; they are queued again below.
                    checkIndex.fixIndex(checkIndex.checkIndex());
                } catch (Throwable t) {
                    log.error("Failed to fix index", t);
                    shouldReindex[0] = true;
                }
            }
        });
        if (shouldReindex[0]) {
            log.error("Index is corrupted, trying to reindex all...", e);
            reindex();
        } else {
            // After a partial repair, entities whose documents were dropped are queued for
            // indexing, and a QueueDeletionOfObsoleteDocuments is created for this manager.
            queueUnindexedDocuments();
            new QueueDeletionOfObsoleteDocuments(this);
        }
        return !shouldReindex[0];
    }

    Collection<String> getSimilarityIgnoredFields(@NotNull String entityType) {
        final Set<String> result = fieldsNotForSimilarity.get(entityType);
        // Returns a read-only view, empty when nothing was registered for the type.
        return Collections.unmodifiableCollection(result == null ? Collections.<String>emptyList() : result);
    }

    TransactionalIndexSearcherReference getCurrentSearchReference() {
        // Returns null when the current thread has no open beginSearch.
        return threadSearchReference.get();
    }

    /**
     * Tries the read lock in slices of up to one second, checking between slices whether the
     * manager has finished and whether the cancelling policy asks to cancel. With the default
     * timeout of 60000 ms that allows about 60 attempts before it gives up. It returns holding the
     * lock on success, returns without the lock when the manager has finished, and otherwise
     * throws an ExodusException, marked as interrupted if an InterruptedException ended the wait.
     */
    void lockShared() {
        boolean wasInterrupted = false;
        final IOCancellingPolicy policy = cancellingPolicyProvider.getPolicy();
        final long started = System.currentTimeMillis();
        LOOP:
        try {
            final Lock readLock = indexReaderWriterLock.readLock();
            do {
                if (isFinished()) {
                    break LOOP;
                }
                if (readLock.tryLock(1000, TimeUnit.MILLISECONDS)) {
                    return;
                }
                if (policy.needToCancel()) {
                    policy.doCancel();
                }
            } while (System.currentTimeMillis() - started <= READ_LOCK_TIMEOUT);
        } catch (InterruptedException e) {
            wasInterrupted = true;
            log.error("TextIndexManager.lockShared() interrupted", e);
        }
        if (isFinished()) {
            if (log.isInfoEnabled()) {
                log.info("TextIndexManager.lockShared() interrupted as TextIndexManager is finished");
            }
        } else {
            log.error("TextIndexManager.lockShared() timeout after " + READ_LOCK_TIMEOUT + " milliseconds");
            String exceptionMsg = "TextIndexManager.lockShared() timeout";
            if (wasInterrupted) {
                exceptionMsg += ". Waiting for the lock was interrupted.";
            }
            throw new ExodusException(exceptionMsg);
        }
    }

    void unlockShared() {
        indexReaderWriterLock.readLock().unlock();
    }

    private int getVfsClusterSize() {
        // The cluster size comes from a system property with a default of 4096; it sets both the
        // VFS clustering and the compressor's cluster size and is saved so that a change forces a
        // rebuild.
        return Integer.getInteger(VFS_CLUSTER_SIZE_SETTING, 4096);
    }

    /**
     * Unlike lockShared it has no timeout: it retries every second until the write lock is taken,
     * returning without it if the manager has finished, and throws only when interrupted while
     * still running.
     */
    private void lockExclusive() {
        LOOP:
        try {
            do {
                if (isFinished()) {
                    break LOOP;
                }
            } while (!indexReaderWriterLock.writeLock().tryLock(1000, TimeUnit.MILLISECONDS));
            return;
        } catch (InterruptedException e) {
            log.error("TextIndexManager.lockExclusive() interrupted", e);
        }
        if (isFinished()) {
            if (log.isInfoEnabled()) {
                log.info("TextIndexManager.lockExclusive() interrupted as TextIndexManager is finished");
            }
        } else {
            throw new ExodusException("TextIndexManager.lockExclusive() interrupted");
        }
    }

    private void unlockExclusive() {
        indexReaderWriterLock.writeLock().unlock();
    }

    private TransactionalIndexSearcherReference newTransactionalIndexSearcherReference() {
        // The reader is looked up lazily through getCurrentThreadIndexReader, so the reference
        // sees the mock reader or the thread's cached reader as it stands when asked.
        return new TransactionalIndexSearcherReference(this, new TransactionalIndexSearcherReference.IndexReaderReference() {
            @Override
            public IndexReader get() {
                return getCurrentThreadIndexReader();
            }
        });
    }

    /**
     * Each field with non-empty text gets its own unstored, analyzed field holding the
     * wiki-stripped text. That text is also appended to one combined field, and code blocks found
     * in the raw text are gathered into a separate code field.
     */
    private Document createSingleDocument(@NotNull final Entity entity,
                                          @NotNull final TextIndexEntityMetaData entityMetaData,
                                          final boolean notifyListeners) {
        final Document doc = new Document();
        final TextIndexMetaData.RemoveWikiFunction removeWikiFunction = getMetaData().getRemoveWikiFunction();
        final StringBuilder entireDocumentBuilder = new StringBuilder();
        StringBuilder codeBuilder = null;
        for (final String fieldName : entityMetaData.getFieldNames()) {
            final FieldTextExtractor extractor = entityMetaData.getFieldTextExtractor(fieldName);
            if (extractor == null) {
                throw new RuntimeException("No field text extractor for '" + fieldName + '\'');
            }
            final String fieldText = extractor.getText(entity);
            if (fieldText != null && fieldText.length() != 0) {
                final String plainText = removeWiki(removeWikiFunction, entity, fieldText);
                doc.add(new Field(fieldName, plainText, Field.Store.NO, Field.Index.ANALYZED));
                // The literal " a the " precedes each field's text in the combined field, so the
                // texts of neighbouring fields are never run together.
                entireDocumentBuilder.append(" a the ");
                entireDocumentBuilder.append(plainText);
                // A cheap filter: the regular expressions run only when a brace or backtick could
                // start a code block.
                if (fieldText.indexOf('{') >= 0 || fieldText.indexOf('`') >= 0) {
                    final Matcher startMatcher = START_CODE_WIKI_ELEMENT.matcher(fieldText);
                    // Code is taken from the raw field text, before wiki removal. For "see
                    // {code:java}x=1{code} done" the opener ends at 15, and the char before it is
                    // a brace, so the end is the next brace-code-brace tag at 18; "x=1" is added
                    // and the search resumes at 19.
                    for (int startIndex = 0; startIndex < fieldText.length() && (startMatcher.find(startIndex)); ) {
                        startIndex = startMatcher.end();
                        // An opener at the very end of the text has no body and ends the scan.
                        if (startIndex >= fieldText.length()) {
                            break;
                        }
                        // Backtick openers end with a newline, not a brace, so they pick the
                        // backtick closer: for "```java\nfoo\n```" the opener ends at 8, the
                        // closer starts at 12, and "foo\n" is added.
                        final Pattern endPattern = fieldText.charAt(startIndex - 1) == '}' ? END_CODE_WIKI_ELEMENT : ALTERNATIVE_END_CODE_WIKI_ELEMENT;
                        final Matcher endMatcher = endPattern.matcher(fieldText);
                        // A block with no closer runs to the end of the text.
                        int endIndex = endMatcher.find(startIndex) ? endMatcher.start() : fieldText.length();
                        if (codeBuilder == null) {
                            codeBuilder = new StringBuilder();
                        } else {
                            codeBuilder.append(' ');
                        }
                        codeBuilder.append(fieldText.substring(startIndex, endIndex));
                        // Starting one char past the closer's start skips its first char, so the
                        // brace-code-brace closer, which also fits the opener pattern, is not read
                        // again as a new opener; a line of backticks shortened this way no longer
                        // starts at a line start.
                        startIndex = endIndex + 1;
                    }
                }
            }
        }
        if (codeBuilder != null) {
            doc.add(new Field(CODE_FIELD, codeBuilder.toString(), Field.Store.NO, Field.Index.ANALYZED));
        }
        final String text = entireDocumentBuilder.toString();
        doc.add(new Field(ENTIRE_DOCUMENT_FIELD, text, Field.Store.NO, Field.Index.ANALYZED));
        // Only real indexing passes true; matchesQuery builds its throw-away document without
        // notifying listeners.
        if (notifyListeners) {
            final EntityId id = entity.getId();
            for (final TextIndexListener listener : getListeners()) {
                listener.documentAdded(id, text);
            }
        }
        return doc;
    }

    private void createDirectory() throws IOException {
        // Lucene's own locking is disabled; access is coordinated by the read/write lock and by
        // the single writer each indexing context opens.
        final NoLockFactory noLockFactory = NoLockFactory.getNoLockFactory();
        final VfsConfig vfsConfig = new VfsConfig();
        final int clusterSize = getVfsClusterSize();
        vfsConfig.setClusteringStrategy(new ClusteringStrategy.LinearClusteringStrategy(clusterSize));
        // System properties pick one of three directories: the debug variant, created inside a
        // transaction; a RAM directory, whose content lives only in memory; or the default
        // ExodusDirectory.
        if (Boolean.getBoolean(DEBUG_DIRECTORY_SETTING)) {
            directory = environment.computeInTransaction(new TransactionalComputable<Directory>() {
                @Override
                public Directory compute(@NotNull final Transaction txn) {
                    try {
                        return new DebugExodusDirectory(environment, vfsConfig, vfsStoreConfig, noLockFactory);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } else if (Boolean.getBoolean(RAM_DIRECTORY_SETTING)) {
            directory = new RAMDirectory();
        } else {
            final ExodusDirectory directory = new ExodusDirectory(environment, vfsConfig, vfsStoreConfig, noLockFactory);
            directory.getVfs().setCancellingPolicyProvider(cancellingPolicyProvider);
            // The compressor is chosen by the compression setting; when none is returned, a
            // pass-through converter is used, which on read wraps any FixedLengthByteIterable in
            // an ArrayByteIterable and otherwise returns the bytes unchanged.
            ClusterConverter vfsContentCompressor = AirCompressor.getInstance(getCompressionType(), clusterSize);
            if (vfsContentCompressor == null) {
                vfsContentCompressor = new ClusterConverter() {
                    @Override
                    @NotNull
                    public ByteIterable onRead(@NotNull final ByteIterable raw) {
                        return raw instanceof FixedLengthByteIterable ? new ArrayByteIterable(raw) : raw;
                    }

                    @Override
                    @NotNull
                    public ByteIterable onWrite(@NotNull final ByteIterable source) {
                        return source;
                    }
                };
            }
            // A cache size of 0 turns the cluster cache off, so the converter is set directly;
            // otherwise it is wrapped in a VfsContentCache.
            if (VfsContentCache.CLUSTER_CACHE_SIZE == 0) {
                directory.getVfs().setClusterConverter(vfsContentCompressor);
            } else {
                directory.getVfs().setClusterConverter(new VfsContentCache(environment, clusterSize, vfsContentCompressor));
            }
            this.directory = directory;
        }
        // A freshly created directory may hold no committed index yet, so reads go to the mock
        // reader until the first indexing context commits.
        createMockIndexReaderIfNecessary();
    }

    private IndexReader getCurrentThreadIndexReader() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same value.
        final IndexReader mockIndexReader = this.mockIndexReader;
        if (mockIndexReader != null) {
            return mockIndexReader;
        }
        final SoftReference<IndexReader> indexReaderRef = threadIndexReader.get();
        IndexReader result = indexReaderRef == null ? null : indexReaderRef.get();
        // A reader is opened when the thread has none, when its soft reference was cleared, or
        // after clearIndexReaders replaced the thread-local.
        if (result == null) {
            try {
                result = IndexReader.open(directory);
                threadIndexReader.set(new SoftReference<IndexReader>(result));
            } catch (IOException ignore) {
                // mockIndexReader is null
                result = newMockIndexReader();
            }
        }
        return result;
    }

    private void createMockIndexReaderIfNecessary() {
        if (mockIndexReader == null) {
            mockIndexReader = newMockIndexReader();
        }
    }

    private IndexReader newMockIndexReader() {
        // An empty in-memory index is committed first so that IndexReader.open finds a valid
        // index; null is returned if that fails.
        final Directory directory = new RAMDirectory();
        try {
            final IndexWriter indexWriter = new IndexWriter(directory, new IndexWriterConfig(LUCENE_VERSION, getTextAnalyzer()));
            indexWriter.commit();
            indexWriter.close();
            return IndexReader.open(directory);
        } catch (IOException ignore) {
            log.error("Failed to set mock index reader, setting indexReader = null");
            return null;
        }
    }

    private void executeExclusiveTask(@NotNull final Runnable task) {
        // Blocks until every shared holder from lockShared has let go, and keeps new readers out
        // while the task runs.
        lockExclusive();
        try {
            task.run();
        } finally {
            unlockExclusive();
        }
    }

    private void clearIndexReaders() {
        // A new ThreadLocal drops every thread's cached reader in one step; each thread then opens
        // a fresh reader on its next search and so sees the latest commit.
        threadIndexReader = new ThreadLocal<SoftReference<IndexReader>>();
    }

    /**
     * Falls back to the raw text when the wiki function throws, so one bad field is logged instead
     * of stopping the indexing of the entity.
     */
    static String removeWiki(TextIndexMetaData.RemoveWikiFunction removeWikiFunction, Entity entity, String text) {
        try {
            return removeWikiFunction.removeWiki(entity, text);
        } catch (Throwable t) {
            log.error("Failed to index " + entity + "\n\ntext:\n" + text + "\n\n", t);
            return text;
        }
    }

    private static String[] mergeStopWordExceptions(@NotNull final String hardCodedExceptions,
                                                    @Nullable final String configuredExceptions) {
        // The TreeSet sorts and deduplicates, so "as" plus a configured "to,as" gives {"as",
        // "to"}.
        final TreeSet<String> set = new TreeSet<String>();
        for (final String nonStopWord : STOP_WORD_SPLIT_PATTERN.split(hardCodedExceptions)) {
            set.add(nonStopWord);
        }
        if (configuredExceptions != null) {
            for (final String nonStopWord : STOP_WORD_SPLIT_PATTERN.split(configuredExceptions)) {
                set.add(nonStopWord);
            }
        }
        return set.toArray(new String[set.size()]);
    }

    /**
     * Joins with commas, so {"as", "to"} gives "as,to"; this is the form saved in the settings and
     * compared in shouldRebuild.
     */
    private static String stopWordExceptionsStringValue(@NotNull final String[] exceptions) {
        final StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (final String stopWordException : exceptions) {
            if (!first) {
                builder.append(',');
            }
            builder.append(stopWordException);
            first = false;
        }
        return builder.toString();
    }

    @NotNull
    private static String getCompressionType() {
        // Falls back to DEFAULT_COMPRESSION when the system property is unset.
        return System.getProperty(COMPRESSION_TYPE_SETTING, DEFAULT_COMPRESSION);
    }

    private static Query getEntityIdQuery(@NotNull final EntityId id) {
        return new TermQuery(new Term(ENTITY_ID_FIELD, entityIdTerm(id)));
    }

    private static String entityIdTerm(@NotNull final EntityId id) {
        return id.getTypeId() + ID_SPLIT_STRING + id.getLocalId();
    }

    @NotNull
    static String getEntityIdPrefix(final int typeId) {
        // Prefix matched against stored id terms to keep only documents of one type, for example
        // "3z" for type 3.
        return typeId + ID_SPLIT_STRING;
    }

    @Nullable
    static Long getDocumentEntityId(@NotNull final String prefix, @NotNull final Document doc) {
        final String term = doc.get(ENTITY_ID_FIELD);
        if (!term.startsWith(prefix)) {
            return null;
        }
        return Long.parseLong(term.substring(prefix.length()));
    }

    @Nullable
    static EntityId getDocumentEntityId(@NotNull final Document doc) {
        final String term = doc.get(ENTITY_ID_FIELD);
        // "3z42" splits into "3" and "42", giving entity id (3, 42); any other number of parts
        // gives null.
        final String[] idParts = ID_SPLIT_PATTERN.split(term);
        if (idParts.length != 2) {
            return null;
        }
        final int entityTypeId = Integer.parseInt(idParts[0]);
        final long entityLocalId = Long.parseLong(idParts[1]);
        return new PersistentEntityId(entityTypeId, entityLocalId);
    }

    /**
     * Owns one IndexWriter for a single indexing pass; its documents stay buffered until close
     * commits them and invalidates the cached readers.
     */
    private class LuceneIndexingContext implements IndexingContext {

        @NotNull
        private final IndexWriter indexWriter;

        private LuceneIndexingContext() throws IOException {
            final IndexWriterConfig indexWriterConfig = new IndexWriterConfig(LUCENE_VERSION, getTextAnalyzer());
            // Merges run on the calling thread, and both flush triggers are turned off (unbounded
            // document count, RAM limit -1), so buffered documents are written when the writer
            // commits.
            indexWriterConfig.setMergeScheduler(new SerialMergeScheduler());
            indexWriterConfig.setMaxBufferedDocs(Integer.MAX_VALUE);
            indexWriterConfig.setRAMBufferSizeMB(-1.);
            indexWriterConfig.setMaxThreadStates(1); // we are single threaded here
            final LogByteSizeMergePolicy mergePolicy = new LogByteSizeMergePolicy();
            // The merge factor grows with the number of pending documents through an integer
            // logarithm, with 3 as the lowest value.
            mergePolicy.setMergeFactor(Math.max(MathUtil.integerLogarithm(pendingDocs()), 3));
            mergePolicy.setUseCompoundFile(false);
            mergePolicy.setCalibrateSizeByDeletes(false);
            // Segments below a size derived from the environment's log file size are merged
            // freely; compound files are not used.
            mergePolicy.setMinMergeMB(environment.getEnvironmentConfig().getLogFileSize() / 1024);
            indexWriterConfig.setMergePolicy(mergePolicy);
            indexWriter = new IndexWriter(directory, indexWriterConfig);
        }

        @Override
        public void close(@Nullable final Runnable closeContextClosure) throws Exception {
            try {
                try {
                    indexWriter.commit();
                } catch (IOException e) {
                    // rollback closes the writer and releases its lock without committing.
                    indexWriter.rollback();
                    // After the rollback the failure is rethrown; if it was a
                    // CorruptIndexException, the outer catch hands it to fixIndex instead of the
                    // caller.
                    throw e;
                }
                indexWriter.close();
                executeExclusiveTask(new Runnable() {
                    @Override
                    public void run() {
                        if (closeContextClosure != null) {
                            closeContextClosure.run();
                        }
                        clearIndexReaders();
                        mockIndexReader = null;
                    }
                });
            } catch (CorruptIndexException e) {
                fixIndex(e);
            }
        }

        @NotNull
        private IndexWriter getIndexWriter() {
            return indexWriter;
        }
    }
}
