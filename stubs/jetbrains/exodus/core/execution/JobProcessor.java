// Stand-in for the engine's job processor.
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JobProcessor {

    /**
     * Queues the job with the given priority; higher priority runs first. Returns false once
     * the processor is finished.
     */
    boolean queue(@NotNull Job job, @NotNull Priority priority);

    default boolean queue(@NotNull final Job job) {
        return queue(job, Priority.normal);
    }

    /**
     * Queues the job after the given delay.
     */
    boolean queueIn(@NotNull Job job, long millis);

    @Nullable
    Job getCurrentJob();

    void start();

    /**
     * Stops taking jobs, drops the queued and timed ones and waits for the running one.
     */
    void finish();

    boolean isFinished();

    /**
     * Jobs queued, timed or running.
     */
    int pendingJobs();

    void setExceptionHandler(@Nullable JobProcessorExceptionHandler handler);

    @Nullable
    JobProcessorExceptionHandler getExceptionHandler();

    /**
     * Queues the latch job and waits until it is released or the timeout passes.
     */
    default boolean waitForLatchJob(@NotNull final LatchJob job, final long timeout, @NotNull final Priority priority) {
        if (!queue(job, priority)) {
            return false;
        }
        try {
            return job.await(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
