// Stand-in for the entity store's entity id: entity type id plus local id within the type.
package jetbrains.exodus.entitystore;

public interface EntityId {

    int getTypeId();

    long getLocalId();
}
