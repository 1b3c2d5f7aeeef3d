/*
 * Keeps an IndexSearcher usable for a search together with a read-only transaction and the
 * manager's shared lock. The constructor takes the lock, begins the transaction and creates the
 * searcher; if any step throws, it unlocks, aborts any started transaction and rethrows, wrapping
 * checked throwables in RuntimeException. close aborts the transaction and releases the lock even
 * when abort throws.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.env.Transaction;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.jetbrains.annotations.NotNull;

final class TransactionalIndexSearcherReference implements AutoCloseable {

    @NotNull
    private final TextIndexManagerImpl textIndexManager;
    @NotNull
    private final IndexSearcher indexSearcher;
    @NotNull
    private final Transaction txn;
    /**
     * Nesting count that starts at 1; inc and dec only adjust it and never close anything by
     * themselves.
     */
    private int reentrantUsers;

    TransactionalIndexSearcherReference(
            @NotNull final TextIndexManagerImpl textIndexManager,
            @NotNull final IndexReaderReference indexReaderReference) {
        this.textIndexManager = textIndexManager;
        Transaction txn = null;
        textIndexManager.lockShared();
        try {
            txn = textIndexManager.beginReadonlyTransaction();
            this.txn = txn;
            indexSearcher = new IndexSearcher(indexReaderReference.get());
            reentrantUsers = 1;
        } catch (Throwable t) {
            textIndexManager.unlockShared();
            if (txn != null) {
                txn.abort();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
        }
    }

    void incReentrantUsers() {
        ++reentrantUsers;
    }

    int decReentrantUsers() {
        return --reentrantUsers;
    }

    @NotNull
    IndexSearcher get() {
        return indexSearcher;
    }

    @Override
    public void close() {
        try {
            txn.abort();
        } finally {
            textIndexManager.unlockShared();
        }
    }

    interface IndexReaderReference {

        IndexReader get();
    }
}
