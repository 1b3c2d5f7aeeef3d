// Stand-in for the engine's map keyed by strings.
package jetbrains.exodus.util;

import java.util.HashMap;

public class StringHashMap<V> extends HashMap<String, V> {
}
