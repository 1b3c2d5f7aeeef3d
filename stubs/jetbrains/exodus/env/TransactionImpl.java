// Stand-in for the engine's transaction: a published snapshot plus a write set kept until flush.
package jetbrains.exodus.env;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import jetbrains.exodus.ExodusException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores live here as in-memory maps from string keys to byte arrays, with no log behind them,
 * whereas the Xodus engine keeps its stores as trees in a log and keys them by byte iterables.
 */
final class TransactionImpl implements Transaction {

    @NotNull
    final EnvironmentImpl env;
    /**
     * Transaction stack of the thread that began it.
     */
    @NotNull
    final Deque<TransactionImpl> stack;
    private final boolean readonly;
    @NotNull
    private Map<String, SortedMap<String, byte[]>> snapshot;
    /**
     * Store name -> pending puts, a null value meaning delete; an entry alone creates the store.
     */
    @NotNull
    private Map<String, SortedMap<String, byte[]>> writes = new HashMap<>();
    private volatile boolean finished;

    TransactionImpl(@NotNull final EnvironmentImpl env, final boolean readonly,
                    @NotNull final Map<String, SortedMap<String, byte[]>> snapshot, @NotNull final Deque<TransactionImpl> stack) {
        this.env = env;
        this.readonly = readonly;
        this.snapshot = snapshot;
        this.stack = stack;
    }

    @Override
    public boolean isReadonly() {
        return readonly;
    }

    @Override
    public boolean flush() {
        checkWritable();
        snapshot = env.publish(writes);
        writes = new HashMap<>();
        return true;
    }

    @Override
    public void abort() {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        env.ended(this);
    }

    boolean storeExists(@NotNull final String store) {
        checkActive();
        return snapshot.containsKey(store) || writes.containsKey(store);
    }

    void createStore(@NotNull final String store) {
        checkWritable();
        if (!writes.containsKey(store)) {
            writes.put(store, new TreeMap<String, byte[]>());
        }
    }

    @Nullable
    byte[] get(@NotNull final String store, @NotNull final String key) {
        checkActive();
        final SortedMap<String, byte[]> pending = writes.get(store);
        if (pending != null && pending.containsKey(key)) {
            return pending.get(key);
        }
        final SortedMap<String, byte[]> contents = snapshot.get(store);
        return contents == null ? null : contents.get(key);
    }

    void put(@NotNull final String store, @NotNull final String key, @Nullable final byte[] value) {
        createStore(store);
        writes.get(store).put(key, value);
    }

    @NotNull
    List<String> keys(@NotNull final String store) {
        checkActive();
        final SortedMap<String, byte[]> contents = snapshot.get(store);
        final TreeSet<String> result = contents == null ? new TreeSet<String>() : new TreeSet<>(contents.keySet());
        final SortedMap<String, byte[]> pending = writes.get(store);
        if (pending != null) {
            for (final Map.Entry<String, byte[]> entry : pending.entrySet()) {
                if (entry.getValue() == null) {
                    result.remove(entry.getKey());
                } else {
                    result.add(entry.getKey());
                }
            }
        }
        return new ArrayList<>(result);
    }

    private void checkActive() {
        if (finished) {
            throw new ExodusException("Transaction is finished");
        }
    }

    private void checkWritable() {
        checkActive();
        if (readonly) {
            throw new ExodusException("Transaction is read-only");
        }
    }
}
