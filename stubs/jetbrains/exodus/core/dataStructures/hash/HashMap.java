// Stand-in for the engine's HashMap: the java.util one.
package jetbrains.exodus.core.dataStructures.hash;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
}
