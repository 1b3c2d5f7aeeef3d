// Stand-in for the session layer's entity: wraps a store entity and records its changes in the session.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TransientEntityImpl implements TransientEntity {

    @NotNull
    private final Entity entity;
    /** Null for a read-only session, whose entities record nothing. */
    @Nullable
    private final TransientSessionImpl session;

    TransientEntityImpl(@NotNull final Entity entity, @Nullable final TransientSessionImpl session) {
        this.entity = entity;
        this.session = session;
    }

    @NotNull
    @Override
    public EntityId getId() {
        return entity.getId();
    }

    /** Entity types are store-wide, so this works after deletion too. */
    @NotNull
    @Override
    public String getType() {
        return entity.getType();
    }

    @Nullable
    @Override
    public Comparable getProperty(@NotNull final String name) {
        return entity.getProperty(name);
    }

    @Override
    public boolean setProperty(@NotNull final String name, @NotNull final Comparable value) {
        return record(entity.setProperty(name, value), EntityChangeType.UPDATE);
    }

    @Override
    public boolean delete() {
        return record(entity.delete(), EntityChangeType.REMOVE);
    }

    private boolean record(final boolean changed, @NotNull final EntityChangeType changeType) {
        if (changed && session != null) {
            session.entityChanged(this, changeType);
        }
        return changed;
    }
}
