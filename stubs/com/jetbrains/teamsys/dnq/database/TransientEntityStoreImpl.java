// Stand-in for the session layer's store: per-thread sessions over an entity store, plus flush listeners.
package com.jetbrains.teamsys.dnq.database;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransientEntityStoreImpl implements TransientEntityStore {

    @NotNull
    private final PersistentEntityStoreImpl persistentStore;
    @NotNull
    private final ThreadLocal<TransientStoreSession> threadSession = new ThreadLocal<TransientStoreSession>();
    @NotNull
    private final List<TransientStoreSessionListener> listeners = new CopyOnWriteArrayList<TransientStoreSessionListener>();

    public TransientEntityStoreImpl(@NotNull final PersistentEntityStoreImpl persistentStore) {
        this.persistentStore = persistentStore;
    }

    @NotNull
    public PersistentEntityStoreImpl getPersistentStore() {
        return persistentStore;
    }

    @Nullable
    @Override
    public TransientStoreSession getThreadSession() {
        return threadSession.get();
    }

    /** Begins a writable session over a new store transaction and makes it the thread's session. */
    @NotNull
    @Override
    public TransientStoreSession beginSession() {
        checkNoOtherSession(null);
        final TransientSessionImpl session = new TransientSessionImpl(this, persistentStore.beginTransaction());
        registerStoreSession(session);
        return session;
    }

    @Override
    public void addListener(@NotNull final TransientStoreSessionListener listener) {
        listeners.add(listener);
    }

    /** Makes the session the calling thread's one; throws if the thread already has another. */
    public void registerStoreSession(@NotNull final TransientStoreSession session) {
        checkNoOtherSession(session);
        threadSession.set(session);
    }

    public void unregisterStoreSession(@NotNull final TransientStoreSession session) {
        if (threadSession.get() == session) {
            threadSession.remove();
        }
    }

    @NotNull
    List<TransientStoreSessionListener> getListeners() {
        return listeners;
    }

    private void checkNoOtherSession(@Nullable final TransientStoreSession session) {
        final TransientStoreSession current = threadSession.get();
        if (current != null && current != session) {
            throw new IllegalStateException("Thread " + Thread.currentThread().getName() + " already has a session");
        }
    }
}
