import java.util.HashMap;
import java.util.HashSet;

/**
 * A map in which a key holds a set of values.
 */
public class MultiValuesHashMap<K, V> {

	private HashMap<K, HashSet<V>> map = new HashMap<K, HashSet<V>>();

	/**
	 * Adds value to the set held by key.
	 */
	public void put(K key, V value) {
		HashSet<V> values = map.get(key);
		if (values == null) {
			values = new HashSet<V>();
			map.put(key, values);
		}
		// A value already under the key is kept once.
		values.add(value);
	}

	/**
	 * The values held by key, or null when it holds none.
	 */
	public HashSet<V> get(K key) {
		// This is the map's own set, so changing it changes the map.
		return map.get(key);
	}
}
