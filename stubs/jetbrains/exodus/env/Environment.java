// Stand-in for the engine's environment: named stores read and written in transactions.
package jetbrains.exodus.env;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Environment {

    /**
     * Begins a transaction, computes, flushes and ends the transaction.
     */
    <T> T computeInTransaction(@NotNull TransactionalComputable<T> computable);

    <T> T computeInReadonlyTransaction(@NotNull TransactionalComputable<T> computable);

    void executeInTransaction(@NotNull TransactionalExecutable executable);

    @NotNull
    Transaction beginTransaction();

    @NotNull
    Transaction beginReadonlyTransaction();

    /**
     * Null when the store does not exist and creationRequired is false.
     */
    @Nullable
    Store openStore(@NotNull String name, @NotNull StoreConfig config, @NotNull Transaction txn, boolean creationRequired);

    /**
     * Drops every store with its data.
     */
    void clear();

    void close();

    @NotNull
    String getLocation();

    @NotNull
    EnvironmentConfig getEnvironmentConfig();

    @NotNull
    EnvironmentStatistics getStatistics();

    /**
     * Runs the task now if no transaction is open, otherwise when the last open one ends.
     */
    void executeTransactionSafeTask(@NotNull Runnable task);
}
