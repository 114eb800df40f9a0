/**
 * An ordered pair: (a, b) equals (b, a) only when a equals b.
 */
public class OrderedTuple<V> {
	private final V a;
	private final V b;

	public OrderedTuple(V a, V b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof OrderedTuple)) {
			return false;
		}
		OrderedTuple<?> t = (OrderedTuple<?>) other;
		// Order matters here, unlike Tuple.
		return Tuple.equal(a, t.a) && Tuple.equal(b, t.b);
	}

	@Override
	public int hashCode() {
		// The factor 31 usually gives (a, b) and (b, a) different hashes, unlike Tuple's XOR.
		return 31 * (a == null ? 0 : a.hashCode()) + (b == null ? 0 : b.hashCode());
	}
}
