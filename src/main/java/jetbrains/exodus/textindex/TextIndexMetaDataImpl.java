/*
 * Holds a map from entity type name to its text-index metadata, together with a lazily built array
 * of the indexed type names and a replaceable function for stripping wiki markup. Every method
 * that reads or writes the map or the cached array is synchronized. addEntityMetaData clears the
 * cached array, so the next getIndexedEntityTypes call rebuilds it from the current keys.
 */
package jetbrains.exodus.textindex;

import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextIndexMetaDataImpl implements TextIndexMetaData {

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private final Map<String, TextIndexEntityMetaData> _entityMetaDatas =
        new HashMap<String, TextIndexEntityMetaData>();

    /**
     * A null value means the array must be rebuilt; it is reset on every add.
     */
    private String[] _cachedEntityTypes = null;

    @Override
    public synchronized @NotNull
    String[] getIndexedEntityTypes() {
        // An empty map returns the shared empty array and leaves the cache untouched.
        if (_entityMetaDatas.size() == 0) {
            return EMPTY_STRING_ARRAY;
        } else {
            if (_cachedEntityTypes == null) {
                final Set<String> entityTypes = _entityMetaDatas.keySet();
                _cachedEntityTypes = entityTypes.toArray(new String[entityTypes.size()]);
            }
            // The same array instance is handed to every caller until the next addEntityMetaData
            // call.
            return _cachedEntityTypes;
        }
    }

    @Override
    public synchronized @Nullable
    TextIndexEntityMetaData getEntityMetaData(@NotNull final String entityType) {
        return _entityMetaDatas.get(entityType);
    }

    public synchronized void addEntityMetaData(@NotNull final String entityType,
                                               @NotNull final TextIndexEntityMetaData metaData) {
        // Adding a type that is already present replaces its metadata, and the cache is still
        // cleared.
        _entityMetaDatas.put(entityType, metaData);
        _cachedEntityTypes = null;
    }

    /**
     * The default function returns the source text unchanged.
     */
    private RemoveWikiFunction removeWikiFunction = new RemoveWikiFunction() {@Override public String removeWiki(Entity entity, String source) {return source;}};
    
    @Override
    public RemoveWikiFunction getRemoveWikiFunction() {
        return removeWikiFunction;
    }
    
    public void setRemoveWikiFunction(RemoveWikiFunction removeWikiFunction) {
        this.removeWikiFunction = removeWikiFunction;
    }
    
    @Override
    public String getVersionLabel() {
        return "";
    }
}
