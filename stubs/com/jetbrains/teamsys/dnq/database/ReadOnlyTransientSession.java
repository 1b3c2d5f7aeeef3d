// Stand-in for the session layer's read-only session over a store transaction it does not own.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

import org.jetbrains.annotations.NotNull;

public class ReadOnlyTransientSession implements TransientStoreSession {

    @NotNull
    private final TransientEntityStoreImpl store;
    @NotNull
    private final PersistentStoreTransaction txn;

    public ReadOnlyTransientSession(@NotNull final TransientEntityStoreImpl store, @NotNull final PersistentStoreTransaction txn) {
        this.store = store;
        this.txn = txn;
    }

    @NotNull
    @Override
    public Entity getEntity(@NotNull final EntityId id) {
        return new TransientEntityImpl(txn.getEntity(id), null);
    }

    /** Moves the borrowed transaction to the latest published state. */
    @Override
    public void revert() {
        txn.revert();
    }

    /** Only unregisters the session; the borrowed transaction stays open. */
    @Override
    public void abort() {
        store.unregisterStoreSession(this);
    }

    @NotNull
    @Override
    public TransientEntity newEntity(@NotNull final String entityType) {
        throw new UnsupportedOperationException("Read-only session");
    }

    @Override
    public boolean flush() {
        throw new UnsupportedOperationException("Read-only session");
    }
}
