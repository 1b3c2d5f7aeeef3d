// Stand-in for the entity store's entity: a typed id with named Comparable properties.
package jetbrains.exodus.entitystore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Entity {

    @NotNull
    EntityId getId();

    @NotNull
    String getType();

    @Nullable
    Comparable getProperty(@NotNull String name);

    /** Returns false if the property already had this value. */
    boolean setProperty(@NotNull String name, @NotNull Comparable value);

    /** Returns false if the entity was already gone. */
    boolean delete();
}
