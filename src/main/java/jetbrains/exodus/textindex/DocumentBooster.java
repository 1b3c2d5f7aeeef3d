package jetbrains.exodus.textindex;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

public interface DocumentBooster {

    /**
    * Returns document boost value. Default value is {@code 1.0F}.
    *
    * @param entity entity instance
    * @return document boost value
    */
    float getBoost(@NotNull Entity entity);

    /**
     * Shared booster that gives every entity the same weight of 1.0, so no document is ranked
     * above another by boost.
     */
    public static DocumentBooster TRIVIAL = new DocumentBooster() {
        @Override
        public float getBoost(@NotNull Entity entity) {
            return 1.0F;
        }
    };
}
