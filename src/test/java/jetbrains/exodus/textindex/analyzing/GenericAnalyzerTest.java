/*
 * Tests the text analysis parts: the analyzer's tokens for punctuation, "#" suffixes, word
 * endings, accents, colons and stop words; the char readers when fed one char per read; stepwise
 * trie lookup; and literal string replacement. tokens joins the stream's terms with spaces and
 * read concatenates a reader's output, so each case compares one string.
 */
package jetbrains.exodus.textindex.analyzing;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GenericAnalyzerTest {

    @Test
    public void analyzesText() throws IOException {
        final GenericAnalyzer analyzer = new GenericAnalyzer();
        // "." and "_" split words; of "it's" only "s" remains.
        assertEquals("foo bar baz s", tokens(analyzer, "foo.bar_baz it's"));
        // Text is lowercased; standalone "C#" and "F#" keep their sign as "ъ", while in "xC#" it
        // is dropped, giving "xc".
        assertEquals("cъ fъ xc", tokens(analyzer, "C# F# xC#"));
        // Word endings are split off as their own tokens: "debugger" gives "debug er", "aliases"
        // gives "alia s", "focused" gives "focu d".
        assertEquals("debug er alia s focu d", tokens(analyzer, "debugger aliases focused"));
        assertEquals("cafe naiv", tokens(analyzer, "Café naïve"));
        // By default ":" does not split, so "key:value" stays one token with its ending trimmed.
        assertEquals("key:valu", tokens(analyzer, "key:value"));
        // With the true flag ":" splits, giving two tokens.
        assertEquals("kei valu", tokens(new GenericAnalyzer(true), "key:value"));
        // Both words are stop words, so nothing is left.
        assertEquals("", tokens(analyzer, "as the"));
        // The exception takes effect on the next token stream from the same analyzer.
        analyzer.setStopWordExceptions(new String[]{"as"});
        assertEquals("as", tokens(analyzer, "as the"));
        assertEquals("Cafe naive", GenericAnalyzer.removeAccents("Café naïve"));
    }

    @Test
    public void readersKeepStateAcrossReads() throws IOException {
        // OneCharReader forces each reader to keep pending input between calls: "C#" still becomes
        // "CЪ" (case is kept at this stage) and "." becomes a space.
        assertEquals("CЪ x y", read(new ExtraDelimiterReader(new OneCharReader("C# x.y"), false)));
        assertEquals("a:b", read(new ExtraDelimiterReader(new OneCharReader("a:b"), false)));
        // The flag decides whether ":" becomes a space.
        assertEquals("a b", read(new ExtraDelimiterReader(new OneCharReader("a:b"), true)));
        // "debugger" is split while "focusEd" passes through unchanged.
        assertEquals("debug er focusEd", read(new BufferedReplacingReader(new OneCharReader("debugger focusEd"))));
        // Read whole from a StringReader, "terminal" ends as "terminaЪ".
        assertEquals("terminaЪ", read(new BufferedReplacingReader(new StringReader("terminal"))));
    }

    @Test
    public void charTrieWalksKeys() {
        final CharTrie<Integer> trie = new CharTrie<Integer>();
        trie.put("abc", 1);
        trie.put("ab", 2);
        // get starts a walk; hasNext(c) steps one char and next() returns the value at the reached
        // node: null after "a","b", then 1 after "c".
        CharTrie<Integer>.SearchIterator it = trie.get();
        assertTrue(it.hasNext('a') && it.hasNext('b'));
        assertNull(it.next());
        assertTrue(it.hasNext('c'));
        assertEquals(Integer.valueOf(1), it.next());
        // Neither "d" nor "a" leads on from here; a new walk needs a fresh get().
        assertFalse(it.hasNext('d'));
        assertFalse(it.hasNext('a'));
        it = trie.get();
        assertTrue(it.hasNext('\u0161'));
    }

    @Test
    public void replacesLiterally() {
        // "+" is matched literally, not as a pattern; both occurrences are replaced.
        assertEquals("two=2, two", StringReplaceUtil.replaceAll("1+1=2, 1+1", "1+1", "two"));
        final String source = "no match";
        // With no match the same String instance is returned.
        assertSame(source, StringReplaceUtil.replaceAll(source, "1+1", "two"));
    }

    @NotNull
    private static String tokens(@NotNull final GenericAnalyzer analyzer, @NotNull final String text) throws IOException {
        final StringBuilder result = new StringBuilder();
        final TokenStream stream = analyzer.tokenStream("", new StringReader(text));
        while (stream.incrementToken()) {
            result.append(result.length() == 0 ? "" : " ").append(stream.getAttribute(CharTermAttribute.class));
        }
        return result.toString();
    }

    @NotNull
    private static String read(@NotNull final Reader reader) throws IOException {
        final StringBuilder result = new StringBuilder();
        final char[] buffer = new char[16];
        // Stops at -1 (end of input) and also on 0; each read asks for up to 16 chars.
        for (int read; (read = reader.read(buffer, 0, buffer.length)) > 0; ) {
            result.append(buffer, 0, read);
        }
        return result.toString();
    }

    /**
     * Hands out one character per read, so state must carry between reads.
     */
    private static final class OneCharReader extends Reader {

        @NotNull
        private final Reader input;

        private OneCharReader(@NotNull final String text) {
            input = new StringReader(text);
        }

        @Override
        public int read(@NotNull final char[] cbuf, final int off, final int len) throws IOException {
            // Caps every request at one char, however large len is.
            return input.read(cbuf, off, Math.min(len, 1));
        }

        @Override
        public void close() throws IOException {
            input.close();
        }
    }
}
