/*
 * Trie keyed by characters. Each node holds 256 children indexed by the low byte of a character,
 * and a node that ends a key carries that key's value. SearchIterator descends one character per
 * hasNext call, and next reports the value at the node it has reached.
 */
package jetbrains.exodus.textindex.analyzing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CharTrie<T> {

    @NotNull
    private final Node<T> root = new Node<T>(null);

    public void put(@NotNull final String key, @NotNull final T value) {
        Node<T> prev = root;
        for (int i = 0; i < key.length(); ++i) {
            // Only the low eight bits select a child, so two characters with the same low byte
            // lead to the same node.
            final int b = key.charAt(i) & 0xff;
            Node<T> nextNode = prev.subTree[b];
            if (nextNode == null) {
                // An existing node is reused unchanged, so a repeated key, or a key that is a
                // prefix of an earlier one, keeps the value already stored there.
                nextNode = new Node<T>(i == key.length() - 1 ? value : null);
                prev.subTree[b] = nextNode;
            }
            prev = nextNode;
        }
    }

    public SearchIterator get() {
        return new SearchIterator();
    }

    class SearchIterator {

        @Nullable
        private Node<T> node;

        SearchIterator() {
            node = root;
        }

        boolean hasNext(char c) {
            if (node != null) {
                // Once the walk falls off the trie, node stays null and every further hasNext
                // returns false.
                node = node.subTree[c & 0xff];
            }
            return node != null;
        }

        @Nullable
        T next() {
            return node == null ? null : node.value;
        }
    }

    private static class Node<T> {
        @Nullable
        private final T value;
        private final Node<T>[] subTree = new Node[256];

        private Node(@Nullable T value) {
            this.value = value;
        }
    }
}
