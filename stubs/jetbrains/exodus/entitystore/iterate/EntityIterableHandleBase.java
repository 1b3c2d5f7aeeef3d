// Stand-in for the entity store's base of iterable handles: a printable, hashable description.
package jetbrains.exodus.entitystore.iterate;

import jetbrains.exodus.entitystore.EntityIterableHandle;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EntityIterableHandleBase implements EntityIterableHandle {

    /** The store is not needed by the stand-in. */
    protected EntityIterableHandleBase(@Nullable final PersistentEntityStoreImpl store) {
    }

    public void toString(@NotNull final StringBuilder builder) {
    }

    public abstract void hashCode(@NotNull EntityIterableHandleHash hash);

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        toString(builder);
        return builder.toString();
    }

    /** Collects the applied parts as text. */
    public static class EntityIterableHandleHash {

        @NotNull
        private final StringBuilder builder = new StringBuilder();

        public void apply(@NotNull final String s) {
            builder.append(s);
        }

        public void applyDelimiter() {
            builder.append('-');
        }
    }
}
