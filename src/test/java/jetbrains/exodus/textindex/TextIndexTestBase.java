/*
 * Shared fixture: every test gets a new entity store wrapped in the session layer, a manager over
 * a temporary folder, and an open session on the test thread. open links a manager to the store
 * through a change listener, so flushed session changes reach the index. The manager's own
 * document callbacks are logged as strings into events. Tests create issues with issue, push them
 * with flushAndWait, and read summaries back with search; tearDown aborts the session and then
 * closes the manager.
 */
package jetbrains.exodus.textindex;

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionDecoratorJob;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.env.EnvironmentImpl;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Wires the manager as the example does: "Issue" entities with "summary" and "description"
 * fields, indexed from the sessions of the test thread.
 */
public abstract class TextIndexTestBase {

    static final String ISSUE = "Issue";
    static final String SUMMARY = "summary";
    static final String DESCRIPTION = "description";

    static {
        // Set once at class load, before any manager is opened: an initial indexing delay of 10
        // and document-frequency bounds of 1 and 100% for the similarity settings.
        System.setProperty("jetbrains.dnq.textIndex.initialIndexingDelay", "10");
        System.setProperty("jetbrains.dnq.textIndex.similarity.minDocFreq", "1");
        System.setProperty("jetbrains.dnq.textIndex.similarity.maxDocFreqPct", "100");
    }

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Fails a test after 60 seconds; waitForIndexing loops until nothing is pending and could
     * otherwise block forever.
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(60);

    /**
     * Entries read "added <id>", "deleted <id>" or "cleared"; synchronized because the manager may
     * call its listeners from a thread other than the test thread.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    protected PersistentEntityStoreImpl store;
    protected TransientEntityStoreImpl transientStore;
    protected TextIndexMetaDataImpl metaData;
    protected TextIndexManagerImpl manager;
    protected TransientStoreSession session;

    @Before
    public void setUp() throws Exception {
        // Order matters: open needs both stores, since it registers a listener on the transient
        // store; the session is begun last.
        store = new PersistentEntityStoreImpl();
        transientStore = new TransientEntityStoreImpl(store);
        metaData = newMetaData("");
        manager = open(folder.getRoot(), metaData);
        session = transientStore.beginSession();
    }

    @After
    public void tearDown() {
        // Aborting discards the test's unflushed changes before the manager is closed.
        session.abort();
        manager.close();
    }

    /**
     * Each call adds another listener to the shared transient store; earlier ones stay registered.
     * The decorator job makes the manager's background work run in a read-only session. init runs
     * last, after both listeners are attached, so callbacks from initial indexing are recorded.
     */
    @NotNull
    protected TextIndexManagerImpl open(@NotNull final File dir, @NotNull final TextIndexMetaData metaData) throws Exception {
        final TextIndexManagerImpl result = new TextIndexManagerImpl(new EnvironmentImpl(dir), metaData, store, transientStore,
                new TransientSessionDecoratorJob(transientStore));
        transientStore.addListener(new TextIndexEntityStoreChangesListener(metaData, result));
        result.addListener(new TextIndexListener() {
            @Override
            public void documentAdded(@NotNull EntityId id, @NotNull String text) {
                events.add("added " + id);
            }

            @Override
            public void documentDeleted(@NotNull EntityId id) {
                events.add("deleted " + id);
            }

            @Override
            public void indexCleared() {
                events.add("cleared");
            }
        });
        result.init();
        return result;
    }

    /**
     * The label comes from the argument so reopens can vary it; the single Issue type indexes
     * summary and description, each read directly as an entity property.
     */
    @NotNull
    protected static TextIndexMetaDataImpl newMetaData(@NotNull final String versionLabel) {
        final TextIndexMetaDataImpl result = new TextIndexMetaDataImpl() {
            @Override
            public String getVersionLabel() {
                return versionLabel;
            }
        };
        result.addEntityMetaData(ISSUE, new TextIndexEntityMetaData() {
            @NotNull
            @Override
            public String[] getFieldNames() {
                return new String[]{SUMMARY, DESCRIPTION};
            }

            @Nullable
            @Override
            public FieldTextExtractor getFieldTextExtractor(@NotNull final String fieldName) {
                return new FieldTextExtractor() {
                    @Nullable
                    @Override
                    public String getText(@NotNull Entity entity) {
                        // Gives null when the property was never set, e.g. the description of
                        // issue(summary, null); the cast fails for a non-String value.
                        return (String) entity.getProperty(fieldName);
                    }
                };
            }

            @NotNull
            @Override
            public String getEntityType() {
                return ISSUE;
            }
        });
        return result;
    }

    /**
     * The entity lives only in the test session until a flush; a null description leaves that
     * property unset.
     */
    @NotNull
    protected Entity issue(@NotNull final String summary, @Nullable final String description) {
        final Entity result = session.newEntity(ISSUE);
        result.setProperty(SUMMARY, summary);
        if (description != null) {
            result.setProperty(DESCRIPTION, description);
        }
        return result;
    }

    protected void flushAndWait() {
        session.flush();
        waitForIndexing(manager);
    }

    protected static void waitForIndexing(@NotNull final TextIndexManagerBase manager) {
        // Re-checks after every wait and returns only once pendingDocs is zero; with nothing
        // pending it returns at once.
        while (manager.pendingDocs() > 0) {
            manager.waitForPendingDocs();
        }
    }

    /**
     * Summaries of the hits, in their order.
     */
    @NotNull
    protected List<String> search(@Nullable final String query, @Nullable final String entityType, @NotNull final String field) {
        final List<String> result = new ArrayList<String>();
        // query and entityType go to searchFor unchanged, null included; each hit is mapped to its
        // summary, so hits must carry a String summary.
        for (final Entity entity : manager.searchFor(query, entityType, field)) {
            result.add((String) entity.getProperty(SUMMARY));
        }
        return result;
    }

    /**
     * null entityType with the whole-document field searches every indexed type over all its
     * fields together.
     */
    @NotNull
    protected List<String> search(@Nullable final String query) {
        return search(query, null, TextIndexManagerBase.ENTIRE_DOCUMENT_FIELD);
    }
}
