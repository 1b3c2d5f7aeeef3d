// Stand-in for the engine's handler of failed jobs.
package jetbrains.exodus.core.execution;

public interface JobProcessorExceptionHandler {

    void handle(JobProcessor processor, Job job, Throwable t);
}
