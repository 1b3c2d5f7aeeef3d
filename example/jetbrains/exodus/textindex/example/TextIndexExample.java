/*
 * Indexes each text given on the command line as a Note entity, then prints the notes that match a
 * query and the notes similar to the first hit. It opens an Exodus environment in the folder named
 * by the first argument and clears it. It then builds a persistent entity store, wraps it in a
 * transient store, and builds a text index manager over both. A listener on the transient store
 * passes entity changes to the manager. Notes are made in one session and flushed, and the program
 * waits until no documents are pending before it runs the query given as the second argument. The
 * finally block aborts the session and closes the manager however the search ends.
 */
package jetbrains.exodus.textindex.example;

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionDecoratorJob;

import java.io.File;
import java.util.Arrays;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.env.EnvironmentImpl;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexEntityStoreChangesListener;
import jetbrains.exodus.textindex.TextIndexMetaDataImpl;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Indexes one "Note" entity per given text and prints the notes matching a query, with the
 * offsets of the query in each, then the notes similar to the first hit.
 * Arguments: index folder, query, texts.
 */
public final class TextIndexExample {

    @NonNls
    private static final String NOTE = "Note";
    @NonNls
    private static final String TEXT = "text";

    private TextIndexExample() {
    }

    public static void main(String[] args) throws Exception {
        // At least two arguments are needed: this folder and the query. With exactly two, no notes
        // are created and the search prints "nothing matched".
        final EnvironmentImpl environment = new EnvironmentImpl(new File(args[0]));
        // the notes live in memory, so ids start afresh each run: an index left by an earlier run would not match them
        environment.clear();
        final PersistentEntityStoreImpl store = new PersistentEntityStoreImpl();
        final TransientEntityStoreImpl transientStore = new TransientEntityStoreImpl(store);
        final TextIndexManagerImpl manager = new TextIndexManagerImpl(environment, newMetaData(), store, transientStore,
                new TransientSessionDecoratorJob(transientStore));
        // The listener is registered before any session begins, so the notes flushed below reach
        // the manager and are queued for indexing.
        transientStore.addListener(new TextIndexEntityStoreChangesListener(manager.getMetaData(), manager));
        manager.init();
        final TransientStoreSession session = transientStore.beginSession();
        try {
            // The texts start at the third argument. With only two arguments the range from 2 to 2
            // is empty and the loop makes no notes.
            for (final String text : Arrays.copyOfRange(args, 2, args.length)) {
                session.newEntity(NOTE).setProperty(TEXT, text);
            }
            // The flush is the point at which the listener sees the new notes and hands them to
            // the manager.
            session.flush();
            // The loop checks the pending count again after every wait, so the search runs only
            // once the count reads zero.
            while (manager.pendingDocs() > 0) {
                manager.waitForPendingDocs();
            }
            final String query = args[1];
            Entity first = null;
            // Passing the NOTE type restricts the hits to notes.
            for (final Entity note : manager.searchFor(query, NOTE)) {
                final String text = (String) note.getProperty(TEXT);
                final StringBuilder offsets = new StringBuilder();
                // Each range is a start and an end, with the end exclusive, so it is printed as
                // "[start, end)". For example, "The parser crashed, parser" with the query
                // "parser" gives [4, 10) and [20, 26).
                for (final int[] range : manager.getOffsets(text, query)) {
                    offsets.append(" [").append(range[0]).append(", ").append(range[1]).append(')');
                }
                System.out.println("hit: " + text + " -- offsets:" + offsets);
                // Only the first hit is kept as the seed for the similarity search. Search results
                // come best first, so this is the highest-scoring note.
                if (first == null) {
                    first = note;
                }
            }
            if (first == null) {
                System.out.println("nothing matched");
            } else {
                for (final Entity note : manager.findSimilar(first)) {
                    System.out.println("similar: " + note.getProperty(TEXT));
                }
            }
        } finally {
            // The notes were already flushed, so aborting only ends the session. The manager is
            // closed after that, even when a step above throws.
            session.abort();
            manager.close();
        }
    }

    /**
     * Metadata of the one indexed entity type: notes with their text field.
     */
    @NotNull
    private static TextIndexMetaDataImpl newMetaData() {
        // The empty braces make an anonymous subclass of TextIndexMetaDataImpl.
        final TextIndexMetaDataImpl metaData = new TextIndexMetaDataImpl() {
        };
        metaData.addEntityMetaData(NOTE, new TextIndexEntityMetaData() {
            @NotNull
            @Override
            public String[] getFieldNames() {
                return new String[]{TEXT};
            }

            @Nullable
            @Override
            public FieldTextExtractor getFieldTextExtractor(@NotNull final String fieldName) {
                // Only the text field gets an extractor. Any other field name yields null, which
                // the metadata interface reads as "not indexed".
                return TEXT.equals(fieldName) ? new FieldTextExtractor() {
                    @Nullable
                    @Override
                    public String getText(@NotNull final Entity entity) {
                        return (String) entity.getProperty(TEXT);
                    }
                } : null;
            }

            @NotNull
            @Override
            public String getEntityType() {
                return NOTE;
            }
        });
        return metaData;
    }
}
