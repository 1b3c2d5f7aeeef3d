// Stand-in for the engine's job: a unit of work run by a JobProcessor.
package jetbrains.exodus.core.execution;

import org.jetbrains.annotations.NotNull;

public abstract class Job {

    private JobProcessor processor;

    protected Job() {
    }

    /**
     * Queues the job on the processor at once.
     */
    protected Job(@NotNull final JobProcessor processor) {
        processor.queue(this);
    }

    public JobProcessor getProcessor() {
        return processor;
    }

    void setProcessor(@NotNull final JobProcessor processor) {
        this.processor = processor;
    }

    protected abstract void execute() throws Throwable;
}
