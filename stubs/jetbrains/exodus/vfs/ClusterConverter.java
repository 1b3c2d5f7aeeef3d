// Stand-in for the virtual file system's converter of stored clusters.
package jetbrains.exodus.vfs;

import jetbrains.exodus.ByteIterable;

import org.jetbrains.annotations.NotNull;

public interface ClusterConverter {

    /**
     * Turns a cluster as stored into its content.
     */
    @NotNull
    ByteIterable onRead(@NotNull ByteIterable raw);

    /**
     * Turns cluster content into what is stored.
     */
    @NotNull
    ByteIterable onWrite(@NotNull ByteIterable source);
}
