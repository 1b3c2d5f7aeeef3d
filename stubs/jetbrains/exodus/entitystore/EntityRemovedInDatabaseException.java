// Stand-in for the entity store's exception for an entity missing from a transaction's view.
package jetbrains.exodus.entitystore;

public class EntityRemovedInDatabaseException extends EntityStoreException {

    public EntityRemovedInDatabaseException(final String message) {
        super(message);
    }
}
