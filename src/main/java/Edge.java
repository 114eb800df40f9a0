/*
 * Models an edge between two Node objects with an integer weight and optional attributes, where
 * each key maps to a set of string values. The satisfy methods require exact matches: a single
 * value, an equal set, or a numeric comparison that every value passes. The contain methods accept
 * supersets. The single-key methods return false when the key is missing.
 */
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Edge {
	
	public Node source = null;
	public Node dest = null;
	public int weight = 1;
	public HashMap <String, HashSet<String>> attributes = null;
	
	public Edge(Node source, Node dest) {
		this(source, dest, null);
	}
	
	public Edge(Node source, Node dest, HashMap <String, HashSet<String>> attributes) {
		super();
		this.source = source;
		this.dest = dest;
		this.attributes = attributes;
	}

	public boolean equals(Edge other) {
		// source and dest of this edge must be non-null.
		boolean nameEquals = source.equals(other.source) && dest.equals(other.dest);
		if(!nameEquals) {
			return false;
		}
		boolean attributesEqual = false;
		// Null and empty attribute maps are treated alike, so an edge with no attributes equals
		// one with an empty map.
		if((attributes == null || attributes.isEmpty()) && (other.attributes == null || other.attributes.isEmpty())) {
			attributesEqual = true;
		} else if(attributes == null || other.attributes == null) {
			attributesEqual = false;
		} else {
			attributesEqual = attributes.equals(other.attributes);
		}
		return nameEquals && attributesEqual;
	}
	
	public void updateAttributes(HashMap <String, HashSet<String>> attributes) {
		// Keys in the argument replace this edge's sets with copies, other existing keys are kept,
		// and a null argument drops all attributes.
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
	
	public boolean satisfyAttribute(String key, String value) {
		if(attributes != null && !attributes.isEmpty() && attributes.containsKey(key)) {
			HashSet<String> aValue = attributes.get(key);
			// Passes only when the stored set holds exactly one element equal to value, so {red,
			// blue} does not satisfy red.
			if(aValue != null && aValue.size()==1 && aValue.contains(value)) {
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
					// Every stored value must pass after being parsed with Double.parseDouble,
					// which throws NumberFormatException for non-numeric text. For example, {3, 5}
					// with GREATER_THAN 2 is true, but against 4 it is false.
					if (!Calculator.equalityRelationalOperation(Double.parseDouble(a), comparator, value)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	public boolean satisfyAttribute(String key, HashSet<String> value) {
		if(attributes != null && !attributes.isEmpty() && attributes.containsKey(key)) {
			HashSet<String> aValue = attributes.get(key);
			if(aValue != null && value != null && aValue.equals(value)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean satisfyAttributes(HashMap <String, HashSet<String>> map) {
		if(attributes == null || map == null) {
			return false;
		}
		
		Set<String> keys = map.keySet();
		int count = map.size();
		for (String key : keys ) {
			if(attributes.containsKey(key)) {
				HashSet<String> value = map.get(key);
				HashSet<String> aValue = attributes.get(key);
				// Every requested key must be stored with an equal set, or be null on both sides.
				// Keys the edge has beyond the map do not matter, and an empty map is satisfied.
				if(aValue == null && value == null || aValue != null && value != null && aValue.equals(value)) {
					count-=1;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return count == 0;
	}
	
	public boolean containAttribute(String key, String value) {
		if(attributes != null && !attributes.isEmpty() && attributes.containsKey(key)) {
			HashSet<String> aValue = attributes.get(key);
			// Membership test only, so {red, blue} contains red.
			if(aValue != null && aValue.contains(value)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containAttributes(String key, HashSet<String> value) {
		if(attributes != null && !attributes.isEmpty() && attributes.containsKey(key)) {
			HashSet<String> aValue = attributes.get(key);
			// The stored set must include every requested value, so {a, b, c} contains {a, b}.
			if(aValue != null && value != null && aValue.containsAll(value)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containAttributes(HashMap <String, HashSet<String>> map) {
		// An edge with no attributes fails even when the requested map is empty; map must be
		// non-null.
		if(attributes == null || attributes.isEmpty()) {
			return false;
		}
		
		Set<String> keys = map.keySet();
		int count = map.size();
		for (String key : keys ) {
			if(attributes.containsKey(key)) {
				HashSet<String> value = map.get(key);
				HashSet<String> aValue = attributes.get(key);
				if(aValue == null && value == null || aValue != null && value != null && aValue.containsAll(value)) {
					count-=1;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return count == 0;
	}

}
