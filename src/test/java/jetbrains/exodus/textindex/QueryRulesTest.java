/*
 * Checks how getQuery rewrites raw query strings into Lucene queries on the whole-document field.
 * The cases cover stray symbols, escapes, "key:value" pairs, stop words, stemming, and prefix and
 * wildcard terms. It also checks that the same query differing only in case returns the same Query
 * object. The second test indexes two issues before its cases and changes the minimum prefix
 * length and the stemmer along the way.
 */
package jetbrains.exodus.textindex;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class QueryRulesTest extends TextIndexTestBase {

    @Test
    public void rewritesQueryStrings() {
        // A stray "**" between words disappears, and both remaining words become required terms.
        assertEquals("+entire_doc:foo +entire_doc:bar", query("foo ** bar"));
        assertEquals("entire_doc:foo", query("**foo"));
        assertEquals("entire_doc:*foo", query("*foo"));
        assertEquals("entire_doc:debug", query("debugger!"));
        assertEquals("+entire_doc:back +entire_doc:slash", query("back\\slash"));
        assertEquals("entire_doc:foo", query("foo:"));
        assertEquals("entire_doc:\"kei valu\"", query("\"key:value\""));
        // An unquoted "key:value?" is kept as a field query and is also added as a phrase and as a
        // pair of required stemmed words.
        assertEquals("key:value? entire_doc:\"kei valu\" (+entire_doc:kei +entire_doc:valu)", query("key:value?"));
        assertEquals("entire_doc:foo", query("(foo"));
        assertEquals("entire_doc:foo", query("[foo"));
        // "the" alone produces an empty query, matching the search for "the" in the manager test
        // that returns nothing.
        assertEquals("", query("the"));
        // assertSame checks that the two spellings give the identical object, not just equal ones.
        assertSame(manager.getQuery("Parser", SUMMARY, -1), manager.getQuery("pARSER", SUMMARY, -1));
    }

    @Test
    public void prefixAndWildcardQueries() {
        issue("Parsers everywhere", "notifications module alter");
        flushAndWait();
        assertEquals("entire_doc:parse* entire_doc:parsexyz", query("parsexyz*"));
        assertEquals("entire_doc:pa* entire_doc:pa", query("pa*"));
        assertEquals("entire_doc:notif* entire_doc:notificatio", query("notificatio*"));
        assertEquals("+entire_doc:modul +entire_doc:cla*", query("module.Cla*"));
        assertEquals("+entire_doc:modul +entire_doc:cla*", query("module_Cla*"));
        assertEquals("entire_doc:par entire_doc:*pars*", query("*PÄrs*"));
        assertEquals("entire_doc:alter* entire_doc:alter", query("alter*"));
        // The minimum prefix length is raised to 5. "paxyzw*" then keeps the five-letter prefix
        // "paxyz*", whereas "pa*" above stayed as it was.
        System.setProperty(TextIndexManagerBase.MIN_PREFIX_QUERY_LENGTH_SETTING, "5");
        try {
            assertEquals("entire_doc:paxyz* entire_doc:paxyzw", query("paxyzw*"));
        } finally {
            // The property is cleared in finally, so later cases and tests run with the default.
            System.clearProperty(TextIndexManagerBase.MIN_PREFIX_QUERY_LENGTH_SETTING);
        }
        // With the German stemmer on, "altern*" is reduced to "alt*", where the default stemmer
        // gave "alter*" for "alter*".
        manager.setUseGermanStemmer(true);
        assertEquals("entire_doc:alt* entire_doc:alt", query("altern*"));
    }

    @NotNull
    private String query(@NotNull final String queryString) {
        return manager.getQuery(queryString, TextIndexManagerBase.ENTIRE_DOCUMENT_FIELD, -1).toString();
    }
}
