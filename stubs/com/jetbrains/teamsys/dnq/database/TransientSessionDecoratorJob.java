// Stand-in for the session layer's job decorator: runs a job in a read-only session of the worker thread.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

import org.jetbrains.annotations.NotNull;

public class TransientSessionDecoratorJob extends DecoratorJob {

    @NotNull
    private final TransientEntityStoreImpl store;

    public TransientSessionDecoratorJob(@NotNull final TransientEntityStoreImpl store) {
        this.store = store;
    }

    private TransientSessionDecoratorJob(@NotNull final TransientEntityStoreImpl store, @NotNull final Job job) {
        super(job);
        this.store = store;
    }

    @NotNull
    @Override
    public DecoratorJob newDecoratorJob(@NotNull final Job job) {
        return new TransientSessionDecoratorJob(store, job);
    }

    @Override
    protected void execute() throws Throwable {
        final PersistentStoreTransaction txn = store.getPersistentStore().beginReadonlyTransaction();
        try {
            final ReadOnlyTransientSession session = new ReadOnlyTransientSession(store, txn);
            store.registerStoreSession(session);
            try {
                super.execute();
            } finally {
                session.abort();
            }
        } finally {
            txn.abort();
        }
    }
}
