// Stand-in for the engine's string settings kept in a store, each access in its own transaction.
package jetbrains.exodus.entitystore;

import java.nio.charset.StandardCharsets;

import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.Transaction;
import jetbrains.exodus.env.TransactionalComputable;
import jetbrains.exodus.env.TransactionalExecutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Settings {

    private Settings() {
    }

    @Nullable
    public static String get(@NotNull final Store store, @NotNull final String key) {
        final byte[] value = store.getEnvironment().computeInReadonlyTransaction(new TransactionalComputable<byte[]>() {
            @Override
            public byte[] compute(@NotNull final Transaction txn) {
                return store.get(txn, key);
            }
        });
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public static void set(@NotNull final Store store, @NotNull final String key, @NotNull final String value) {
        store.getEnvironment().executeInTransaction(new TransactionalExecutable() {
            @Override
            public void execute(@NotNull final Transaction txn) {
                store.put(txn, key, value.getBytes(StandardCharsets.UTF_8));
            }
        });
    }
}
