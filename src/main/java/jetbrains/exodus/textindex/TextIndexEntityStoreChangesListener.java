/*
 * Feeds entity changes from a flushed transient store session into the text index. The constructor
 * starts the index manager when it is a TextIndexManagerBase. Of the session callbacks, only
 * flushed does any work: it passes the change set to indexChanges. indexChanges keeps only
 * entities whose type has text-index metadata and splits their ids into removed and otherwise
 * changed. It then reindexes the changed ids that were not also removed, and afterwards deletes
 * the removed ones.
 */
package jetbrains.exodus.textindex;

import java.util.Set;

import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.EntityId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextIndexEntityStoreChangesListener implements TransientStoreSessionListener {

    private @NotNull
    final TextIndexMetaData _textIndexMetaData;
    private @NotNull final TextIndexManager _textIndexManager;

    public TextIndexEntityStoreChangesListener(@NotNull TextIndexMetaData textIndexMetaData, @NotNull final TextIndexManager textIndexManager) {
        _textIndexMetaData = textIndexMetaData;
        _textIndexManager = textIndexManager;
        // Only a TextIndexManagerBase is started here, so building the listener is enough to make
        // such a manager run; other implementations are used exactly as passed in.
        if (textIndexManager instanceof TextIndexManagerBase)
            ((TextIndexManagerBase) textIndexManager).start();
    }

    @Override
    public void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities) {
    }

    @Override
    public void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities) {
    }

    @Override
    public void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> exceptions) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void flushed(@NotNull TransientStoreSession session,
                        @Nullable Set<TransientEntityChange> changedEntities) {
        indexChanges(changedEntities);
    }

    @SuppressWarnings("unchecked")
    private void indexChanges(@Nullable final Set<TransientEntityChange> changedEntities) {
        if (changedEntities != null) {
            // Ids are gathered into sets first, so an entity touched by several changes in one
            // flush is indexed or deleted just once.
            final Set<EntityId> deletedIds = new HashSetDecorator();
            final Set<EntityId> changedIds = new HashSetDecorator();
            for (final TransientEntityChange change : changedEntities) {
                final TransientEntity entity = change.getTransientEntity();
                final String entityType = entity.getType();
                final TextIndexEntityMetaData metaData = _textIndexMetaData.getEntityMetaData(entityType);
                // An entity type with no text-index metadata is not indexed, so its changes are
                // dropped here.
                if (metaData != null) {
                    final EntityId id = entity.getId();
                    // Every change type other than REMOVE, including additions and updates, goes
                    // into changedIds.
                    if (change.getChangeType() == EntityChangeType.REMOVE) {
                        deletedIds.add(id);
                    } else {
                        changedIds.add(id);
                    }
                }
            }
            for (final EntityId id : changedIds) {
                // For example, if A was updated and B was both updated and removed in the same
                // flush, only A is reindexed, and B is handled solely by the delete loop below.
                if (!deletedIds.contains(id)) { // exclude possibly deleted and re-added
                    _textIndexManager.indexDocument(id, true);
                }
            }
            // Deletions run after all reindexing, so a removed id ends this method deleted from
            // the index.
            for (final EntityId id : deletedIds) {
                _textIndexManager.deleteDocument(id);
            }
        }
    }

}
