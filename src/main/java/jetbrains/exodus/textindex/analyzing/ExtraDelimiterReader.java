/*
 * Reader wrapper that turns dots, underscores and apostrophes into spaces, and colons too when
 * replaceColon is set. It also rewrites a '#' that follows a word-initial C, F or J into
 * HARD_SIGN, so names such as "C#" keep a distinct second character. Two flags carry across read
 * calls: whether the last character was a delimiter, and whether it was a C, F or J at the start
 * of a word.
 */
package jetbrains.exodus.textindex.analyzing;

import java.io.IOException;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

public final class ExtraDelimiterReader extends Reader {
    public static final char DOT = '.';
    public static final char UNDERLINE = '_';
    public static final char COLON = ':';
    public static final char SPACE = ' ';
    public static final char ASTERISK = '*';
    /**
     * Letter written in place of '#' after C, F or J; BufferedReplacingReader also writes it for
     * "terminal".
     */
    static final char HARD_SIGN = 'Ъ';
    private static final char APOSTROPHE = '\'';
    private static final char SHARP = '#';

    private static final char[] EXTRA_DELIMITERS = new char[]{DOT, UNDERLINE, APOSTROPHE};
    private static final char[] CFJ = new char[]{'C', 'F', 'J', 'c', 'f', 'j'};

    @NotNull
    private final Reader input;
    private final boolean replaceColon;
    private boolean lastIsDelimiter;
    private boolean lastIsCFJ;

    ExtraDelimiterReader(@NotNull Reader input, boolean replaceColon) {
        this.input = input;
        this.replaceColon = replaceColon;
        // Starting as true makes a C, F or J at the very start of the input count as word-initial.
        lastIsDelimiter = true;
    }

    @Override
    public int read(@NotNull char[] cbuf, int off, int len) throws IOException {
        final int read = input.read(cbuf, off, len);
        for (int i = 0; i < read; ++i) {
            final char c = cbuf[off + i];
            if (arrayContains(EXTRA_DELIMITERS, c) || (replaceColon && c == COLON)) {
                cbuf[off + i] = SPACE;
                lastIsCFJ = false;
                lastIsDelimiter = true;
            } else {
                // hardcoded replacement for "C#"
                if (c == SHARP && lastIsCFJ) {
                    // For example, "C#" becomes 'C' followed by HARD_SIGN, while "abc#" is left
                    // alone because its c does not start a word.
                    cbuf[off + i] = HARD_SIGN;
                    lastIsCFJ = false;
                    lastIsDelimiter = false;
                } else {
                    // For example, " j" sets the flag but "aj" does not, since a is not a
                    // delimiter.
                    lastIsCFJ = lastIsDelimiter && arrayContains(CFJ, c);
                    // Any character that is not a letter or digit counts as a delimiter, including
                    // spaces and a '#' that was not replaced.
                    lastIsDelimiter = !Character.isLetterOrDigit(c);
                }
            }
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    private static boolean arrayContains(@NotNull final char[] array, final char c) {
        for (final char ch : array) {
            if (c == ch) {
                return true;
            }
        }
        return false;
    }
}
