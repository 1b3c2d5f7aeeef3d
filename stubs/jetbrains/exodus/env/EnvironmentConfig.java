// Stand-in for the engine's environment settings: values are only kept.
package jetbrains.exodus.env;

public class EnvironmentConfig {

    public static final EnvironmentConfig DEFAULT = new EnvironmentConfig();

    private volatile int gcFilesDeletionDelay = 5000;

    public int getGcFilesDeletionDelay() {
        return gcFilesDeletionDelay;
    }

    public void setGcFilesDeletionDelay(final int delay) {
        gcFilesDeletionDelay = delay;
    }

    /**
     * In kilobytes.
     */
    public long getLogFileSize() {
        // Fixed here; the engine's can be set.
        return 8192L;
    }
}
