// Stand-in for the engine's transaction: a snapshot of the environment plus pending writes.
package jetbrains.exodus.env;

public interface Transaction {

    boolean isReadonly();

    /**
     * Publishes the pending writes atomically. The transaction stays usable and then sees the
     * latest published state. Always true here (no conflict detection); throws if read-only.
     */
    boolean flush();

    /**
     * Ends the transaction, dropping what was not flushed. Does nothing if already finished.
     */
    void abort();
}
