// Stand-in for the engine's Lucene directory that logs each file operation at debug level.
package jetbrains.exodus.lucene;

import java.io.IOException;

import jetbrains.exodus.env.ContextualEnvironment;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.vfs.VfsConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockFactory;
import org.jetbrains.annotations.NotNull;

public class DebugExodusDirectory extends ExodusDirectory {

    private static final Log log = LogFactory.getLog(DebugExodusDirectory.class);

    public DebugExodusDirectory(@NotNull final ContextualEnvironment env, @NotNull final VfsConfig config,
                                @NotNull final StoreConfig contentsStoreConfig, @NotNull final LockFactory lockFactory) throws IOException {
        super(env, config, contentsStoreConfig, lockFactory);
    }

    @Override
    public String[] listAll() throws IOException {
        log.debug("listAll()");
        return super.listAll();
    }

    @Override
    public boolean fileExists(final String name) throws IOException {
        log.debug("fileExists(" + name + ')');
        return super.fileExists(name);
    }

    @Override
    public long fileModified(final String name) throws IOException {
        log.debug("fileModified(" + name + ')');
        return super.fileModified(name);
    }

    @Override
    public void touchFile(final String name) throws IOException {
        log.debug("touchFile(" + name + ')');
        super.touchFile(name);
    }

    @Override
    public void deleteFile(final String name) throws IOException {
        log.debug("deleteFile(" + name + ')');
        super.deleteFile(name);
    }

    @Override
    public long fileLength(final String name) throws IOException {
        log.debug("fileLength(" + name + ')');
        return super.fileLength(name);
    }

    @Override
    public IndexOutput createOutput(final String name) throws IOException {
        log.debug("createOutput(" + name + ')');
        return super.createOutput(name);
    }

    @Override
    public IndexInput openInput(final String name) throws IOException {
        log.debug("openInput(" + name + ')');
        return super.openInput(name);
    }

    @Override
    public void close() throws IOException {
        log.debug("close()");
        super.close();
    }
}
