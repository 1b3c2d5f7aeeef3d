// Stand-in for the engine's math helpers.
package jetbrains.exodus.util;

public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Floor of log2(i); 0 for values below 2.
     */
    public static int integerLogarithm(final int i) {
        return i < 2 ? 0 : 31 - Integer.numberOfLeadingZeros(i);
    }
}
