/*
 * Lucene analyzer that wraps the input in ExtraDelimiterReader and then BufferedReplacingReader,
 * and tokenizes the result with a StandardAnalyzer, which also applies its stop-word set. The
 * token stream then passes through one stemming filter per added language, in the order the
 * languages were added, followed by a Porter stemmer and ASCII folding. A static map gives a
 * filter factory for each supported language name. addLanguage and removeLanguage edit the set of
 * active names, and setStopWordExceptions rebuilds the standard analyzer with a reduced stop-word
 * set.
 */
package jetbrains.exodus.textindex.analyzing;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ar.ArabicStemFilter;
import org.apache.lucene.analysis.cjk.CJKBigramFilter;
import org.apache.lucene.analysis.cjk.CJKWidthFilter;
import org.apache.lucene.analysis.cz.CzechStemFilter;
import org.apache.lucene.analysis.de.GermanLightStemFilter;
import org.apache.lucene.analysis.el.GreekLowerCaseFilter;
import org.apache.lucene.analysis.el.GreekStemFilter;
import org.apache.lucene.analysis.es.SpanishLightStemFilter;
import org.apache.lucene.analysis.fi.FinnishLightStemFilter;
import org.apache.lucene.analysis.fr.FrenchLightStemFilter;
import org.apache.lucene.analysis.it.ItalianLightStemFilter;
import org.apache.lucene.analysis.lv.LatvianStemFilter;
import org.apache.lucene.analysis.nl.DutchStemFilter;
import org.apache.lucene.analysis.pl.PolishAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseLightStemFilter;
import org.apache.lucene.analysis.ru.RussianLightStemFilter;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.stempel.StempelFilter;
import org.apache.lucene.analysis.stempel.StempelStemmer;
import org.apache.lucene.analysis.sv.SwedishLightStemFilter;
import org.egothor.stemmer.Trie;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class GenericAnalyzer extends Analyzer {
    @NonNls
    public static final String RUSSIAN = "Russian";
    @NonNls
    public static final String GERMAN = "German";
    @NonNls
    public static final String FRENCH = "French";
    @NonNls
    public static final String SPANISH = "Spanish";
    @NonNls
    public static final String PORTUGUESE = "Portuguese";
    @NonNls
    public static final String ITALIAN = "Italian";
    @NonNls
    public static final String DUTCH = "Dutch";
    @NonNls
    public static final String FINNISH = "Finnish";
    @NonNls
    public static final String SWEDISH = "Swedish";
    @NonNls
    public static final String NORWEGIAN = "Norwegian";
    @NonNls
    public static final String DANISH = "Danish";
    @NonNls
    public static final String POLISH = "Polish";
    @NonNls
    public static final String CZECH = "Czech";
    @NonNls
    public static final String GREEK = "Greek";
    @NonNls
    public static final String LATVIAN = "Latvian";
    @NonNls
    public static final String ARABIC = "Arabic";
    @NonNls
    public static final String TURKISH = "Turkish";
    @NonNls
    public static final String CHINESE = "Chinese";
    @NonNls
    public static final String JAPANESE = "Japanese";
    @NonNls
    public static final String KOREAN = "Korean";

    /**
     * Maps each language constant above to a factory that wraps a token stream in that language's
     * stemming filter.
     */
    private static final HashMap<String, TokenFilterCreator> stemFilters = new HashMap<String, TokenFilterCreator>();
    static {
        stemFilters.put(RUSSIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new RussianLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(GERMAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new GermanLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(FRENCH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new FrenchLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(SPANISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new SpanishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(PORTUGUESE, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new PortugueseLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(ITALIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new ItalianLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(DUTCH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new DutchStemFilter(tokenStream);
            }
        });
        stemFilters.put(FINNISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new FinnishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(SWEDISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new SwedishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(NORWEGIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                // The language constant doubles as the Snowball stemmer name, so its spelling has
                // to match the name Snowball expects.
                return new SnowballFilter(tokenStream, NORWEGIAN);
            }
        });
        stemFilters.put(DANISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new SnowballFilter(tokenStream, DANISH);
            }
        });

        stemFilters.put(POLISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                // Each filter gets its own PolishStemmer, and all of them share the one static
                // table loaded by that class.
                return new StempelFilter(tokenStream, new PolishStemmer());
            }
        });

        stemFilters.put(CZECH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new CzechStemFilter(tokenStream);
            }
        });
        stemFilters.put(GREEK, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                // Greek lowercasing runs first, so the stem filter receives lowercased tokens.
                return new GreekStemFilter(new GreekLowerCaseFilter(tokenStream));
            }
        });
        stemFilters.put(LATVIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new LatvianStemFilter(tokenStream);
            }
        });
        stemFilters.put(ARABIC, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new ArabicStemFilter(tokenStream);
            }
        });
        stemFilters.put(TURKISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new SnowballFilter(tokenStream, TURKISH);
            }
        });

        // One factory is shared by Chinese, Japanese and Korean: it normalizes character width
        // first and then combines CJK characters into bigrams.
        final TokenFilterCreator cjkFilter = new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new CJKBigramFilter(new CJKWidthFilter(tokenStream));
            }
        };
        stemFilters.put(CHINESE, cjkFilter);
        stemFilters.put(JAPANESE, cjkFilter);
        stemFilters.put(KOREAN, cjkFilter);
    }

    /**
     * Not final, because setStopWordExceptions swaps in a new analyzer.
     */
    @NotNull
    private StopwordAnalyzerBase standardAnalyzer = new StandardAnalyzer(TextIndexManagerBase.LUCENE_VERSION);
    /**
     * Insertion order decides the order in which filters are chained, and adding the same name
     * twice has no effect.
     */
    @NotNull
    private final Set<String> customStemFilters = new LinkedHashSet<String>();
    private final boolean replaceColon;

    public GenericAnalyzer() {
        this(false);
    }

    public GenericAnalyzer(final boolean replaceColon) {
        this.replaceColon = replaceColon;
    }

    /**
     * Works from the current stop set, so exceptions add up across calls: a word removed earlier
     * stays removed even if a later call leaves it out.
     */
    public void setStopWordExceptions(@NotNull final String[] stopWordExceptions) {
        final HashSet<String> stopWordExceptionSet = new HashSet<String>();
        stopWordExceptionSet.addAll(Arrays.asList(stopWordExceptions));
        final HashSet<Object> stopWordSet = new HashSet<Object>();
        for (Object word: getStopwordSet()) {
            // Set elements are char arrays, so each is turned into a String before being compared
            // with the exceptions.
            if (!stopWordExceptionSet.contains(new String((char[]) word))) {
                stopWordSet.add(word);
            }
        }
        standardAnalyzer = new StandardAnalyzer(TextIndexManagerBase.LUCENE_VERSION, stopWordSet);
    }

    public Set<?> getStopwordSet() {
        return standardAnalyzer.getStopwordSet();
    }

    @Override
    public TokenStream tokenStream(String s, Reader reader) {
        // Delimiters are replaced before word endings are checked. For example, "debugging.log"
        // becomes "debugging log" and then "debug ing log" before tokenizing.
        final BufferedReplacingReader replacingReader = new BufferedReplacingReader(new ExtraDelimiterReader(reader, replaceColon));
        TokenStream stream = standardAnalyzer.tokenStream(s, replacingReader);
        if (!customStemFilters.isEmpty()) {
            for (String lang : customStemFilters) {
                // The factory is looked up without a null check, so every active language name
                // must be a key of stemFilters.
                final TokenFilterCreator creator = stemFilters.get(lang);
                stream = creator.createFilter(stream);
            }
        }

        // stemming
        stream = new PorterStemFilter(stream);

        // stripping accents
        stream = new ASCIIFoldingFilter(stream);

        return stream;
    }

    @Override
    public TokenStream reusableTokenStream(String s, Reader reader) {
        return tokenStream(s, reader);
    }

    /**
     * lang should be one of the language constants; tokenStream looks up its factory without
     * checking for a missing one.
     */
    public void addLanguage(@NotNull final String lang) {
        customStemFilters.add(lang);
    }

    public void removeLanguage(@NotNull final String lang) {
        customStemFilters.remove(lang);
    }

    public static String removeAccents(@NotNull final String source) {
        final int length = source.length();
        // One input character can fold to as many as four ASCII characters, so the buffer holds
        // four per input character; only outLen of them are kept, for example "é" gives "e".
        char[] out = new char[length * 4];
        int outLen = ASCIIFoldingFilter.foldToASCII(source.toCharArray(), 0, out, 0, length);
        return new String(out, 0, outLen);
    }

    private interface TokenFilterCreator {
        TokenFilter createFilter(TokenStream tokenStream);
    }

    /**
     * Stemmer built on the Polish stemming table bundled alongside PolishAnalyzer.
     */
    private static class PolishStemmer extends StempelStemmer {
        private static final Trie DEFAULT_TABLE;

        static {
            try {
                DEFAULT_TABLE = load(PolishAnalyzer.class.getResourceAsStream( "stemmer_20000.tbl" ));
            } catch (IOException ex) {
                // A load failure surfaces while the class initializes, so the first creation of a
                // Polish filter fails.
                throw new RuntimeException("Unable to load default stemming tables", ex);
            }
        }

        private PolishStemmer() {
            super(DEFAULT_TABLE);
        }
    }

}
