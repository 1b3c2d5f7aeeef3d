// Stand-in for the engine's environment: immutable published snapshots of sorted stores, each
// flush appended as one record to a journal file in the folder and replayed on open.
package jetbrains.exodus.env;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.gc.GarbageCollector;
import jetbrains.exodus.log.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnvironmentImpl implements ContextualEnvironment {

    @NotNull
    private final File dir;
    @NotNull
    private final File journal;
    private final EnvironmentConfig config = new EnvironmentConfig();
    private final GarbageCollector gc = new GarbageCollector();
    private final Log log = new Log();
    private final ThreadLocal<Deque<TransactionImpl>> threadTransactions = new ThreadLocal<Deque<TransactionImpl>>() {
        @Override
        protected Deque<TransactionImpl> initialValue() {
            return new ArrayDeque<TransactionImpl>();
        }
    };
    private final List<Runnable> safeTasks = new ArrayList<>();
    private int openTransactions = 0;
    /**
     * Store name -> contents; published maps are never changed.
     */
    @NotNull
    private Map<String, SortedMap<String, byte[]>> published;
    /**
     * Null once closed.
     */
    @Nullable
    private DataOutputStream journalOut;

    public EnvironmentImpl(@NotNull final File dir) {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new ExodusException("Can't create " + dir);
        }
        // A single journal file of whole flushes replaces the real Xodus log, which keeps data in
        // .xd files, so the folder holds different files than a real environment.
        journal = new File(dir, "journal.dat");
        try {
            published = replay();
            journalOut = openJournal(true);
        } catch (IOException e) {
            throw ExodusException.toExodusException(e);
        }
    }

    @NotNull
    public GarbageCollector getGC() {
        return gc;
    }

    @NotNull
    public Log getLog() {
        return log;
    }

    @Override
    public <T> T computeInTransaction(@NotNull final TransactionalComputable<T> computable) {
        final Transaction txn = beginTransaction();
        try {
            final T result = computable.compute(txn);
            // Flushes once and ignores the result, while real Xodus reverts and runs the
            // computable again for as long as flush returns false.
            txn.flush();
            return result;
        } finally {
            txn.abort();
        }
    }

    @Override
    public <T> T computeInReadonlyTransaction(@NotNull final TransactionalComputable<T> computable) {
        final Transaction txn = beginReadonlyTransaction();
        try {
            return computable.compute(txn);
        } finally {
            txn.abort();
        }
    }

    @Override
    public void executeInTransaction(@NotNull final TransactionalExecutable executable) {
        final Transaction txn = beginTransaction();
        try {
            executable.execute(txn);
            // Flushes once with no retry, unlike real Xodus, which runs the executable again after
            // a failed flush.
            txn.flush();
        } finally {
            txn.abort();
        }
    }

    @NotNull
    @Override
    public Transaction beginTransaction() {
        return begin(false);
    }

    @NotNull
    @Override
    public Transaction beginReadonlyTransaction() {
        return begin(true);
    }

    @Nullable
    @Override
    public Transaction getCurrentTransaction() {
        final Deque<TransactionImpl> stack = threadTransactions.get();
        synchronized (stack) {
            return stack.peek();
        }
    }

    @Nullable
    @Override
    public Store openStore(@NotNull final String name, @NotNull final StoreConfig config,
                           @NotNull final Transaction txn, final boolean creationRequired) {
        // The config argument is ignored here, while real Xodus uses it to set the store's layout,
        // such as whether keys may have duplicates.
        if (!(txn instanceof TransactionImpl) || ((TransactionImpl) txn).env != this) {
            throw new ExodusException("Transaction of another environment");
        }
        final TransactionImpl t = (TransactionImpl) txn;
        if (!t.storeExists(name)) {
            if (!creationRequired) {
                return null;
            }
            t.createStore(name);
        }
        return new Store(this, name);
    }

    @Override
    public synchronized void clear() {
        // There is no check for open transactions here, while real Xodus refuses to clear while a
        // transaction is in progress.
        checkOpen();
        published = Collections.emptyMap();
        try {
            journalOut.close();
            journalOut = openJournal(false);
        } catch (IOException e) {
            throw ExodusException.toExodusException(e);
        }
    }

    @Override
    public synchronized void close() {
        // Closes even while transactions are still open, while real Xodus by default throws an
        // ExodusException when transactions are unfinished.
        if (journalOut != null) {
            try {
                journalOut.close();
            } catch (IOException e) {
                throw ExodusException.toExodusException(e);
            } finally {
                journalOut = null;
            }
        }
    }

    @NotNull
    @Override
    public String getLocation() {
        return dir.getPath();
    }

    @NotNull
    @Override
    public EnvironmentConfig getEnvironmentConfig() {
        return config;
    }

    @NotNull
    @Override
    public EnvironmentStatistics getStatistics() {
        return new EnvironmentStatistics(dir);
    }

    @Override
    public void executeTransactionSafeTask(@NotNull final Runnable task) {
        synchronized (this) {
            if (openTransactions > 0) {
                safeTasks.add(task);
                return;
            }
        }
        task.run();
    }

    /**
     * Journals and publishes the writes, returns the new published state.
     */
    @NotNull
    synchronized Map<String, SortedMap<String, byte[]>> publish(@NotNull final Map<String, SortedMap<String, byte[]>> writes) {
        checkOpen();
        if (!writes.isEmpty()) {
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(writes.size());
                for (final Map.Entry<String, SortedMap<String, byte[]>> store : writes.entrySet()) {
                    out.writeUTF(store.getKey());
                    out.writeInt(store.getValue().size());
                    for (final Map.Entry<String, byte[]> entry : store.getValue().entrySet()) {
                        out.writeUTF(entry.getKey());
                        final byte[] value = entry.getValue();
                        out.writeInt(value == null ? -1 : value.length);
                        if (value != null) {
                            out.write(value);
                        }
                    }
                }
                journalOut.writeInt(bytes.size());
                bytes.writeTo(journalOut);
                journalOut.flush();
            } catch (IOException e) {
                throw ExodusException.toExodusException(e);
            }
            published = apply(published, writes);
        }
        return published;
    }

    void ended(@NotNull final TransactionImpl txn) {
        synchronized (txn.stack) {
            txn.stack.remove(txn);
        }
        final List<Runnable> tasks;
        synchronized (this) {
            if (--openTransactions > 0 || safeTasks.isEmpty()) {
                return;
            }
            tasks = new ArrayList<>(safeTasks);
            safeTasks.clear();
        }
        for (final Runnable task : tasks) {
            task.run();
        }
    }

    @NotNull
    private TransactionImpl begin(final boolean readonly) {
        final Deque<TransactionImpl> stack = threadTransactions.get();
        final TransactionImpl txn;
        synchronized (this) {
            checkOpen();
            txn = new TransactionImpl(this, readonly, published, stack);
            ++openTransactions;
        }
        synchronized (stack) {
            stack.push(txn);
        }
        return txn;
    }

    private void checkOpen() {
        if (journalOut == null) {
            throw new ExodusException("Environment is closed: " + dir);
        }
    }

    @NotNull
    private DataOutputStream openJournal(final boolean append) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(journal, append)));
    }

    @NotNull
    private Map<String, SortedMap<String, byte[]>> replay() throws IOException {
        Map<String, SortedMap<String, byte[]>> state = Collections.emptyMap();
        if (!journal.exists()) {
            return state;
        }
        long valid = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(journal)))) {
            while (true) {
                final byte[] record = new byte[in.readInt()];
                in.readFully(record);
                final DataInputStream recordIn = new DataInputStream(new ByteArrayInputStream(record));
                final Map<String, SortedMap<String, byte[]>> writes = new HashMap<>();
                for (int stores = recordIn.readInt(); stores > 0; --stores) {
                    final SortedMap<String, byte[]> store = new TreeMap<>();
                    writes.put(recordIn.readUTF(), store);
                    for (int entries = recordIn.readInt(); entries > 0; --entries) {
                        final String key = recordIn.readUTF();
                        final int length = recordIn.readInt();
                        byte[] value = null;
                        if (length >= 0) {
                            value = new byte[length];
                            recordIn.readFully(value);
                        }
                        store.put(key, value);
                    }
                }
                state = apply(state, writes);
                valid += 4 + record.length;
            }
        } catch (EOFException ignore) {
            // the end, or a record cut short by a crash
        }
        if (valid < journal.length()) {
            try (RandomAccessFile file = new RandomAccessFile(journal, "rw")) {
                file.setLength(valid);
            }
        }
        return state;
    }

    @NotNull
    private static Map<String, SortedMap<String, byte[]>> apply(@NotNull final Map<String, SortedMap<String, byte[]>> base,
                                                                @NotNull final Map<String, SortedMap<String, byte[]>> writes) {
        final Map<String, SortedMap<String, byte[]>> result = new HashMap<>(base);
        for (final Map.Entry<String, SortedMap<String, byte[]>> store : writes.entrySet()) {
            final SortedMap<String, byte[]> old = base.get(store.getKey());
            final SortedMap<String, byte[]> contents = old == null ? new TreeMap<String, byte[]>() : new TreeMap<>(old);
            for (final Map.Entry<String, byte[]> entry : store.getValue().entrySet()) {
                if (entry.getValue() == null) {
                    contents.remove(entry.getKey());
                } else {
                    contents.put(entry.getKey(), entry.getValue());
                }
            }
            result.put(store.getKey(), contents);
        }
        return result;
    }
}
