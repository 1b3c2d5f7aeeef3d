// Stand-in for the session layer's record of one changed entity.
package jetbrains.exodus.database;

import org.jetbrains.annotations.NotNull;

public interface TransientEntityChange {

    @NotNull
    TransientEntity getTransientEntity();

    @NotNull
    EntityChangeType getChangeType();
}
