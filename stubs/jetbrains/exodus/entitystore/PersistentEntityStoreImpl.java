// Stand-in for the entity store: in memory, with immutable published snapshots and per-thread current transactions.
package jetbrains.exodus.entitystore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistentEntityStoreImpl {

    @NotNull
    private final List<String> typeNames = new ArrayList<String>();
    @NotNull
    private final Map<String, Integer> typeIds = new HashMap<String, Integer>();
    @NotNull
    private final AtomicLong lastLocalId = new AtomicLong();
    /** Latest published state: entity id to its properties; never modified, only replaced. */
    @NotNull
    private volatile Map<PersistentEntityId, Map<String, Comparable>> snapshot = Collections.emptyMap();
    /** Transactions begun by each thread, the current one last. */
    @NotNull
    private final ThreadLocal<Deque<PersistentStoreTransaction>> threadTxns = new ThreadLocal<Deque<PersistentStoreTransaction>>() {
        @Override
        protected Deque<PersistentStoreTransaction> initialValue() {
            return new ArrayDeque<PersistentStoreTransaction>();
        }
    };

    @NotNull
    public PersistentStoreTransaction beginTransaction() {
        return beginTransaction(false);
    }

    @NotNull
    public PersistentStoreTransaction beginReadonlyTransaction() {
        return beginTransaction(true);
    }

    @Nullable
    public PersistentStoreTransaction getCurrentTransaction() {
        return threadTxns.get().peekLast();
    }

    @NotNull
    public PersistentStoreTransaction getAndCheckCurrentTransaction() {
        final PersistentStoreTransaction txn = getCurrentTransaction();
        if (txn == null) {
            throw new IllegalStateException("No current transaction in thread " + Thread.currentThread().getName());
        }
        return txn;
    }

    /** Types are store-wide, so a created type is visible to all transactions at once. */
    public synchronized int getEntityTypeId(@NotNull final PersistentStoreTransaction txn,
                                            @NotNull final String entityType,
                                            final boolean allowCreate) {
        // The txn argument is ignored in this stub. The real store reads and writes its type table
        // through that transaction.
        final Integer typeId = typeIds.get(entityType);
        if (typeId != null) {
            return typeId;
        }
        if (!allowCreate) {
            return -1;
        }
        typeNames.add(entityType);
        typeIds.put(entityType, typeNames.size() - 1);
        return typeNames.size() - 1;
    }

    @NotNull
    synchronized String getEntityType(final int typeId) {
        return typeNames.get(typeId);
    }

    long newLocalId() {
        return lastLocalId.incrementAndGet();
    }

    @NotNull
    Map<PersistentEntityId, Map<String, Comparable>> getSnapshot() {
        return snapshot;
    }

    /** Replays the writes on the latest published state, publishes the result and returns it. */
    @NotNull
    synchronized Map<PersistentEntityId, Map<String, Comparable>> publish(@NotNull final List<PersistentStoreTransaction.Write> writes) {
        if (!writes.isEmpty()) {
            final Map<PersistentEntityId, Map<String, Comparable>> next = new HashMap<PersistentEntityId, Map<String, Comparable>>(snapshot);
            for (final PersistentStoreTransaction.Write write : writes) {
                write.applyTo(next);
            }
            snapshot = Collections.unmodifiableMap(next);
        }
        return snapshot;
    }

    @NotNull
    private PersistentStoreTransaction beginTransaction(final boolean readonly) {
        final Deque<PersistentStoreTransaction> txns = threadTxns.get();
        final PersistentStoreTransaction txn = new PersistentStoreTransaction(this, txns, readonly);
        txns.addLast(txn);
        return txn;
    }
}
