// Stand-in for the engine's LinkedHashSet: the java.util one.
package jetbrains.exodus.core.dataStructures.hash;

public class LinkedHashSet<E> extends java.util.LinkedHashSet<E> {
}
