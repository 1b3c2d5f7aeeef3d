// Stand-in for the engine's LinkedHashMap: the java.util one.
package jetbrains.exodus.core.dataStructures.hash;

public class LinkedHashMap<K, V> extends java.util.LinkedHashMap<K, V> {
}
