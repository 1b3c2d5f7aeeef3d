// Stand-in for the engine's job priorities, lowest first.
package jetbrains.exodus.core.dataStructures;

public enum Priority {
    lowest,
    normal,
    highest
}
