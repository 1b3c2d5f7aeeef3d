// Stand-in for the virtual file system's rule for splitting file contents into clusters.
package jetbrains.exodus.vfs;

public abstract class ClusteringStrategy {

    /**
     * Size of every cluster; the last cluster of a file may be shorter.
     */
    public abstract int getClusterSize();

    public static class LinearClusteringStrategy extends ClusteringStrategy {

        private final int clusterSize;

        public LinearClusteringStrategy(final int clusterSize) {
            this.clusterSize = clusterSize;
        }

        @Override
        public int getClusterSize() {
            return clusterSize;
        }
    }
}
