// Stand-in for the session layer's entity, whose id and type stay readable after it was deleted.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntity extends Entity {
}
