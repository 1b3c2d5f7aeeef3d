// Stand-in for the entity store's base exception.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.ExodusException;

public class EntityStoreException extends ExodusException {

    public EntityStoreException(final String message) {
        super(message);
    }
}
