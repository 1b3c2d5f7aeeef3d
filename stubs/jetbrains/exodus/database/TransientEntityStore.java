// Stand-in for the session layer's store: one session per thread, over an entity store.
package jetbrains.exodus.database;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransientEntityStore {

    @Nullable
    TransientStoreSession getThreadSession();

    @NotNull
    TransientStoreSession beginSession();

    void addListener(@NotNull TransientStoreSessionListener listener);
}
