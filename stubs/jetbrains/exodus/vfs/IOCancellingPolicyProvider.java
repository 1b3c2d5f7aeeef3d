// Stand-in for the virtual file system's source of cancelling policies.
package jetbrains.exodus.vfs;

import org.jetbrains.annotations.NotNull;

public interface IOCancellingPolicyProvider {

    @NotNull
    IOCancellingPolicy getPolicy();
}
