// Stand-in for the engine's action run inside a transaction.
package jetbrains.exodus.env;

import org.jetbrains.annotations.NotNull;

public interface TransactionalExecutable {

    void execute(@NotNull Transaction txn);
}
