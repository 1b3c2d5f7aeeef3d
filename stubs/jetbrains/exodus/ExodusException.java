// Stand-in for the engine's unchecked exception.
package jetbrains.exodus;

import org.jetbrains.annotations.NotNull;

public class ExodusException extends RuntimeException {

    public ExodusException(final String message) {
        super(message);
    }

    public ExodusException(@NotNull final Throwable cause) {
        super(cause);
    }

    @NotNull
    public static RuntimeException toExodusException(@NotNull final Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new ExodusException(e);
    }
}
