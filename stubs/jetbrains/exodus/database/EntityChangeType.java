// Stand-in for the session layer's kind of entity change.
package jetbrains.exodus.database;

public enum EntityChangeType {
    ADD, UPDATE, REMOVE
}
