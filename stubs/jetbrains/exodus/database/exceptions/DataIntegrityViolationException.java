// Stand-in for the session layer's exception for a failed constraint check.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.EntityStoreException;

public class DataIntegrityViolationException extends EntityStoreException {

    public DataIntegrityViolationException(final String message) {
        super(message);
    }
}
