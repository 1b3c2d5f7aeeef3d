// Stand-in for the entity store's entity id value class.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase;

import org.jetbrains.annotations.NotNull;

public final class PersistentEntityId implements EntityId {

    private final int typeId;
    private final long localId;

    public PersistentEntityId(final int typeId, final long localId) {
        this.typeId = typeId;
        this.localId = localId;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public long getLocalId() {
        return localId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PersistentEntityId)) {
            return false;
        }
        final PersistentEntityId that = (PersistentEntityId) obj;
        return typeId == that.typeId && localId == that.localId;
    }

    @Override
    public int hashCode() {
        return 31 * typeId + (int) (localId ^ (localId >>> 32));
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        toString(builder);
        return builder.toString();
    }

    public void toString(@NotNull final StringBuilder builder) {
        builder.append(typeId).append('-').append(localId);
    }

    public void toHash(@NotNull final EntityIterableHandleBase.EntityIterableHandleHash hash) {
        hash.apply(Integer.toString(typeId));
        hash.applyDelimiter();
        hash.apply(Long.toString(localId));
    }
}
