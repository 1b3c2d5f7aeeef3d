// Stand-in for the engine's HashSetDecorator: a java.util hash set.
package jetbrains.exodus.core.dataStructures.decorators;

public class HashSetDecorator<E> extends java.util.HashSet<E> {
}
