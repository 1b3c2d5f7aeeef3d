// Stand-in for the engine's store configuration; the stand-in ignores its meaning.
package jetbrains.exodus.env;

public final class StoreConfig {

    public static final StoreConfig WITHOUT_DUPLICATES = new StoreConfig();
    public static final StoreConfig WITHOUT_DUPLICATES_WITH_PREFIXING = new StoreConfig();

    private StoreConfig() {
    }
}
