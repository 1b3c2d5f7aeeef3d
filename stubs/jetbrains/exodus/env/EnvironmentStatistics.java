// Stand-in for the engine's environment statistics: only the disk usage of its folder.
package jetbrains.exodus.env;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class EnvironmentStatistics {

    public enum Type {
        DISK_USAGE
    }

    @NotNull
    private final File dir;

    EnvironmentStatistics(@NotNull final File dir) {
        this.dir = dir;
    }

    /**
     * Ignores the type argument, while real Xodus keeps a separate item for each type.
     */
    @NotNull
    public Item getStatisticsItem(@NotNull final Type type) {
        long total = 0;
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                total += file.length();
            }
        }
        return new Item(total);
    }

    public static class Item {

        private final long total;

        Item(final long total) {
            this.total = total;
        }

        public long getTotal() {
            return total;
        }
    }
}
