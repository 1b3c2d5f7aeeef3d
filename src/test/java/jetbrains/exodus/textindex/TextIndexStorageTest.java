/*
 * Checks that the text index survives reopening its storage. An example program is run twice over
 * one folder and must print the same hits both times. A stored index is kept or re-fed depending
 * on the version label and the system properties given at open. Several directory and compression
 * settings must each still find a flushed issue. Each property is set only around the open that
 * reads it and is cleared in a finally block, so it cannot leak into later opens or tests.
 */
package jetbrains.exodus.textindex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.example.TextIndexExample;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TextIndexStorageTest extends TextIndexTestBase {

    /**
     * System property key; the tests give it the values lz4, snappy, none, lzo and zstd.
     */
    private static final String COMPRESSION = "jetbrains.dnq.textIndex.compression";

    @Test
    public void example() throws Exception {
        final PrintStream out = System.out;
        final String[] args = {folder.newFolder().getPath(), "parser crash",
                "Parser crash on start", "Slow editor", "Crash of the parser in the editor"};
        // Both runs pass the same folder as args[0], so the second run opens the index left by the
        // first, and its output must still match exactly, with no doubled hits.
        for (int run = 0; run < 2; ++run) {
            final ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // Captures what the example prints, with autoflush on, encoded as UTF-8 so the
            // assertion can decode it with the same charset.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            try {
                TextIndexExample.main(args);
            } finally {
                // Restores the real stdout even if the example throws, otherwise later output
                // would go into this buffer.
                System.setOut(out);
            }
            // Offsets are half-open character ranges: "Parser crash" is 6 + 1 + 5 = 12 chars,
            // giving [0, 12); in the last summary "Crash" is [0, 5) and "parser" starts after
            // "Crash of the " (13 chars), giving [13, 19).
            assertEquals("hit: Parser crash on start -- offsets: [0, 12)\n"
                    + "hit: Crash of the parser in the editor -- offsets: [0, 5) [13, 19)\n"
                    + "similar: Crash of the parser in the editor\n", printed.toString("UTF-8"));
        }
    }

    @Test
    public void reopensAndRebuilds() throws Exception {
        final Entity entity = issue("Parser crash", null);
        flushAndWait();
        final List<String> added = Arrays.asList("added " + entity.getId());
        final File dir = folder.getRoot();
        // setUp opened this folder with the empty label too, so reopening with the same label
        // yields no document events while search still finds the issue.
        reopen(dir, "", COMPRESSION, "lz4");
        assertEquals(Collections.<String>emptyList(), events);
        assertEquals(Arrays.asList("Parser crash"), search("parser"));
        // Changing the label from "" to "2" re-adds the existing issue, seen as exactly one "added
        // <id>" event.
        reopen(dir, "2", COMPRESSION, "lz4");
        assertEquals(added, events);
        assertEquals(Arrays.asList("Parser crash"), search("parser"));
        // Label "3" with ignoreVersion set produces no events despite the label change.
        reopen(dir, "3", "jetbrains.dnq.textIndex.ignoreVersion", "true");
        assertEquals(Collections.<String>emptyList(), events);
        // Label "2" with a different compression again re-adds the issue; the test checks only the
        // event, not which of the two differences caused it.
        reopen(dir, "2", COMPRESSION, "snappy");
        assertEquals(added, events);
    }

    @Test
    public void directorySettings() throws Exception {
        // Each setting then opens a manager on a fresh, empty folder, so the issue can be found
        // only if the manager indexes the already stored entity on its own.
        manager.close();
        issue("Parser crash", null);
        session.flush();
        final String[][] settings = {{"jetbrains.dnq.textIndex.RAMDirectory", "true"}, {"jetbrains.dnq.textIndex.debugDirectory", "true"},
                {COMPRESSION, "none"}, {COMPRESSION, "lzo"}, {COMPRESSION, "zstd"}};
        for (final String[] setting : settings) {
            manager.close();
            System.setProperty(setting[0], setting[1]);
            try {
                manager = open(folder.newFolder(), metaData);
                waitForIndexing(manager);
                // The message names the setting, so a failure shows which one broke the search.
                assertEquals(setting[0] + '=' + setting[1], Arrays.asList("Parser crash"), search("parser"));
            } finally {
                System.clearProperty(setting[0]);
            }
        }
    }

    /**
     * Closes the manager and opens a new one on the folder with the label, the setting set.
     */
    private void reopen(@NotNull final File dir, @NotNull final String versionLabel, @NotNull final String setting,
                        @NotNull final String value) throws Exception {
        // Events are cleared after close, so only callbacks from the new open are compared.
        manager.close();
        events.clear();
        System.setProperty(setting, value);
        try {
            manager = open(dir, newMetaData(versionLabel));
            waitForIndexing(manager);
        } finally {
            // Cleared even when open or indexing fails, so the setting never reaches a later open.
            System.clearProperty(setting);
        }
    }
}
