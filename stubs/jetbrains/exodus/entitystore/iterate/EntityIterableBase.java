// Stand-in for the entity store's base of iterables read in a transaction.
package jetbrains.exodus.entitystore.iterate;

import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EntityIterableBase implements EntityIterable {

    public static final EntityIterableBase EMPTY = new EntityIterableBase(null) {

        @NotNull
        @Override
        public EntityIterator getIteratorImpl(@NotNull final PersistentStoreTransaction txn) {
            return EntityIteratorBase.EMPTY;
        }

        @NotNull
        @Override
        protected EntityIterableHandle getHandleImpl() {
            return new EntityIterableHandleBase(null) {

                @Override
                public void hashCode(@NotNull final EntityIterableHandleHash hash) {
                    hash.apply("empty");
                }
            };
        }
    };

    @Nullable
    private final PersistentStoreTransaction txn;

    protected EntityIterableBase(@Nullable final PersistentStoreTransaction txn) {
        this.txn = txn;
    }

    /** Iterates in the transaction given at construction; EMPTY has none and ignores it. */
    @NotNull
    @Override
    public EntityIterator iterator() {
        return getIteratorImpl(getTransaction());
    }

    @NotNull
    public abstract EntityIterator getIteratorImpl(@NotNull PersistentStoreTransaction txn);

    @NotNull
    protected abstract EntityIterableHandle getHandleImpl();

    public boolean isSortedById() {
        return true;
    }

    public boolean canBeCached() {
        return true;
    }

    public PersistentEntityStoreImpl getStore() {
        return txn == null ? null : txn.getStore();
    }

    public PersistentStoreTransaction getTransaction() {
        return txn;
    }
}
