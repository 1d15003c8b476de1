/*
 * Maps each key to a set of values; put creates the set on first use, and get returns an empty set
 * for unknown keys.
 */
package norterex;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// A multimap of sets.
public class Repository<K, V> {
    private final Map<K, Set<V>> map;

    private Repository(Map<K, Set<V>> map) {
        this.map = map;
    }

    public static <K, V> Repository<K, V> create() {
        return new Repository<>(new HashMap<>());
    }

    public static <K, V> Repository<K, V> empty() {
        // Backed by an immutable map, so put on it throws UnsupportedOperationException.
        return new Repository<>(Collections.emptyMap());
    }

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new HashSet<>()).add(value);
    }

    public Set<V> get(K key) {
        // For a known key, the map's own set is returned, so changes to it show in the map.
        return map.getOrDefault(key, Collections.emptySet());
    }
}
