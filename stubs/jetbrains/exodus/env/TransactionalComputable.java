// Stand-in for the engine's computation run inside a transaction.
package jetbrains.exodus.env;

import org.jetbrains.annotations.NotNull;

public interface TransactionalComputable<T> {

    T compute(@NotNull Transaction txn);
}
