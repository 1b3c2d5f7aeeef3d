/*
 * Reader wrapper that rewrites the last character of a few registered word endings as text passes
 * through. It keeps the last twelve characters it emitted in a circular queue. For each new
 * character it walks a trie of reversed words, starting at that character and moving back through
 * the queue. On a full match it replaces the current character with the value registered for that
 * word.
 */
package jetbrains.exodus.textindex.analyzing;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

final class BufferedReplacingReader extends Reader {
    private static final int QUEUE_SIZE = 12;

    /**
     * Keys are stored reversed, so matching can start at the newest character and step backward
     * through earlier ones.
     */
    private static final CharTrie<Character> exceptions = new CharTrie<Character>();
    static {
        registerException("terminal", ExtraDelimiterReader.HARD_SIGN);
        registerException("parenthesi", 'e');
        // For example, "debugging" passes through as "debug ing": the second g becomes a space.
        // Likewise "parenthesis" becomes "parentheses" once its i is rewritten to e.
        registerException("debugg", ExtraDelimiterReader.SPACE);
        registerException("aliase", ExtraDelimiterReader.SPACE);
        registerException("focuse", ExtraDelimiterReader.SPACE);
    }

    @NotNull
    private final Reader input;
    private final char[] queue;
    private int head;

    BufferedReplacingReader(@NotNull Reader input) {
        this.input = input;
        queue = new char[QUEUE_SIZE];
        // Spaces act as neutral history, so a word at the very start of the stream can still
        // match. The keys carry no leading boundary, so the match does not depend on what comes
        // before them.
        Arrays.fill(queue, ExtraDelimiterReader.SPACE);
        head = 0;
    }

    @Override
    public int read(@NotNull char[] cbuf, int off, int len) throws IOException {
        final int read = input.read(cbuf, off, len);
        int h = head;
        for (int i = 0; i < read; ++i) {
            char c = cbuf[off + i];
            CharTrie<Character>.SearchIterator it = exceptions.get();
            if (it.hasNext(c)) {
                // Step j checks for a key of length j and then consumes the character j positions
                // back. This means keys of at most eleven characters can match.
                for (int j = 1; j < QUEUE_SIZE; ++j) {
                    Character charToReplace = it.next();
                    if (charToReplace != null) {
                        // matched: replace the last char of the word
                        cbuf[off + i] = c = charToReplace;
                        break;
                    }
                    if (!it.hasNext(queue[(h + QUEUE_SIZE - j) % QUEUE_SIZE])) {
                        break;
                    }
                }
            }
            // The queue stores the possibly replaced character, so later matches see the rewritten
            // text.
            queue[h] = c;
            h = (h + 1) % QUEUE_SIZE;
        }
        // head is kept between calls, so a word split across two read calls still matches.
        head = h;
        return read;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    private static void registerException(@NotNull final String exception, final char lastCharToReplace) {
        exceptions.put(new StringBuilder(exception).reverse().toString(), lastCharToReplace);
    }
}
