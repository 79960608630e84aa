// Stand-in for the outside monitoring library's Noun: a named node in the tree of sensors, its
// path the names from the root joined by "/" (replacement, see README).
package oracle.dms.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Noun {
    private static final Map<String, Noun> NOUNS = new ConcurrentHashMap<>();

    private final String path;
    private final String type;

    private Noun(String path, String type) {
        this.path = path;
        this.type = type;
    }

    /** The noun at the given path ("/a/b"), created on first use. */
    public static Noun create(String path) {
        return NOUNS.computeIfAbsent(path, p -> new Noun(p, null));
    }

    /** The child noun called name below parent, of the given type, created on first use. */
    public static Noun create(Noun parent, String name, String type) {
        return NOUNS.computeIfAbsent(parent.path + "/" + name, p -> new Noun(p, type));
    }
}
