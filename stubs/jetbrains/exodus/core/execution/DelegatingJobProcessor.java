// Stand-in for the engine's job processor that runs its jobs on the thread of another one, with
// its own started and finished state and exception handler.
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DelegatingJobProcessor<T extends ThreadJobProcessor> implements JobProcessor {

    @NotNull
    private final T delegate;
    private boolean started;
    private volatile boolean finished;
    private volatile JobProcessorExceptionHandler exceptionHandler;

    protected DelegatingJobProcessor(@NotNull final T delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean queue(@NotNull final Job job, @NotNull final Priority priority) {
        return !finished && delegate.push(job, priority, this, 0);
    }

    @Override
    public boolean queueIn(@NotNull final Job job, final long millis) {
        return !finished && delegate.push(job, Priority.normal, this, System.currentTimeMillis() + millis);
    }

    @Nullable
    @Override
    public Job getCurrentJob() {
        return delegate.getCurrentJob(this);
    }

    @Override
    public void start() {
        synchronized (this) {
            if (started || finished) {
                return;
            }
            started = true;
        }
        processorStarted();
    }

    /**
     * Called once, on the first start().
     */
    protected void processorStarted() {
    }

    @Override
    public void finish() {
        finished = true;
        delegate.drop(this);
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public int pendingJobs() {
        return delegate.pendingJobs(this);
    }

    @Override
    public void setExceptionHandler(@Nullable final JobProcessorExceptionHandler handler) {
        exceptionHandler = handler;
    }

    @Nullable
    @Override
    public JobProcessorExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }
}
