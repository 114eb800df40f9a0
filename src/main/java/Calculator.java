/*
 * Gathers static helpers for a graph viewer. It computes node metrics on JUNG graphs (degree,
 * flow, type, clustering, branching, eccentricity and reachability). It evaluates rules through a
 * shared JavaScript script engine, lays out tiles in a grid, unquotes strings, and supplies
 * comparators that order numbers, nodes, labels and canvas properties. The relational operator
 * codes defined here are interpreted by equalityRelationalOperation, which Edge uses for numeric
 * attribute filters. The rule methods print script errors and return false rather than throwing.
 */
import edu.uci.ics.jung.algorithms.shortestpath.UnweightedShortestPath;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.Dimension;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public final class Calculator {
	
	// NODE TYPES
	public static final String NODE_TYPE_SOURCE = "source";
	public static final String NODE_TYPE_HUB = "hub";
	public static final String NODE_TYPE_SINK = "sink";
	
	// COMPARATOR
	public static final Comparator<Number> NUMBER_COMPARATOR = new NumberComparator();
	public static final Comparator<Node> NODE_NAME_COMPARATOR = new NodeNameComparator();
	public static final Comparator<LabelDistributor.Label> LABEL_COMPARATOR = new LabelListComparator();
	
	// RELATIONAL OPERATIONS STATE
	public static final int GREATER_THAN = 11;
	public static final int GREATER_THAN_OR_EQUAL = 12;
	public static final int EQUAL = 13;
	public static final int LESS_THAN_OR_EQUAL = 14;
	public static final int LESS_THAN = 15;
	public static final int NOT_EQUAL = 16;
	
	
	// Global variables
	private final static ScriptEngine jsEngine = new ScriptEngineManager().getEngineByName("JavaScript");
	
	// String manipulation
    public static String unquote(String str) {
		// Null passes through, and only one pair of surrounding double quotes is removed, so a
		// quoted ab becomes ab. A lone quote character both starts and ends with a quote and is
		// returned unchanged.
		if (str==null) {
			return null;
		}
		
	    String newStr= str;
	    
	    if (str.startsWith("\"") && str.endsWith("\"")) {
	    	int len = str.length();
	    	if (len == 2) {
	    		newStr = "";
	    	} else if (len > 2) {
	    		newStr = str.substring(1, len-1);
	    	}
	    }
	    
	    return newStr;
    }

	// Layout
    public static Dimension layoutTiles(int width, int height, int numTiles) {
    	 // Tries every row count from 1 to numTiles with ceil(numTiles/rows) columns and keeps the
    	 // grid whose tiles are closest to square, scored as 1 - short side/long side. For 400x300
    	 // and 4 tiles: 4 columns by 1 row scores 0.667, 2x2 scores 0.25, 2 columns by 3 rows
    	 // scores 0.5 and 1 column by 4 rows scores 0.81, so 2x2 wins.
    	 float bestDifferenceInRatio = 1.0f;
    	 int bestNumHorizontalTiles = numTiles;
    	 int bestNumVerticalTiles = 1;
    	 int numHorizontalTiles = numTiles;
    	 int numVerticalTiles = 1;
    	 while (numVerticalTiles <= numTiles) {
    		 int tileWidth = width / numHorizontalTiles;
    		 int tileHeight = height / numVerticalTiles;
    		 float differenceInRatio = 1.0f - (float) Math.min(tileWidth, tileHeight) / Math.max(tileWidth, tileHeight);
    		 // The strict comparison keeps the earliest grid on ties. Because the starting score
    		 // is 1.0, the default of numTiles columns by one row is returned when no grid scores
    		 // below 1.
    		 if (differenceInRatio < bestDifferenceInRatio) {
    			 bestDifferenceInRatio = differenceInRatio;
    			 bestNumHorizontalTiles = numHorizontalTiles;
    			 bestNumVerticalTiles = numVerticalTiles;
    		 }
    		 numVerticalTiles++;
    		 numHorizontalTiles = (int) Math.ceil((float) numTiles / numVerticalTiles);
    	 }
 		// width holds the column count and height holds the row count.
 		return new Dimension(bestNumHorizontalTiles, bestNumVerticalTiles);
    }
    
    public static boolean evaluateRegexRule(String regex, String str) {
		String returnString = "false";
		// regex must be non-null and is used as a JavaScript expression that has a test method,
		// such as the literal /^a/, which for str abc evaluates to true.
		regex = regex.trim();
		if (regex.isEmpty()) {
			return false;
		}
		try {
			// the tested string is passed as a variable, not spliced into the script
			Bindings bindings = jsEngine.createBindings();
			bindings.put("str", str);
			// The script text is the regex followed by .test(str); the result is turned into text,
			// and Boolean.valueOf gives true only for the text true, in any case.
			returnString = jsEngine.eval(regex + ".test(str)", bindings).toString();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			return false;
		}
		return Boolean.valueOf(returnString);
    }
    
    public static boolean evaluateBooleanRule(String rule, String n) {
    	// rule must be non-null; a blank rule is false without touching the engine.
    	if (rule.trim().isEmpty()) {
    		return false;
    	}
        try {
                // the tested value is passed as the variable x, not spliced into the script
                Bindings bindings = jsEngine.createBindings();
                bindings.put("x", toScriptValue(n));
                // The rule reads the tested value as x, and a result whose text is not true, such
                // as a number, counts as false. Example: the rule x > 3 with n set to 5 binds x to
                // 5.0 and returns true.
                String returnString = jsEngine.eval(rule, bindings).toString();
                return  Boolean.valueOf(returnString);
        } catch (Exception ex) {
        	System.out.println(ex.getMessage());
        	return false;
        }
    }

    private static Object toScriptValue(String n) {
    	// Trimmed text true or false becomes a Boolean and numeric text becomes a Double; anything
    	// else is bound as the original untrimmed string.
    	String value = n.trim();
    	if (value.equals("true") || value.equals("false")) {
    		return Boolean.valueOf(value);
    	}
    	try {
    		return Double.valueOf(value);
    	} catch (NumberFormatException ex) {
    		return n;
    	}
    }

    // Comparators
    private static class NodeNameComparator implements Comparator<Node> {
    	@Override
		public int compare(Node nodeA, Node nodeB) {
    		// Null nodes sort before any node; non-null nodes are ordered by compareTo on their
    		// name field.
    		if (nodeA == null && nodeB == null) {
    			return 0;
    		} else if (nodeA == null) {
    			return -1;
    		}
    		if (nodeB == null) {
    			return 1;
    		}
    		return nodeA.name.compareTo(nodeB.name);
    	}
    }
	
    private static class NumberComparator implements Comparator<Number> {
   	 public int compare(Number numberA, Number numberB) {
   		 // Nulls sort first; Double.compare puts NaN after every other value and -0.0 before 0.0.
   		 if (numberA == null && numberB == null) {
   			 return 0;
   		 } else if( numberA == null) {
   			 return -1;
   		 } else if( numberB == null) {
   			 return 1;
   		 }
   		 return Double.compare(numberA.doubleValue(), numberB.doubleValue());
   	 }
    }

	
	// Structural metrics
	
	public static <V, E> int getDegree(V node, Graph<V, E> graph) {
		return graph.degree(node);
	}

	public static <V, E> int getFlow(V node, Graph<V, E> graph) {
		// Positive when a node has more outgoing than incoming edges and negative for the reverse;
		// e.g. 3 out and 1 in gives 2.
		return graph.outDegree(node) - graph.inDegree(node);
	}
	
	public static <V, E> String getType(V node, Graph<V, E> graph) {
		int outdegree = graph.outDegree(node);
		int indegree = graph.inDegree(node);
		if (outdegree > 0 && indegree > 0) { // hub node
			return NODE_TYPE_HUB;
		} else if (outdegree > 0 && indegree == 0) { // source node
			return NODE_TYPE_SOURCE;
		} else if (outdegree == 0 && indegree > 0) { // sink node
			return NODE_TYPE_SINK;
		}
		// A node with no incoming and no outgoing edges has no type and yields null.
		return null;
	}
	
	public static <V, E> float getClusteringCoefficient(V node, Graph<V, E> graph) {
		// Popping each neighbour and pairing it only with those still queued visits every
		// unordered neighbour pair exactly once.
		ArrayDeque<V> neighborhood = new ArrayDeque<V>(graph.getNeighbors(node));
		int numNeighbors = neighborhood.size();
		// With zero or one neighbour the coefficient is undefined and is reported as 0.
		if (numNeighbors <= 1) { // undefined
			return 0;
		}
		int numEdges = 0;
		EdgeType defaultEdgeType = graph.getDefaultEdgeType();
		if (defaultEdgeType.equals(EdgeType.UNDIRECTED)) {
			while (!neighborhood.isEmpty()) {
				V n1 = neighborhood.pop();
				for (V n2 : neighborhood) {
					if (graph.isNeighbor(n1, n2)) {
						numEdges++;
					}
				}
			}
			// Each undirected link was counted once, so doubling it and dividing by k(k-1) gives
			// links over k(k-1)/2 possible pairs. For example, 3 neighbours with 2 links among
			// them give 4/6 = 0.667.
			numEdges = numEdges * 2; // need to double the counting
		} else {
			// In directed graphs both directions of each pair are checked, so up to two links per
			// pair count against the k(k-1) ordered maximum.
			while (!neighborhood.isEmpty()) {
				V n1 = neighborhood.pop();
				for (V n2 : neighborhood) {
					if (graph.isPredecessor(n1, n2)) {
						numEdges++;
					}
					if (graph.isSuccessor(n1, n2)) {
						numEdges++;
					}
				}
			}
		}
		return numEdges / ((float) numNeighbors * (numNeighbors - 1));
	}

	public static <V, E> HashMap<V,  Number> getClusteringCoefficient(Graph<V, E> graph, Collection<V> vertices) {
		int totalNumVertices = vertices.size();
		int totalNumEdges = graph.getEdgeCount();
		// Sized for the vertex count with load factor 1, so adding one entry per vertex does not
		// trigger a resize.
		HashMap<V,  Number> ccMap = new HashMap<V, Number>(totalNumVertices, 1.0f);
		EdgeType defaultEdgeType = graph.getDefaultEdgeType();
		if (defaultEdgeType.equals(EdgeType.UNDIRECTED)) {
			// Pair results are memoized across all vertices, because the neighbourhoods of
			// different vertices can share pairs; lookups rely on Tuple's equality.
			HashMap<Tuple<V>, Boolean> areNeighborsMap = new HashMap<Tuple<V>, Boolean>(totalNumEdges);
			for (V n : vertices) {
	    		float cc = 0.0f; // undefined
	    		ArrayDeque<V> neighborhood = new ArrayDeque<V>(graph.getNeighbors(n));
	    		int numNeighbors = neighborhood.size();
	    		if (numNeighbors > 1) {
		    		int numEdges = 0;
					while (!neighborhood.isEmpty()) {
						V n1 = neighborhood.pop();
						for (V n2 : neighborhood) {
							Tuple<V> nodeTuple = new Tuple<V>(n1, n2);
							Boolean areNeighbors = areNeighborsMap.get(nodeTuple);
							if (areNeighbors == null) {
								areNeighbors = graph.isNeighbor(n1, n2);
								areNeighborsMap.put(nodeTuple, areNeighbors);
							}
							if (areNeighbors) {
								numEdges++;
							}
						}
					}
		    		// Same formula as the single-node method: 2 * links / (k(k-1)).
		    		cc = 2.0f * numEdges / ((float) numNeighbors * (numNeighbors - 1));
	    		}
	    		ccMap.put(n, cc);
	    	}
		} else {
			// Predecessor and successor checks depend on the order of the pair, so they are
			// memoized separately and keyed by OrderedTuple.
			HashMap<OrderedTuple<V>, Boolean> isPredecessorMap = new HashMap<OrderedTuple<V>, Boolean>(totalNumEdges);
			HashMap<OrderedTuple<V>, Boolean> isSuccessorMap = new HashMap<OrderedTuple<V>, Boolean>(totalNumEdges);
			for (V n : vertices) {
	    		float cc = 0.0f; // undefined
	    		ArrayDeque<V> neighborhood = new ArrayDeque<V>(graph.getNeighbors(n));
	    		int numNeighbors = neighborhood.size();
	    		if (numNeighbors > 1) {
		    		int numEdges = 0;
					while (!neighborhood.isEmpty()) {
						V n1 = neighborhood.pop();
						for (V n2 : neighborhood) {
							OrderedTuple<V> nodeTuple = new OrderedTuple<V>(n1, n2);
							Boolean isPredecessor = isPredecessorMap.get(nodeTuple);
							if (isPredecessor == null) {
								isPredecessor = graph.isPredecessor(n1, n2);
								isPredecessorMap.put(nodeTuple, isPredecessor);
							}
							if (isPredecessor) {
								numEdges++;
							}
							Boolean isSuccessor = isSuccessorMap.get(nodeTuple);
							if (isSuccessor == null) {
								isSuccessor = graph.isSuccessor(n1, n2);
								isSuccessorMap.put(nodeTuple, isSuccessor);
							}
							if (isSuccessor) {
								numEdges++;
							}
						}
					}
		    		// No doubling here, because each direction was already counted on its own.
		    		cc = numEdges / ((float) numNeighbors * (numNeighbors - 1)); 
	    		}
	    		ccMap.put(n, cc);
	    	}
		}
		return ccMap;
	}
	
	public static <V, E> float getBranching(V node, Graph<V, E> graph) {
		int n = graph.getNeighborCount(node);
		// An isolated node has no branching and returns 0 rather than dividing by zero.
		if (n <= 0) {
			return 0.0f;
		}
		HashSet<V> neighbors = new HashSet<V>(graph.getNeighbors(node));
		neighbors.remove(node);
		HashSet<V> nextNeighbors = new HashSet<V>();
		for (V neighbor : neighbors) {
			nextNeighbors.addAll(graph.getNeighbors(neighbor));
		}
		// The second ring holds every neighbour of a neighbour that is neither the node nor one of
		// its direct neighbours. Example: A with neighbours B and C, where B touches D and E and C
		// touches E, gives {D, E}, so the result is 2 / 2 = 1.0.
		nextNeighbors.remove(node);
		nextNeighbors.removeAll(neighbors);
		int nn = nextNeighbors.size();
		return (float) nn / n;
	}
	
	// Shortest path metrics
	public static <V, E> int getEccentricity(V node, Graph<V, E> graph) {
		// Builds a new shortest-path object on each call; the overload that takes one lets many
		// nodes share a single instance.
		UnweightedShortestPath<V, E> usp = new UnweightedShortestPath<V, E>(graph);
		return getEccentricity(node, usp);
	}
	
	public static <V, E> int getEccentricity(V node, UnweightedShortestPath<V, E> usp) {
		// Only vertices reachable from node appear in the distance map, so unreachable vertices do
		// not raise the eccentricity, and an isolated node gives 0.
		Map<V, Number> map = usp.getDistanceMap(node);
		Set<Map.Entry<V, Number>> entries = map.entrySet();
		Number maxDistance  = 0;
		for (Map.Entry<V, Number> e : entries) {
			Number distance = e.getValue();
			if (distance.intValue() > maxDistance.intValue()) {
				maxDistance = distance;
			}
		}
		return maxDistance.intValue();
	}
	
	public static <V, E> int getReachability(V node, Graph<V, E> graph) {
		UnweightedShortestPath<V, E> usp = new UnweightedShortestPath<V, E>(graph);
		return getReachability(node, usp);
	}
	
	public static <V, E> int getReachability(V node, UnweightedShortestPath<V, E> usp) {
		Map<V, Number> map = usp.getDistanceMap(node);
		Set<Map.Entry<V, Number>> entries = map.entrySet();
		int count = 0;
		for (Map.Entry<V, Number> e : entries) {
			Number distance = e.getValue();
			// The node itself sits at distance 0 and is excluded, so the count is the number of
			// other vertices reachable from it.
			if (distance.intValue() > 0) {
				count++;
			}
		}
		return count;
	}
	
	public static boolean equalityRelationalOperation(double leftValue, int operator, double rightValue) {
		// Unlike the primitive operators, Double.compare treats NaN as equal to NaN and greater
		// than everything, and -0.0 as less than 0.0. Example: 3.0 with GREATER_THAN and 2.0 gives
		// 1 > 0, which is true.
		int result = Double.compare(leftValue, rightValue);
		switch (operator) {
		case GREATER_THAN:
			return result > 0;
		case GREATER_THAN_OR_EQUAL:
			return result >= 0;
		case EQUAL:
			return result == 0;
		case LESS_THAN_OR_EQUAL:
			return result <= 0;
		case LESS_THAN:
			return result < 0;
		case NOT_EQUAL:
			return result != 0;
		default:
			return false;
		}
	}
	
	public static class EdgeCanvasPropertiesComparator implements Comparator<EdgeCanvasProperties> {
		@Override
	    public int compare(EdgeCanvasProperties o1, EdgeCanvasProperties o2) {
			// Ascending by depth, then by priority, so lower values come first.
			int depthDifference = o1.depth - o2.depth;
			if (depthDifference == 0) {
				return o1.priority - o2.priority;
			} 
			return depthDifference;
	    }
	}
	
	public static class NodeCanvasPropertiesComparator implements Comparator<NodeCanvasProperties> {
		@Override
	    public int compare(NodeCanvasProperties o1, NodeCanvasProperties o2) {
			// Ordered by axis, then depth, then priority, then rank, each ascending.
			int axisDifference = o1.axis - o2.axis;
			if (axisDifference == 0) {
				int depthDifference = o1.depth - o2.depth;
				if(depthDifference == 0) {
					int priorityDifference = o1.priority - o2.priority;
					if(priorityDifference == 0) {
						return o1.rank - o2.rank;
					} 
					return priorityDifference;
				} 
				return depthDifference;
			} 
			return axisDifference;
	    }
	}
	
	public static class LabelListComparator implements Comparator<LabelDistributor.Label> {
		 @Override
		 public int compare(LabelDistributor.Label label1, LabelDistributor.Label label2) {
			 // Sorted by position, with altPosition breaking ties. The sign of the double
			 // difference becomes -1, 0 or 1, so a fractional gap such as 0.3 still orders
			 // correctly instead of truncating to 0.
			 double difference = label1.position - label2.position;
			 if (difference == 0) {
				 difference = label1.altPosition - label2.altPosition;
			 }
			 if (difference > 0) {
				 return 1;
			 } else if (difference < 0) {
				 return -1;
			 } else {
				 return 0;
			 }
		 }
	}
}
