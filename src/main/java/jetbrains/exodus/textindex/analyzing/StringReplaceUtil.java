/*
 * Replaces every literal occurrence of one string with another, caching the compiled pattern for
 * each search string.
 */
package jetbrains.exodus.textindex.analyzing;

import java.util.regex.Pattern;

import jetbrains.exodus.core.dataStructures.ConcurrentObjectCache;

import org.jetbrains.annotations.NotNull;

public class StringReplaceUtil
{
    private static final ConcurrentObjectCache<String, Pattern> patternCache = new ConcurrentObjectCache<String, Pattern>(100);

    private StringReplaceUtil() {
    }

    public static String replaceAll(@NotNull String source, @NotNull String what, @NotNull String to) {
        // When there is no occurrence, the source is returned as it is and no pattern is compiled
        // or cached.
        if (!source.contains(what)) {
            return source;
        }
        // The cache holds up to 100 patterns; on a miss the pattern is compiled and stored.
        Pattern pattern = patternCache.tryKey(what);
        if (pattern == null) {
            // LITERAL makes regex characters in what match as plain text, but Matcher.replaceAll
            // still treats '$' and '\' in the replacement string as special.
            pattern = Pattern.compile(what, Pattern.LITERAL);
            patternCache.cacheObject(what, pattern);
        }
        return pattern.matcher(source).replaceAll(to);
    }
}
