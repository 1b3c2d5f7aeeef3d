// Stand-in for the engine's job that runs another job inside some context of a subclass.
package jetbrains.exodus.core.execution;

import org.jetbrains.annotations.NotNull;

public abstract class DecoratorJob extends Job {

    private Job decorated;

    protected DecoratorJob() {
    }

    protected DecoratorJob(@NotNull final Job decorated) {
        this.decorated = decorated;
    }

    @NotNull
    public abstract DecoratorJob newDecoratorJob(@NotNull Job job);

    @Override
    protected void execute() throws Throwable {
        decorated.execute();
    }
}
