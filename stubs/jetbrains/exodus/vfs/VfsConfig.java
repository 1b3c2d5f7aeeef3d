// Stand-in for the virtual file system's settings.
package jetbrains.exodus.vfs;

import org.jetbrains.annotations.NotNull;

public class VfsConfig {

    @NotNull
    private ClusteringStrategy clusteringStrategy = new ClusteringStrategy.LinearClusteringStrategy(4096);

    @NotNull
    public ClusteringStrategy getClusteringStrategy() {
        return clusteringStrategy;
    }

    public void setClusteringStrategy(@NotNull final ClusteringStrategy strategy) {
        clusteringStrategy = strategy;
    }
}
