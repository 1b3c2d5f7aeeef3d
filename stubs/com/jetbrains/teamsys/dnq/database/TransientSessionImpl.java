// Stand-in for the session layer's writable session: records entity changes and reports them at flush.
package com.jetbrains.teamsys.dnq.database;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

import org.jetbrains.annotations.NotNull;

final class TransientSessionImpl implements TransientStoreSession {

    @NotNull
    private final TransientEntityStoreImpl store;
    @NotNull
    private final PersistentStoreTransaction txn;
    /** Unflushed changes, one per entity, in order of first change. */
    @NotNull
    private final Map<EntityId, TransientEntityChange> changes = new LinkedHashMap<EntityId, TransientEntityChange>();

    TransientSessionImpl(@NotNull final TransientEntityStoreImpl store, @NotNull final PersistentStoreTransaction txn) {
        this.store = store;
        this.txn = txn;
    }

    @NotNull
    @Override
    public Entity getEntity(@NotNull final EntityId id) {
        return new TransientEntityImpl(txn.getEntity(id), this);
    }

    @Override
    public void revert() {
        changes.clear();
        txn.revert();
    }

    @Override
    public void abort() {
        changes.clear();
        txn.abort();
        store.unregisterStoreSession(this);
    }

    @NotNull
    @Override
    public TransientEntity newEntity(@NotNull final String entityType) {
        final TransientEntityImpl entity = new TransientEntityImpl(txn.newEntity(entityType), this);
        entityChanged(entity, EntityChangeType.ADD);
        return entity;
    }

    @Override
    public boolean flush() {
        final Set<TransientEntityChange> changed = new LinkedHashSet<TransientEntityChange>(changes.values());
        final Iterable<TransientStoreSessionListener> listeners = store.getListeners();
        for (final TransientStoreSessionListener listener : listeners) {
            listener.beforeFlushBeforeConstraints(this, changed);
        }
        for (final TransientStoreSessionListener listener : listeners) {
            listener.beforeFlushAfterConstraints(this, changed);
        }
        final boolean result = txn.flush();
        for (final TransientStoreSessionListener listener : listeners) {
            listener.flushed(this, changed);
        }
        changes.clear();
        return result;
    }

    /** An UPDATE does not replace an earlier change of the entity; ADD and REMOVE do. */
    void entityChanged(@NotNull final TransientEntity entity, @NotNull final EntityChangeType changeType) {
        final EntityId id = entity.getId();
        if (changeType != EntityChangeType.UPDATE || !changes.containsKey(id)) {
            changes.put(id, new Change(entity, changeType));
        }
    }

    private static final class Change implements TransientEntityChange {

        @NotNull
        private final TransientEntity entity;
        @NotNull
        private final EntityChangeType changeType;

        private Change(@NotNull final TransientEntity entity, @NotNull final EntityChangeType changeType) {
            this.entity = entity;
            this.changeType = changeType;
        }

        @NotNull
        @Override
        public TransientEntity getTransientEntity() {
            return entity;
        }

        @NotNull
        @Override
        public EntityChangeType getChangeType() {
            return changeType;
        }
    }
}
