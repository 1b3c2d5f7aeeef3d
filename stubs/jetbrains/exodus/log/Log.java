// Stand-in for the engine's log: only its identity, unique per environment instance.
package jetbrains.exodus.log;

import java.util.concurrent.atomic.AtomicInteger;

public class Log {

    private static final AtomicInteger IDENTITIES = new AtomicInteger();

    private final int identity = IDENTITIES.incrementAndGet();

    public int getIdentity() {
        return identity;
    }
}
