/*
 * Gives VFS I/O one fixed cancelling policy tied to a text index manager. needToCancel reads
 * manager.isFinished() each time it is asked. doCancel throws an ExodusException, so an operation
 * that is cancelled ends with that exception.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.vfs.IOCancellingPolicy;
import jetbrains.exodus.vfs.IOCancellingPolicyProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Cancels waiting for the index and reading it once the manager is finished.
 */
final class CancellingPolicyProvider implements IOCancellingPolicyProvider {

    @NotNull
    private final IOCancellingPolicy policy;

    CancellingPolicyProvider(@NotNull final TextIndexManagerImpl manager) {
        policy = new IOCancellingPolicy() {
            @Override
            public boolean needToCancel() {
                // The manager's state is read on every call rather than captured once, so
                // finishing the manager affects I/O that has already started.
                return manager.isFinished();
            }

            @Override
            public void doCancel() {
                throw new ExodusException("Text index manager is finished");
            }
        };
    }

    @NotNull
    @Override
    public IOCancellingPolicy getPolicy() {
        return policy;
    }
}
