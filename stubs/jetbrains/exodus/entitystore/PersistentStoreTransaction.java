// Stand-in for the entity store's transaction: a snapshot view plus a log of own writes replayed at flush.
package jetbrains.exodus.entitystore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistentStoreTransaction implements StoreTransaction {

    @NotNull
    private final PersistentEntityStoreImpl store;
    /** Transaction stack of the thread that began this one. */
    @NotNull
    private final Deque<PersistentStoreTransaction> threadTxns;
    private final boolean readonly;
    @NotNull
    private final List<Write> writes = new ArrayList<Write>();
    /**
     * The published state this transaction is based on; a private copy with the writes applied
     * while there are unflushed writes.
     */
    @NotNull
    private Map<PersistentEntityId, Map<String, Comparable>> view;

    PersistentStoreTransaction(@NotNull final PersistentEntityStoreImpl store,
                               @NotNull final Deque<PersistentStoreTransaction> threadTxns,
                               final boolean readonly) {
        this.store = store;
        this.threadTxns = threadTxns;
        this.readonly = readonly;
        view = store.getSnapshot();
    }

    @NotNull
    public PersistentEntityStoreImpl getStore() {
        return store;
    }

    @NotNull
    @Override
    public Entity getEntity(@NotNull final EntityId id) {
        final PersistentEntityId key = new PersistentEntityId(id.getTypeId(), id.getLocalId());
        if (!view.containsKey(key)) {
            throw new EntityRemovedInDatabaseException("Entity " + key + " is not in the transaction's view");
        }
        return new PersistentEntity(this, key);
    }

    @NotNull
    @Override
    public Entity newEntity(@NotNull final String entityType) {
        final PersistentEntityId id = new PersistentEntityId(store.getEntityTypeId(this, entityType, true), store.newLocalId());
        write(new Write(WriteKind.CREATE, id, null, null));
        return new PersistentEntity(this, id);
    }

    @Override
    public boolean isReadonly() {
        return readonly;
    }

    @Override
    public boolean flush() {
        // Always returns true, because the writes are replayed onto the latest published state and
        // so never conflict with a concurrent flush; real Xodus returns false when changes
        // conflict, and the caller must then revert and retry.
        view = store.publish(writes);
        writes.clear();
        return true;
    }

    @Override
    public void abort() {
        writes.clear();
        threadTxns.removeLastOccurrence(this);
    }

    @Override
    public void revert() {
        writes.clear();
        view = store.getSnapshot();
    }

    /** Ids of the entities of the type in this transaction's view, ordered by local id. */
    @NotNull
    public List<EntityId> getEntityIds(final int entityTypeId) {
        final List<Long> localIds = new ArrayList<Long>();
        for (final PersistentEntityId id : view.keySet()) {
            if (id.getTypeId() == entityTypeId) {
                localIds.add(id.getLocalId());
            }
        }
        Collections.sort(localIds);
        final List<EntityId> result = new ArrayList<EntityId>(localIds.size());
        for (final Long localId : localIds) {
            result.add(new PersistentEntityId(entityTypeId, localId));
        }
        return result;
    }

    @Nullable
    Comparable getProperty(@NotNull final PersistentEntityId id, @NotNull final String name) {
        final Map<String, Comparable> properties = view.get(id);
        return properties == null ? null : properties.get(name);
    }

    boolean setProperty(@NotNull final PersistentEntityId id, @NotNull final String name, @NotNull final Comparable value) {
        final Map<String, Comparable> properties = view.get(id);
        if (properties == null) {
            throw new EntityRemovedInDatabaseException("Entity " + id + " is not in the transaction's view");
        }
        if (value.equals(properties.get(name))) {
            return false;
        }
        write(new Write(WriteKind.SET, id, name, value));
        return true;
    }

    boolean deleteEntity(@NotNull final PersistentEntityId id) {
        if (!view.containsKey(id)) {
            return false;
        }
        write(new Write(WriteKind.DELETE, id, null, null));
        return true;
    }

    private void write(@NotNull final Write write) {
        if (readonly) {
            throw new EntityStoreException("Cannot write in a read-only transaction");
        }
        if (writes.isEmpty()) {
            view = new HashMap<PersistentEntityId, Map<String, Comparable>>(view);
        }
        write.applyTo(view);
        writes.add(write);
    }

    enum WriteKind {
        CREATE, SET, DELETE
    }

    static final class Write {

        @NotNull
        private final WriteKind kind;
        @NotNull
        private final PersistentEntityId id;
        @Nullable
        private final String name;
        @Nullable
        private final Comparable value;

        private Write(@NotNull final WriteKind kind, @NotNull final PersistentEntityId id,
                      @Nullable final String name, @Nullable final Comparable value) {
            this.kind = kind;
            this.id = id;
            this.name = name;
            this.value = value;
        }

        /** Setting a property of an entity that is gone (deleted by a concurrent flush) does nothing. */
        void applyTo(@NotNull final Map<PersistentEntityId, Map<String, Comparable>> entities) {
            switch (kind) {
                case CREATE:
                    entities.put(id, Collections.<String, Comparable>emptyMap());
                    break;
                case SET:
                    final Map<String, Comparable> properties = entities.get(id);
                    if (properties != null) {
                        final Map<String, Comparable> changed = new HashMap<String, Comparable>(properties);
                        changed.put(name, value);
                        entities.put(id, Collections.unmodifiableMap(changed));
                    }
                    break;
                default:
                    entities.remove(id);
            }
        }
    }
}
