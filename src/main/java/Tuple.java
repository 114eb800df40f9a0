/**
 * An unordered pair: (a, b) equals (b, a).
 */
public class Tuple<V> {
	private final V a;
	private final V b;

	public Tuple(V a, V b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Tuple)) {
			return false;
		}
		Tuple<?> t = (Tuple<?>) other;
		return (equal(a, t.a) && equal(b, t.b)) || (equal(a, t.b) && equal(b, t.a));
	}

	@Override
	public int hashCode() {
		// XOR is symmetric, so (a, b) and (b, a) hash alike, as equals requires; (x, x) hashes to
		// 0.
		return (a == null ? 0 : a.hashCode()) ^ (b == null ? 0 : b.hashCode());
	}

	/**
	 * Equality that handles null, also used by OrderedTuple.
	 */
	static boolean equal(Object x, Object y) {
		return x == null ? y == null : x.equals(y);
	}
}
