/*
 * Represents a graph vertex by a name and a map from attribute key to a set of string values, and
 * answers the attribute tests that format rules make. updateAttributes merges copies of the given
 * sets, clone relies on it, and the query methods only read the map.
 */
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Node {

	public String name = null;
	public HashMap <String, HashSet<String>> attributes = null;

	public Node(String name) {
		super();
		this.name = name;
	}

	/**
	 * Same name, with copies of the attribute sets, so updating the clone leaves this node alone.
	 */
	@Override
	public Node clone() {
		Node theClone = new Node(name);
		theClone.updateAttributes(attributes);
		return theClone;
	}

	/**
	 * Merges rather than replaces: each given key gets a fresh copy of its set, other keys stay,
	 * and a null map clears all attributes.
	 */
	public void updateAttributes(HashMap <String, HashSet<String>> attributes) {
		if(attributes != null) {
			if(this.attributes == null) {
				this.attributes = new HashMap <String, HashSet<String>>();
			}
			for(Map.Entry<String, HashSet<String>> entry : attributes.entrySet()) {
				this.attributes.put(entry.getKey(), new HashSet<String>(entry.getValue()));
			}
		} else {
			this.attributes = null;
		}
	}

	/**
	 * The "span" attribute as a fraction of the axis range, or null when it is absent or not a
	 * number.
	 */
	public Double getRelativeSpan() {
		if(attributes != null && attributes.containsKey("span")) {
			HashSet<String> aValue = attributes.get("span");
			if(aValue != null && !aValue.isEmpty()) {
				try {
					// When the set holds several values, which one is read depends on HashSet
					// iteration order.
					return Double.parseDouble(aValue.iterator().next());
				} catch(NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

	public boolean containAttribute(String key, String value) {
		if(attributes != null && !attributes.isEmpty() && attributes.containsKey(key)) {
			HashSet<String> aValue = attributes.get(key);
			if(aValue != null && aValue.contains(value)) {
				return true;
			}
		}
		return false;
	}

	public boolean satisfyNumericAttribute(String key, Double value, int comparator) {
		if(attributes != null && !attributes.isEmpty() && attributes.containsKey(key)) {
			HashSet<String> aValue = attributes.get(key);
			if(aValue != null && aValue.size() >= 1) {
				for( String a : aValue ) {
					// A value that is not a number makes parseDouble throw NumberFormatException
					// out of this method; callers must catch it.
					if (!Calculator.equalityRelationalOperation(Double.parseDouble(a), comparator, value)) {
						return false;
					}
				}
				return true;
			}
		}
		// A missing key, a null map or an empty set counts as not satisfied.
		return false;
	}
}
