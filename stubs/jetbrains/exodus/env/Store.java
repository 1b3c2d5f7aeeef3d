// Stand-in for the engine's store: a handle to a named sorted map of String keys to byte values.
package jetbrains.exodus.env;

import java.util.List;

import jetbrains.exodus.ExodusException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Store {

    @NotNull
    private final EnvironmentImpl env;
    @NotNull
    private final String name;

    Store(@NotNull final EnvironmentImpl env, @NotNull final String name) {
        this.env = env;
        this.name = name;
    }

    @NotNull
    public Environment getEnvironment() {
        return env;
    }

    @Nullable
    public byte[] get(@NotNull final Transaction txn, @NotNull final String key) {
        return own(txn).get(name, key);
    }

    /**
     * The array is kept as it is: don't change it afterwards.
     */
    public void put(@NotNull final Transaction txn, @NotNull final String key, @NotNull final byte[] value) {
        own(txn).put(name, key, value);
    }

    /**
     * Returns nothing here. The engine's put and delete report whether the store changed.
     */
    public void delete(@NotNull final Transaction txn, @NotNull final String key) {
        own(txn).put(name, key, null);
    }

    /**
     * Sorted keys.
     */
    @NotNull
    public List<String> getKeys(@NotNull final Transaction txn) {
        return own(txn).keys(name);
    }

    @NotNull
    private TransactionImpl own(@NotNull final Transaction txn) {
        if (!(txn instanceof TransactionImpl) || ((TransactionImpl) txn).env != env) {
            throw new ExodusException("Transaction of another environment");
        }
        return (TransactionImpl) txn;
    }
}
