// Stand-in for the engine's garbage collector: it only keeps the processor it is given.
package jetbrains.exodus.gc;

import jetbrains.exodus.core.execution.JobProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GarbageCollector {

    @Nullable
    private volatile JobProcessor cleanerJobProcessor;

    public void setCleanerJobProcessor(@NotNull final JobProcessor processor) {
        cleanerJobProcessor = processor;
    }
}
