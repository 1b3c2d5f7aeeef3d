/*
 * Covers the text index manager end to end: indexing on flush, the query syntax, similar-document
 * search, matching a single entity, text offsets, start-up and upkeep across restarts, retrying a
 * failed batch, suspending indexing, the language stemmers, the document booster, and metadata
 * hooks. Most tests create issues, call flushAndWait, and compare the summaries of search hits.
 * The events list from the base class records listener calls as "added", "deleted" and "cleared"
 * strings, and the tests check both their order and their count.
 */
package jetbrains.exodus.textindex;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class TextIndexManagerTest extends TextIndexTestBase {

    private static final List<String> NONE = Collections.emptyList();

    @Test
    public void indexesChangesOnFlush() {
        final Entity parser = issue("Parser crash", "stack overflow");
        final Entity renderer = issue("Renderer glitch", "pixels flicker");
        flushAndWait();
        assertEquals(Arrays.asList("Parser crash"), search("parser"));
        assertEquals(Arrays.asList("Renderer glitch"), search("flicker"));
        parser.setProperty(SUMMARY, "Lexer crash");
        renderer.delete();
        flushAndWait();
        assertEquals(NONE, search("parser"));
        assertEquals(Arrays.asList("Lexer crash"), search("lexer overflow"));
        assertEquals(NONE, search("flicker"));
        // Editing the parser issue adds its document again rather than deleting it. Deleting the
        // renderer issue records a single "deleted" event.
        assertEquals(Arrays.asList("added " + parser.getId(), "added " + renderer.getId(), "added " + parser.getId(),
                "deleted " + renderer.getId()), events);
    }

    @Test
    public void searches() {
        issue("Debugger hangs", "The debugging session stops at a breakpoint");
        issue("Middleware timeout", "{code}connectionPool.acquire(){code} fails");
        issue("Build broken", "```\nscript.compile()\n```\nafter the update");
        flushAndWait();
        assertEquals(Arrays.asList("Debugger hangs"), search("debugger"));
        assertEquals(Arrays.asList("Middleware timeout"), search("middleware timeout"));
        // Every word of a plain query is required, so two words from different issues match
        // nothing.
        assertEquals(NONE, search("debugger timeout"));
        assertEquals(Arrays.asList("Debugger hangs"), search("debugg*"));
        assertEquals(Arrays.asList("Middleware timeout"), search("*iddlewa*"));
        assertEquals(Arrays.asList("Debugger hangs"), search("\"session stops\""));
        // A quoted phrase must match in order, so the reversed words find nothing.
        assertEquals(NONE, search("\"stops session\""));
        assertEquals(Arrays.asList("Middleware timeout"), search("middleware: timeout"));
        assertEquals(Arrays.asList("Middleware timeout"), search("timeout?"));
        assertEquals(Arrays.asList("Middleware timeout"), search("(middleware"));
        // Searching the summary field alone does not see the description, where "breakpoint"
        // appears.
        assertEquals(Arrays.asList("Debugger hangs"), search("hangs", ISSUE, SUMMARY));
        assertEquals(NONE, search("breakpoint", ISSUE, SUMMARY));
        // The "code" field holds the text inside {code} blocks or ``` fences, so "update", which
        // is outside the fence, is not found in it.
        assertEquals(Arrays.asList("Middleware timeout"), search("acquire", ISSUE, "code"));
        assertEquals(Arrays.asList("Build broken"), search("compile", ISSUE, "code"));
        assertEquals(NONE, search("update", ISSUE, "code"));
        // In the summary field, "the" returns all three issues in creation order. In the whole
        // document, the same word returns none.
        assertEquals(Arrays.asList("Debugger hangs", "Middleware timeout", "Build broken"), search("the", ISSUE, SUMMARY));
        assertEquals(NONE, search("the"));
        assertEquals(NONE, search(""));
        assertEquals(NONE, search(null));
    }

    @Test
    public void findsSimilar() {
        final Entity first = issue("Parser crash on empty input", "the parser fails with an exception");
        issue("Parser crash on long input", "the parser fails with an error");
        issue("Slow rendering", "the editor is slow");
        flushAndWait();
        assertEquals(Arrays.asList("Parser crash on long input"), summaries(manager.findSimilar(first)));
        // Passing 1000 as the second argument leaves no similar issue.
        assertEquals(NONE, summaries(manager.findSimilar(first, 1000)));
        manager.setSimilarityIgnoredField(ISSUE, SUMMARY);
        manager.setSimilarityIgnoredField(ISSUE, DESCRIPTION);
        // Once both fields are ignored for similarity, the first issue has nothing left to
        // compare, and the result is empty.
        assertEquals(NONE, summaries(manager.findSimilar(first)));
    }

    @Test
    public void matchesQuery() {
        final Entity entity = issue("Parser crash", "stack overflow");
        // matchesQuery works on an entity that has not been flushed or indexed. As with search,
        // all the words must match.
        assertTrue(manager.matchesQuery(entity, "parser"));
        assertFalse(manager.matchesQuery(entity, "parser renderer"));
        assertTrue(manager.matchesQuery(entity, "overflow", DESCRIPTION));
        assertFalse(manager.matchesQuery(entity, "parser", DESCRIPTION));
    }

    @Test
    public void offsets() {
        assertEquals("[4, 10] [20, 26]", offsets("The parser crashed, parser", "parser"));
        // Unquoted words are matched one by one: "Dog" at 0 to 3. The adjacent "red" (10 to 13)
        // and "dog" (14 to 17) come back as one range, 10 to 17.
        assertEquals("[0, 3] [10, 17]", offsets("Dog and a red dog", "red dog"));
        assertEquals("[2, 9]", offsets("a red dog", "\"red dog\""));
        assertEquals("", offsets("", "dog"));
        assertEquals("", offsets("dog", ""));
    }

    /**
     * The first manager is closed before the issues are flushed. Opening a manager on a fresh
     * folder must then index the entities that already exist.
     */
    @Test
    public void startAndUpkeep() throws Exception {
        manager.close();
        final Entity parser = issue("Parser crash", null);
        issue("Renderer glitch", null);
        session.flush();
        final File dir = folder.newFolder();
        manager = open(dir, metaData);
        waitForIndexing(manager);
        assertEquals(2, manager.totalDocs());
        // the replaced document stays in the index, deleted, before the new ones
        parser.setProperty(SUMMARY, "Parser hang");
        final Entity gone = issue("Build broken", null);
        flushAndWait();
        manager.close();
        // Closing a manager a second time must not fail.
        manager.close();
        // The issue is deleted while no manager is open. The next start must remove its document,
        // which leaves 2 documents.
        gone.delete();
        session.flush();
        manager = open(dir, metaData);
        waitForIndexing(manager);
        assertEquals(2, manager.totalDocs());
        // the next start skips the documents deleted before it
        manager.close();
        manager = open(dir, metaData);
        waitForIndexing(manager);
        // Across both restarts, exactly one "deleted" event is recorded for the removed issue.
        assertEquals(1, Collections.frequency(events, "deleted " + gone.getId()));
        final long size = manager.getStoreSize();
        issue("Editor freeze", null);
        flushAndWait();
        assertTrue(manager.getStoreSize() > size);
        manager.clearIndex();
        waitForIndexing(manager);
        assertEquals(0, manager.totalDocs());
        assertEquals(NONE, search("parser"));
        assertTrue(events.contains("cleared"));
        // Reindexing after the clear rebuilds documents for all three remaining issues. The parser
        // issue is found by its edited summary.
        manager.reindex();
        waitForIndexing(manager);
        assertEquals(3, manager.totalDocs());
        assertEquals(Arrays.asList("Parser hang"), search("parser"));
    }

    @Test
    public void retriesFailedBatch() {
        // A one-element array, so the anonymous listener can change the count.
        final int[] added = {0};
        manager.addListener(new TextIndexListener() {
            @Override
            public void documentAdded(@NotNull EntityId id, @NotNull String text) {
                // The first "added" call throws. A count of 2 at the end shows the batch was run
                // again and succeeded.
                if (added[0]++ == 0) {
                    throw new IllegalStateException("the first try fails");
                }
            }

            @Override
            public void documentDeleted(@NotNull EntityId id) {
            }

            @Override
            public void indexCleared() {
            }
        });
        issue("Parser crash", null);
        flushAndWait();
        assertEquals(2, added[0]);
        assertEquals(Arrays.asList("Parser crash"), search("parser"));
    }

    @Test
    public void suspendsIndexing() throws Exception {
        manager.suspendIndexing();
        issue("Parser crash", null);
        session.flush();
        // The sleep gives the indexing thread time to act. The pending count shows it did not.
        Thread.sleep(200);
        assertTrue(manager.pendingDocs() > 0);
        assertEquals(NONE, search("parser"));
        manager.resumeIndexing();
        waitForIndexing(manager);
        assertEquals(Arrays.asList("Parser crash"), search("parser"));
    }

    @Test
    public void stemmers() throws Exception {
        // setter name part, text, a word form of it ("Finish" is how the Finnish setter is spelt)
        final String[][] cases = {{"Russian", "книга", "книгами"}, {"German", "Haus", "Häuser"}, {"French", "cheval", "chevaux"},
                {"Spanish", "niño", "niños"}, {"Portuguese", "leão", "leões"}, {"Italian", "bambino", "bambini"},
                {"Dutch", "fiets", "fietsen"}, {"Finish", "talo", "taloissa"}, {"Swedish", "flicka", "flickorna"},
                {"Norwegian", "hest", "hestene"}, {"Danish", "hest", "hestene"}, {"Polish", "dom", "domach"},
                {"Czech", "město", "městech"}, {"Greek", "σπιτι", "σπιτια"}, {"Latvian", "māja", "mājām"},
                {"Arabic", "كتاب", "الكتاب"}, {"Turkish", "ev", "evlerden"}, {"Chinese", "東京都", "京東"},
                {"Japanese", "カタカナ", "カナタ"}, {"Korean", "서울시", "울시서"}};
        for (final String[] c : cases) {
            // The setter is found by reflection from the first column of each case. In each case,
            // turning the stemmer on must change the offsets of the word form in the text, and
            // turning it off must restore the unstemmed result.
            final Method setter = TextIndexManagerBase.class.getMethod("setUse" + c[0] + "Stemmer", boolean.class);
            final String unstemmed = offsets(c[1], c[2]);
            setter.invoke(manager, true);
            assertNotEquals(c[0], unstemmed, offsets(c[1], c[2]));
            setter.invoke(manager, false);
            assertEquals(c[0], unstemmed, offsets(c[1], c[2]));
        }
    }

    @Test
    public void documentBooster() {
        issue("Parser crash", null);
        issue("Hidden crash", null);
        issue("Boosted crash", null);
        flushAndWait();
        manager.setDocumentBooster(new DocumentBooster() {
            @Override
            public float getBoost(@NotNull Entity entity) {
                final String summary = (String) entity.getProperty(SUMMARY);
                // Zero removes "Hidden" from the results, and 10 puts "Boosted" ahead of "Parser",
                // whose boost is 1.
                return summary.startsWith("Hidden") ? 0 : summary.startsWith("Boosted") ? 10 : 1;
            }
        });
        assertEquals(Arrays.asList("Boosted crash", "Parser crash"), search("crash"));
    }

    @Test
    public void metaData() {
        metaData.setRemoveWikiFunction(new TextIndexMetaData.RemoveWikiFunction() {
            @Override
            public String removeWiki(Entity entity, String source) {
                // The wiki function turns "[[Parser]] crash" into "Parser wiki crash", so the
                // indexed text contains the word "wiki".
                return source.replace("[[", "").replace("]]", " wiki");
            }
        });
        issue("[[Parser]] crash", null);
        // "Comment" is not an indexed type, so only the issue adds an event, which is why the
        // event count is 1.
        session.newEntity("Comment").setProperty(SUMMARY, "Parser comment");
        flushAndWait();
        assertEquals(Arrays.asList("[[Parser]] crash"), search("parser wiki crash"));
        assertEquals(1, events.size());
    }

    @NotNull
    private String offsets(@NotNull final String text, @NotNull final String query) {
        final StringBuilder result = new StringBuilder();
        for (final int[] range : manager.getOffsets(text, query)) {
            // The ranges are joined by single spaces with no leading space, for example "[4, 10]
            // [20, 26]", and the result is empty when there are none.
            result.append(result.length() == 0 ? "" : " ").append(Arrays.toString(range));
        }
        return result.toString();
    }

    @NotNull
    private static List<String> summaries(@NotNull final Iterable<Entity> entities) {
        final List<String> result = new java.util.ArrayList<String>();
        for (final Entity entity : entities) {
            result.add((String) entity.getProperty(SUMMARY));
        }
        return result;
    }
}
