// Stand-in for the engine's pool of named, started job processors.
package jetbrains.exodus.core.execution;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class ThreadJobProcessorPool {

    private static final Map<String, ThreadJobProcessor> processors = new HashMap<String, ThreadJobProcessor>();

    private ThreadJobProcessorPool() {
    }

    @NotNull
    public static synchronized ThreadJobProcessor getOrCreateJobProcessor(@NotNull final String name) {
        ThreadJobProcessor result = processors.get(name);
        if (result == null) {
            result = new ThreadJobProcessor(name);
            result.start();
            processors.put(name, result);
        }
        return result;
    }
}
