// Stand-in for the engine's environment that knows each thread's current transaction.
package jetbrains.exodus.env;

import org.jetbrains.annotations.Nullable;

public interface ContextualEnvironment extends Environment {

    /**
     * The innermost transaction begun by the calling thread and not yet ended.
     */
    @Nullable
    Transaction getCurrentTransaction();
}
