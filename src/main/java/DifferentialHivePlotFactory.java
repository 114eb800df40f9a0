import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.SparseMultigraph;
import edu.uci.ics.jung.graph.util.EdgeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;

/* A static class to construct differential hive plots given
 * two hive plots, A and B
 */

public class DifferentialHivePlotFactory {
	
	// Set operations
	public static final int INTERSECTION = 0;
	/**
	 * UNION, SYMMETRIC_DIFFERENCE and A_MINUS_B share one fall-through chain in
	 * generateDifferentialHivePlotData. The case order there decides what each one includes.
	 */
	public static final int UNION = 1;
	public static final int A_MINUS_B = 2;
	public static final int SYMMETRIC_DIFFERENCE = 3;
	
 	// Getting sorted nodes in graph A to match to sorted nodes in graph B on same axis
	// Assumption: lists of nodes are sorted numerically
	public static final int ONE_TO_ONE_SAME_NAME = 0;
	public static final int ONE_TO_ONE = 1;
	public static final int ONE_TO_MANY = 2;
	public static final int MANY_TO_MANY = 3;
	public static final int MANY_TO_ANY = 4;
	
	public static final String SOURCE_ATTRIBUTE_NAME = "src";
	public static final String SOURCE_A_ATTRIBUTE_NAME = "srcA";
	public static final String SOURCE_B_ATTRIBUTE_NAME = "srcB";
	// For A - B
	public static final String DIFF_ATTRIBUTE_NAME = "diff";
	/**
	 * Values of the "diff" attribute. onaxis means the same name is unmatched on the same axis in
	 * both plots. offaxis means the name is on another axis in the other plot. offplot means no
	 * same-name counterpart exists.
	 */
	public static final String DIFF_ON_AXIS = "onaxis";
	public static final String DIFF_OFF_AXIS = "offaxis";
	public static final String DIFF_OFF_PLOT = "offplot";
	public static final String OTHER_AXIS_ATTRIBUTE_NAME = "otheraxis";
	public static final String OTHER_POS_ATTRIBUTE_NAME = "otherpos";
	public static final String OTHER_AXIS_HIGHER = "higher";
	public static final String OTHER_AXIS_LOWER = "lower";
	
	/*
	 * This method will create a differential hive plot
	 */
	public static HivePlot generateDifferentialHivePlot(int operation, HivePlot hiveplotA, HivePlot hiveplotB, 
			double marginOfError, boolean compareAbsoluteNodePositions, boolean includeOrphanNodes,
			SettingsState state, int mapping) throws UnsupportedOperationException {
		// Extract data from the hive plots
		Graph<Node, Edge> graphA = hiveplotA.getGraph();
		Graph<Node, Edge> graphB = hiveplotB.getGraph();
		
		// Clone graph from hiveplotA to avoid modifying the original hive plots
		SparseMultigraph<Node, Edge> cloneGraphA = new SparseMultigraph<Node, Edge>();
		// With load factor 1, the map can hold one entry per vertex without resizing.
		HashMap<Node, Node> ori_clone_mapA = new HashMap<Node, Node>(graphA.getVertexCount(), 1f);
		HashMap<Edge, FormatRuleProperties> edgePropertiesA = hiveplotA.getEdgesHighlightCanvasProperties();
		HashMap<Node, FormatRuleProperties> nodePropertiesA = hiveplotA.getNodesHighlightCanvasProperties();
		HashMap<String, HashSet<String>> source_attribute_A = new HashMap<String, HashSet<String>>(1, 1f);
		HashSet<String> srcA = new HashSet<String>(1);
		srcA.add("A");
		source_attribute_A.put(SOURCE_ATTRIBUTE_NAME, srcA);
		for(Node n : graphA.getVertices()) {
			// Only add the node if it is not forced invisible by the user
			FormatRuleProperties nodeProperty = nodePropertiesA.get(n);
			// visible is a nullable Boolean. Null or a missing property both mean the user has not
			// forced visibility.
			boolean show = nodeProperty == null || nodeProperty.visible == null || nodeProperty.visible;
			// But even if node has forced visibility, only show it if it corresponds
			// to an edge that is not forced invisible, otherwise it is orphaned
			if(show == false) {
				// A node forced invisible is still cloned if any incident edge stays visible. That
				// edge is cloned below and needs both endpoints in the clone map.
				for(Edge e : graphA.getIncidentEdges(n)) {
					FormatRuleProperties edgeProperty = edgePropertiesA.get(e);
					if(edgeProperty == null || edgeProperty.visible == null || edgeProperty.visible) {
						show = true;
						break;
					}
				}
			}
			if(show == true) {
				Node clone = n.clone();
				clone.updateAttributes(source_attribute_A);
				cloneGraphA.addVertex(clone);
				ori_clone_mapA.put(n,clone);
			}
		}
		for(Edge e : graphA.getEdges()) {
			// Only add the edge if it is not forced invisible by the user
			FormatRuleProperties property = edgePropertiesA.get(e);
			if(property == null || property.visible == null || property.visible) {
				// Both lookups find a clone, because any endpoint of a visible edge was kept by
				// the rule above.
				Node sourceClone = ori_clone_mapA.get(e.source);
				Node destClone = ori_clone_mapA.get(e.dest);
				Edge clone = new Edge(sourceClone, destClone);
				// The input edge's attributes are copied first, and the source attribute is
				// applied after them.
				clone.updateAttributes(e.attributes);
				clone.updateAttributes(source_attribute_A);
				cloneGraphA.addEdge(clone, sourceClone, destClone, graphA.getEdgeType(e));
			}
		}
		
		// Clone graph from hiveplotB to avoid modifying the original hive plots
		SparseMultigraph<Node, Edge> cloneGraphB = new SparseMultigraph<Node, Edge>();
		HashMap<Node, Node> ori_clone_mapB = new HashMap<Node, Node>(graphB.getVertexCount(), 1f);
		HashMap<Edge, FormatRuleProperties> edgePropertiesB = hiveplotB.getEdgesHighlightCanvasProperties();
		HashMap<Node, FormatRuleProperties> nodePropertiesB = hiveplotB.getNodesHighlightCanvasProperties();
		HashMap<String, HashSet<String>> source_attribute_B = new HashMap<String, HashSet<String>>(1, 1f);
		HashSet<String> srcB = new HashSet<String>(1);
		srcB.add("B");
		source_attribute_B.put(SOURCE_ATTRIBUTE_NAME, srcB);
		for(Node n : graphB.getVertices()) {
			// Only add the node if it is not forced invisible by the user
			FormatRuleProperties nodeProperty = nodePropertiesB.get(n);
			boolean show = nodeProperty == null || nodeProperty.visible == null || nodeProperty.visible;
			// But even if node has forced visibility, only show it if it corresponds
			// to an edge that is not forced invisible, otherwise it is orphaned
			if(show == false) {
				for(Edge e : graphB.getIncidentEdges(n)) {
					FormatRuleProperties edgeProperty = edgePropertiesB.get(e);
					if(edgeProperty == null || edgeProperty.visible == null || edgeProperty.visible) {
						show = true;
						break;
					}
				}
			}
			if(show == true) {
				Node clone = n.clone();
				clone.updateAttributes(source_attribute_B);
				cloneGraphB.addVertex(clone);
				ori_clone_mapB.put(n,clone);
			}
		}
		for(Edge e : graphB.getEdges()) {
			// Only add the edge if it is not forced invisible by the user
			FormatRuleProperties property = edgePropertiesB.get(e);
			if(property == null || property.visible == null || property.visible) {
				Node sourceClone = ori_clone_mapB.get(e.source);
				Node destClone = ori_clone_mapB.get(e.dest);
				Edge clone = new Edge(sourceClone, destClone);
				clone.updateAttributes(e.attributes);
				clone.updateAttributes(source_attribute_B);
				cloneGraphB.addEdge(clone, sourceClone, destClone, graphB.getEdgeType(e));
			}
		}
		
		// Extract axis position data from original graphs
		HashMap<Node, Number> absPosAxis1a = hiveplotA.getAbsoluteNodePositionsOnAxis1();
	 	HashMap<Node, Number> absPosAxis2a = hiveplotA.getAbsoluteNodePositionsOnAxis2();
	 	HashMap<Node, Number> absPosAxis3a = hiveplotA.getAbsoluteNodePositionsOnAxis3();
	 	HashMap<Node, Number> absPosAxis1b = hiveplotB.getAbsoluteNodePositionsOnAxis1();
	 	HashMap<Node, Number> absPosAxis2b = hiveplotB.getAbsoluteNodePositionsOnAxis2();
	 	HashMap<Node, Number> absPosAxis3b = hiveplotB.getAbsoluteNodePositionsOnAxis3();
	 	
	 	HashMap<Node, Double> cloneAxis1PositionsGraphA = new HashMap<Node, Double>(absPosAxis1a.size(), 1f);
	 	HashMap<Node, Double> cloneAxis2PositionsGraphA = new HashMap<Node, Double>(absPosAxis2a.size(), 1f);
	 	HashMap<Node, Double> cloneAxis3PositionsGraphA = new HashMap<Node, Double>(absPosAxis3a.size(), 1f);
	 	HashMap<Node, Double> cloneAxis1PositionsGraphB = new HashMap<Node, Double>(absPosAxis1b.size(), 1f);
	 	HashMap<Node, Double> cloneAxis2PositionsGraphB = new HashMap<Node, Double>(absPosAxis2b.size(), 1f);
	 	HashMap<Node, Double> cloneAxis3PositionsGraphB = new HashMap<Node, Double>(absPosAxis3b.size(), 1f);
	 	
	 	// marginOfError is compared against whichever positions are chosen here, so its scale must
	 	// match absolute or relative positions.
	 	if (compareAbsoluteNodePositions) {
	 		// Then use absolute node positions on axis
	 		// Clone again, because I won't want to modify axis position information in the original hive plots
	 		// Only store node positions for node in the filtered graph
		 	for (Entry<Node, Number> entry : absPosAxis1a.entrySet()) {
		 		// A null clone means the node was filtered out above, so its position is dropped
		 		// too.
		 		Node clone = ori_clone_mapA.get(entry.getKey());
		 		if (clone != null) {
		 			// Absolute positions arrive as Number and are widened to double so all six
		 			// maps share one type for clustering.
		 			cloneAxis1PositionsGraphA.put(clone, entry.getValue().doubleValue());
		 		}
		 	}
		 	for (Entry<Node, Number> entry : absPosAxis2a.entrySet()) {
		 		Node clone = ori_clone_mapA.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis2PositionsGraphA.put(clone, entry.getValue().doubleValue());
		 		}
		 	}
		 	for (Entry<Node, Number> entry : absPosAxis3a.entrySet()) {
		 		Node clone = ori_clone_mapA.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis3PositionsGraphA.put(clone, entry.getValue().doubleValue());
		 		}
		 	}
		 	for (Entry<Node, Number> entry : absPosAxis1b.entrySet()) {
		 		Node clone = ori_clone_mapB.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis1PositionsGraphB.put(clone, entry.getValue().doubleValue());
		 		}
		 	}
		 	for (Entry<Node, Number> entry : absPosAxis2b.entrySet()) {
		 		Node clone = ori_clone_mapB.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis2PositionsGraphB.put(clone, entry.getValue().doubleValue());
		 		}
		 	}
		 	for (Entry<Node, Number> entry : absPosAxis3b.entrySet()) {
		 		Node clone = ori_clone_mapB.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis3PositionsGraphB.put(clone, entry.getValue().doubleValue());
		 		}
		 	}
	 	} else {
	 		// Else use relative positions on axis
	 		// (must clone, don't want to modify original versions)
		 	for (Entry<Node, Double> entry : hiveplotA.getRelativeNodePositionsOnAxis1().entrySet()) {
		 		Node clone = ori_clone_mapA.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis1PositionsGraphA.put(clone, entry.getValue());
		 		}
		 	}
		 	for (Entry<Node, Double> entry : hiveplotA.getRelativeNodePositionsOnAxis2().entrySet()) {
		 		Node clone = ori_clone_mapA.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis2PositionsGraphA.put(clone, entry.getValue());
		 		}
		 	}
		 	for (Entry<Node, Double> entry : hiveplotA.getRelativeNodePositionsOnAxis3().entrySet()) {
		 		Node clone = ori_clone_mapA.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis3PositionsGraphA.put(clone, entry.getValue());
		 		}
		 	}
		 	for (Entry<Node, Double> entry : hiveplotB.getRelativeNodePositionsOnAxis1().entrySet()) {
		 		Node clone = ori_clone_mapB.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis1PositionsGraphB.put(clone, entry.getValue());
		 		}
		 	}
		 	for (Entry<Node, Double> entry : hiveplotB.getRelativeNodePositionsOnAxis2().entrySet()) {
		 		Node clone = ori_clone_mapB.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis2PositionsGraphB.put(clone, entry.getValue());
		 		}
		 	}
		 	for (Entry<Node, Double> entry : hiveplotB.getRelativeNodePositionsOnAxis3().entrySet()) {
		 		Node clone = ori_clone_mapB.get(entry.getKey());
		 		if (clone != null) {
		 			cloneAxis3PositionsGraphB.put(clone, entry.getValue());
		 		}
		 	}
	 	}
	 	
	 	// Generate the hive plot data for what the user wants
	 	DifferentialHiveplotData results = generateDifferentialHivePlotData(
				cloneGraphA, cloneAxis1PositionsGraphA, cloneAxis2PositionsGraphA, cloneAxis3PositionsGraphA,
				cloneGraphB, cloneAxis1PositionsGraphB, cloneAxis2PositionsGraphB, cloneAxis3PositionsGraphB,
				marginOfError, mapping, operation);
	 	
	 	// Orphans lose only their axis position; they stay in the graph.
	 	if (!includeOrphanNodes) {
	 		removeOrphanNodes(results);
	 	}
	 	
		// Create a graph panel from that hive plot data
		HivePlot displayPanel = new HivePlot();
		displayPanel.updateSettingsState(state);
		displayPanel.setGraph(results.graph);
		displayPanel.setNodePositions(results.axis1_nodes_pos_ref, results.axis2_nodes_pos_ref, results.axis3_nodes_pos_ref);

		return displayPanel;
	}
	
	/**
	 * A checked exception local to this class. Inside it, it shadows
	 * java.lang.UnsupportedOperationException.
	 */
	public static class UnsupportedOperationException extends Exception {
		public UnsupportedOperationException(int operation) {
			super("Operation not supported: "+operation);
		}
	}
	/*
	 * Checks whether a double lies within x +- marginOfError
	 * If it does, then it will remove it from the arraylist so
	 * the caller does not need to bother removing it themselves
	 */
	private static HashSet<Entry<Node, Double>> getEntriesWithinMarginOfError(
			double value, double marginOfError, ArrayList<Entry<Node, Double>> entries) {
		HashSet<Entry<Node, Double>> nodes = new HashSet<Entry<Node,Double>>();
		double min = value - marginOfError;
		double max = value + marginOfError;
		boolean inRange = false;
		for (Entry<Node, Double> p : entries) {
			double p_val = p.getValue();
			// Inclusive range. For value 5 with margin 0.5, positions from 4.5 to 5.5 are taken.
			// The early break relies on entries being sorted ascending.
			if (p_val >= min && p_val <= max) {
				if (!inRange) {
					inRange = true;
				}
				nodes.add(p);
			} else if(inRange) {
				// Otherwise, if inRange=true, then this is value is too big
				// Assuming list is sorted, we can break
				break;
			}
		}
		// Only entries inside the range are removed; entries below it stay in the list.
		entries.removeAll(nodes);
		return nodes;
	}
	
	private static class DifferentialHiveplotData {
		Graph<Node, Edge> graph = null;
		HashMap<Node, Number> axis1_nodes_pos_ref = null;
		HashMap<Node, Number> axis2_nodes_pos_ref = null;
		HashMap<Node, Number> axis3_nodes_pos_ref = null;
	}
	
	/* Remove orphan nodes - those nodes without an edge and thus
	 * merely rendered on an axis
	 */
	private static void removeOrphanNodes(DifferentialHiveplotData data) {
		// Changes the position maps in data directly.
		removeOrphanNodes(data.graph, data.axis1_nodes_pos_ref, data.axis2_nodes_pos_ref, data.axis3_nodes_pos_ref);
	}
	
	private static void removeOrphanNodes(Graph<Node, Edge> graph, HashMap<Node, Number> axis1_nodes_pos_ref,
			HashMap<Node, Number> axis2_nodes_pos_ref, HashMap<Node, Number> axis3_nodes_pos_ref) {
		// Only the position maps are changed, never the graph, so iterating the vertices stays
		// valid.
		for(Node n : graph.getVertices()) {
			Collection<Edge> e = graph.getIncidentEdges(n);
			if(e == null || e.isEmpty()) {
				// A node has a position on at most one axis, so the search stops at the first map
				// that held it.
				Number value = axis1_nodes_pos_ref.remove(n);
				if(value != null) continue;
				value = axis2_nodes_pos_ref.remove(n);
				if(value != null) continue;
				value = axis3_nodes_pos_ref.remove(n);
			}
		}
	}
	
	private static HashMap<String, HashSet<String>> makeSrcAttribute(String value) {
		HashMap<String, HashSet<String>> source_attribute = new HashMap<String, HashSet<String>>(1);
		HashSet<String> src = new HashSet<String>(1);
		src.add(value);
		source_attribute.put(SOURCE_ATTRIBUTE_NAME, src);
		return source_attribute;
	}
	
	/**
	 * Values are copied into a new set, so later changes to the caller's set do not reach the
	 * attribute.
	 */
	private static HashMap<String, HashSet<String>> makeAttribute(String attribute, HashSet<String> values) {
		int numItems = values.size();
		HashMap<String, HashSet<String>> attributeMap = new HashMap<String, HashSet<String>>(1);
		HashSet<String> newValues = new HashSet<String>(numItems);
		newValues.addAll(values);
		attributeMap.put(attribute, newValues);
		return attributeMap;
	}
	/*
	 * Features to consider when evaluating relative position
	 * of nodes on axes:
	 * 1) Absolute position on axis
	 * 2) Distance between cluster and next/previous cluster/node
	 * 3) Cluster in graph A vs cluster in graph B
	 * Or just merely check if nodes within range of each other?
	 * Or clusters within range of each other?
	 */
	private static DifferentialHiveplotData generateDifferentialHivePlotData(
			Graph<Node, Edge> graphA,
			HashMap<Node, Double> axis1PositionsGraphA, HashMap<Node, Double> axis2PositionsGraphA,
			HashMap<Node, Double> axis3PositionsGraphA,
			Graph<Node, Edge> graphB,
			HashMap<Node, Double> axis1PositionsGraphB, HashMap<Node, Double> axis2PositionsGraphB,
			HashMap<Node, Double> axis3PositionsGraphB,
			double marginOfError, int mapping, int operation) {
		SparseMultigraph<Node, Edge> multigraph = new SparseMultigraph<Node, Edge>();
		HashMap<String, HashSet<String>> source_attribute_A = makeSrcAttribute("A");
		HashMap<String, HashSet<String>> source_attribute_B = makeSrcAttribute("B");
		HashMap<String, HashSet<String>> source_attribute_AB = makeSrcAttribute("AB");
		
		// Java cannot create generic arrays directly, so a raw array is cast. Index i holds axis
		// i+1.
		HashMap<Node, Double>[] axisPositionsGraphAList = (HashMap<Node, Double>[]) new HashMap[]{axis1PositionsGraphA, axis2PositionsGraphA, axis3PositionsGraphA};
		HashMap<Node, Double>[] axisPositionsGraphBList = (HashMap<Node, Double>[]) new HashMap[]{axis1PositionsGraphB, axis2PositionsGraphB, axis3PositionsGraphB};
		
		// This will store the nodes that hte user wishes to be rendered on the intersecton graph
		HashMap<Node, Number> intersection_axis1_nodes_pos_ref = new HashMap<Node, Number>();
		HashMap<Node, Number> intersection_axis2_nodes_pos_ref = new HashMap<Node, Number>();
		HashMap<Node, Number> intersection_axis3_nodes_pos_ref = new HashMap<Node, Number>();
		HashMap<Node, Number>[] axisPositionsIntersectionGraphList = (HashMap<Node, Number>[]) new HashMap[]{
				intersection_axis1_nodes_pos_ref, intersection_axis2_nodes_pos_ref, intersection_axis3_nodes_pos_ref};
		NodeToClusterMapping[] nodeToClusterMappings = new NodeToClusterMapping[3];
		// First build the intersection graph
		for(int i = 0; i < 3; i++) {
			// First create a new node for the intersection graph for each node on graphA that has a match in graphB
			HashMap<Node, Number> axis_nodes_pos_ref = axisPositionsIntersectionGraphList[i];
			
			NodeToClusterMapping nodeToClusterMapping;
			// Each axis is clustered independently, so a node is only ever matched with nodes on
			// the same axis.
			switch (mapping) {
			case ONE_TO_ONE_SAME_NAME:
				nodeToClusterMapping =	clusterNodesOneToOneSameName(axisPositionsGraphAList[i], axisPositionsGraphBList[i], marginOfError);
				break;
			case ONE_TO_ONE:
				nodeToClusterMapping =	clusterNodesOneToOne(axisPositionsGraphAList[i], axisPositionsGraphBList[i], marginOfError);
				break;
			case ONE_TO_MANY:
				nodeToClusterMapping =	clusterNodesOneToMany(axisPositionsGraphAList[i], axisPositionsGraphBList[i], marginOfError);
				break;
			case MANY_TO_MANY:
				nodeToClusterMapping =	clusterNodesManyToMany(axisPositionsGraphAList[i], axisPositionsGraphBList[i], marginOfError);
				break;
			case MANY_TO_ANY:
				nodeToClusterMapping =	clusterNodesManyToAny(axisPositionsGraphAList[i], axisPositionsGraphBList[i], marginOfError);
				break;
			// An unknown mapping yields no clusters, so every node counts as unmatched and the
			// intersection is empty.
			default:
				// No clusters
				nodeToClusterMapping = new NodeToClusterMapping();
				break;
			}
			
			boolean createMergedName;
			if(mapping == ONE_TO_ONE_SAME_NAME) {
				createMergedName = false;
			} else {
				createMergedName = true;
			}
			// In the many-to-many and many-to-any mappings several A nodes share one Cluster.
			// Collecting the values into a set yields one merged node per cluster. Clusters
			// compare by identity.
			for(Cluster cluster : new HashSet<Cluster>(nodeToClusterMapping.nodeToClusterMapA.values())) {
				// The merged name lists A names, then a slash, then B names, each comma-separated.
				// For example, A nodes x and y with B node z give "x,y/z". A cluster with no B
				// nodes gives "x,y/".
				String mergedNodeName = "";
				HashSet<String> nodeNamesA = new HashSet<String>();
				HashSet<String> nodeNamesB = new HashSet<String>();
				// In the same-name mapping each cluster holds exactly one A and one B node of
				// equal name. In that case nodeNamesA and nodeNamesB stay empty, so srcA and srcB
				// are empty sets.
				if(createMergedName) {
					boolean first = true;
					for(Node node : cluster.nodesGraphA) {
						String nodeName = node.name;
						if(first) {
							mergedNodeName += nodeName;
							first = false;
						} else {
							mergedNodeName += ',' + nodeName;
						}
						nodeNamesA.add(nodeName);
					}
					mergedNodeName += '/';
					first = true;
					for(Node node : cluster.nodesGraphB) {
						String nodeName = node.name;
						if(first) {
							mergedNodeName += nodeName;
							first = false;
						} else {
							mergedNodeName += ',' + nodeName;
						}
						nodeNamesB.add(nodeName);
					}
				} else {
					// Both nodes have the same name, so use the name of node A
					mergedNodeName = cluster.nodesGraphA.get(0).name;
				}
				Node mergedNode = new Node(mergedNodeName);
				mergedNode.updateAttributes(source_attribute_AB);
				// Store back references to the original nodes
				mergedNode.updateAttributes(makeAttribute(SOURCE_A_ATTRIBUTE_NAME,nodeNamesA));
				mergedNode.updateAttributes(makeAttribute(SOURCE_B_ATTRIBUTE_NAME,nodeNamesB));
				axis_nodes_pos_ref.put(mergedNode, cluster.avgPosition);
				// The merged node is stored on the cluster so the edge passes below can redirect
				// endpoints to it.
				cluster.mergedNode = mergedNode;
				multigraph.addVertex(mergedNode);
			}
			
			nodeToClusterMappings[i] = nodeToClusterMapping;
		} // end compute geometry for intersection graph
		
		ArrayList<Edge> uniqueEdgesA = new ArrayList<Edge>();
		ArrayList<Edge> intersectionEdgesB = new ArrayList<Edge>();
		
		// Map edges using node clusters to the new intersection graph
		for(Edge edgeA : graphA.getEdges()) {
			EdgeType edgeTypeA = graphA.getEdgeType(edgeA);
			Node sourceA = edgeA.source;
			Node destA = edgeA.dest;
			
			Cluster sourceClusterA = null, destClusterA = null;
			
			// Check if the source and dest nodes were mapped in >= 1 nodeToClusterMapping
			for(NodeToClusterMapping nodeToClusterMapping : nodeToClusterMappings) {
				// A node sits on only one axis, so at most one of the three mappings knows it. The
				// first hit is kept.
				HashMap<Node, Cluster> nodeToClusterMapA = nodeToClusterMapping.nodeToClusterMapA;
				if(sourceClusterA == null && nodeToClusterMapA.containsKey(sourceA)) {
					sourceClusterA = nodeToClusterMapA.get(sourceA);
				}
				if(destClusterA == null && nodeToClusterMapA.containsKey(destA)) {
					destClusterA = nodeToClusterMapA.get(destA);
				}
			}
			
			// An edge with either endpoint outside every cluster cannot have a counterpart in B.
			if(sourceClusterA == null || destClusterA == null) {
				// That means any one of the nodeToClusterMappings did not contain sourceA/destA
				uniqueEdgesA.add(edgeA);
				continue;
			}
			// Otherwise, this edge's source and dest nodes were found in >= 1 clusters,
			// That means there may or may not be a corresponding edge in graphB
			// (there maybe ups to m*n possible edges in graphB where the m source nodes belong to the
			// same cluster as the source node in A, and the n dest nodes belong to the same cluster as
			// the dest node in A
			HashSet<Edge> edgesB = new HashSet<Edge>();
			// Every B node in the source cluster is paired with every B node in the dest cluster.
			// For clusters of m and n B nodes this makes up to m*n lookups.
			for(Node sourceB : sourceClusterA.nodesGraphB) {
				for(Node destB : destClusterA.nodesGraphB) {
					edgesB.addAll(graphB.findEdgeSet(sourceB, destB));
				}
			}
			
			// If no B edge links the two clusters, this edge counts as unique to A.
			if(edgesB.isEmpty()) {
				// This edge from graphA does not have a corresponding edge in B
				uniqueEdgesA.add(edgeA);
				continue;
			}
			
			// If I've reached this point in the code, it means that this edge's source
			// and dest nodes were matched to src/dest nodes in a nodeToClusterMapping,
			// AND the source/dest nodes on graphB have an edgeB between them
			// Because at least one edgeB has the same source/dest nodes as this edgeA,
			// I consider them duplicates and thus do not add them into the unique edges set
			intersectionEdgesB.addAll(edgesB);
			
			// Now add the edge to the graph between its two nodes (their merged nodes at least)
			Node mergedSource = sourceClusterA.mergedNode;
			// Several A edges can map onto the same pair of merged nodes.
			Node mergedDest = destClusterA.mergedNode;
			
			// Only add the edge to the graph if it doesn't already exist
			if(multigraph.findEdgeSet(mergedSource, mergedDest).isEmpty()) {
				// Parallel matches collapse into one merged edge. Its type comes from the first A
				// edge that reaches this pair.
				Edge mergedEdge = new Edge(mergedSource, mergedDest);
				mergedEdge.updateAttributes(source_attribute_AB);
				multigraph.addEdge(mergedEdge, mergedSource, mergedDest, edgeTypeA);
			}
		} // finished connecting nodes in intersection graph
		
		// B edges that matched any A edge are dropped here; the rest count as unique to B.
		ArrayList<Edge> uniqueEdgesB = new ArrayList<Edge>(graphB.getEdges());
		// remove duplicate edges
		uniqueEdgesB.removeAll(intersectionEdgesB);
		
		/* Now add unique nodes from A and B to graph and position them properly on the axis */

		
		HashMap<String, Node> nameToNodeMapAxis1A;
		HashMap<String, Node> nameToNodeMapAxis1B;
		HashMap<String, Node> nameToNodeMapAxis2A;
		HashMap<String, Node> nameToNodeMapAxis2B;
		HashMap<String, Node> nameToNodeMapAxis3A;
		HashMap<String, Node> nameToNodeMapAxis3B;
		
		SparseMultigraph<Node, Edge> new_graph = new SparseMultigraph<Node, Edge>();
		HashMap<Node, Number> new_axis1_nodes_pos_ref = new HashMap<Node, Number>();
		HashMap<Node, Number> new_axis2_nodes_pos_ref = new HashMap<Node, Number>();
		HashMap<Node, Number> new_axis3_nodes_pos_ref = new HashMap<Node, Number>();
		HashMap<Node, Number>[] axisPositionsNewGraphList = (HashMap<Node, Number>[]) new HashMap[]{
				new_axis1_nodes_pos_ref, new_axis2_nodes_pos_ref, new_axis3_nodes_pos_ref};
		
		// Put the data structures we have for the intersection graph into our results
		DifferentialHiveplotData results = new DifferentialHiveplotData();
		
		// The cases fall through in a chain. UNION starts from the intersection graph, then adds
		// the B-only part and the A-only part. SYMMETRIC_DIFFERENCE starts empty, then adds B-only
		// and A-only. A_MINUS_B adds only the A-only part.
		switch(operation) {
		case INTERSECTION:
			results.graph = multigraph;
			results.axis1_nodes_pos_ref = intersection_axis1_nodes_pos_ref;
			results.axis2_nodes_pos_ref = intersection_axis2_nodes_pos_ref;
			results.axis3_nodes_pos_ref = intersection_axis3_nodes_pos_ref;
			break;
		case UNION:
			// For UNION, the "new" structures are redirected to the intersection ones, so the
			// following cases add their nodes and edges onto the intersection graph.
			new_graph = multigraph;
			new_axis1_nodes_pos_ref = intersection_axis1_nodes_pos_ref;
			new_axis2_nodes_pos_ref = intersection_axis2_nodes_pos_ref;
			new_axis3_nodes_pos_ref = intersection_axis3_nodes_pos_ref;
			// The axis loops below write through this array, so it must be redirected together
			// with the three maps above.
			axisPositionsNewGraphList = axisPositionsIntersectionGraphList;
			// Fall through purposely to next case
			
		case SYMMETRIC_DIFFERENCE:
			// Create the unique graph for B
			for(int i = 0; i < 3; i++) {
				NodeToClusterMapping nodeToClusterMapping = nodeToClusterMappings[i];
				HashMap<Node, Number> axisPositionsUniqueGraph = axisPositionsNewGraphList[i];
				HashMap<Node, Double> axisPositionsGraphB = axisPositionsGraphBList[i];
				// Unclustered B nodes are added as the same objects held in the B clone, at their
				// position on this axis.
				for(Node node : nodeToClusterMapping.unclusteredNodeSetB) {
					new_graph.addVertex(node);
					axisPositionsUniqueGraph.put(node, axisPositionsGraphB.get(node));
				}
			}

			// Now add edgeB to uniqueGraph with source and dest from B if applicable
			for(Edge edge : uniqueEdgesB) {
				EdgeType edgeType = graphB.getEdgeType(edge);
				Node source = edge.source;
				Node dest = edge.dest;
				Cluster sourceCluster = null;
				Cluster destCluster = null;
				for(int i = 0; i < 3; i++) {
					NodeToClusterMapping nodeToClusterMapping = nodeToClusterMappings[i];
					HashMap<Node, Cluster> nodeToClusterMap = nodeToClusterMapping.nodeToClusterMapB;
					if(sourceCluster == null && nodeToClusterMap.containsKey(source)) {
						sourceCluster = nodeToClusterMap.get(source);
						// An endpoint that belongs to a cluster is replaced by that cluster's
						// merged node and placed at the cluster average. In A_MINUS_B and
						// SYMMETRIC_DIFFERENCE the merged node is otherwise absent, and JUNG's
						// addEdge adds missing endpoints, so it appears through this edge.
						source = sourceCluster.mergedNode;
						axisPositionsNewGraphList[i].put(source, sourceCluster.avgPosition);
					}
					if(destCluster == null && nodeToClusterMap.containsKey(dest)) {
						destCluster = nodeToClusterMap.get(dest);
						dest = destCluster.mergedNode;
						axisPositionsNewGraphList[i].put(dest, destCluster.avgPosition);
					}
				}
				// With neither endpoint merged, the edge can be reused as is, because it already
				// belongs to graph B's clone.
				if(sourceCluster == null && destCluster == null) {
					new_graph.addEdge(edge, source, dest, edgeType);
				} else {
					// Add a copy so changing the source attribute does not affect it in original graph.
					Edge newEdge = new Edge(source, dest);
					newEdge.updateAttributes(edge.attributes);
					newEdge.updateAttributes(source_attribute_B);
					// The endpoints differ from the original edge, so a new edge is built. Its
					// attributes are copied from the original, and the B source attribute is
					// applied afterwards.
					new_graph.addEdge(newEdge, source, dest, edgeType);
				}
			}
			// Fall through purposely to next case
			
		case A_MINUS_B:
			// Add the unclustered nodes of A to the new graph
			for(int i = 0; i < 3; i++) {
				NodeToClusterMapping nodeToClusterMapping = nodeToClusterMappings[i];
				HashMap<Node, Number> axisPositionsUniqueGraph = axisPositionsNewGraphList[i];
				HashMap<Node, Double> axisPositionsGraphA = axisPositionsGraphAList[i];
				// Unclustered A nodes are added as the same objects held in the A clone, at their
				// position on this axis.
				for(Node node : nodeToClusterMapping.unclusteredNodeSetA) {
					new_graph.addVertex(node);
					axisPositionsUniqueGraph.put(node, axisPositionsGraphA.get(node));
				}
			}
			

			// Now add edgeA to uniqueGraph with source and dest from A if applicable
			for(Edge edge : uniqueEdgesA) {
				EdgeType edgeType = graphA.getEdgeType(edge);
				Node source = edge.source;
				Node dest = edge.dest;
				Cluster sourceCluster = null;
				Cluster destCluster = null;
				for(int i = 0; i < 3; i++) {
					NodeToClusterMapping nodeToClusterMapping = nodeToClusterMappings[i];
					HashMap<Node, Cluster> nodeToClusterMap = nodeToClusterMapping.nodeToClusterMapA;
					if(sourceCluster == null && nodeToClusterMap.containsKey(source)) {
						sourceCluster = nodeToClusterMap.get(source);
						source = sourceCluster.mergedNode;
						axisPositionsNewGraphList[i].put(source, sourceCluster.avgPosition);
					}
					if(destCluster == null && nodeToClusterMap.containsKey(dest)) {
						destCluster = nodeToClusterMap.get(dest);
						dest = destCluster.mergedNode;
						axisPositionsNewGraphList[i].put(dest, destCluster.avgPosition);
					}
				}
				// With neither endpoint merged, the edge can be reused as is, because it already
				// belongs to graph A's clone.
				if(sourceCluster == null && destCluster == null) {
					new_graph.addEdge(edge, source, dest, edgeType);
				} else {
					Edge newEdge = new Edge(source, dest);
					newEdge.updateAttributes(edge.attributes);
					newEdge.updateAttributes(source_attribute_A);
					new_graph.addEdge(newEdge, source, dest, edgeType);
				}
			}
			
			
			
			// Set the DIFF attribute on the unclustered nodes of A and B,
			// matching nodes with the same label on the same or on other axes
			if(mapping == ONE_TO_ONE_SAME_NAME) {
				// In this case, if nodes with the same label are on different axis, they are indeed
				// different nodes
			
				HashMap<String, HashSet<String>> diff_on_axis_attribute = new HashMap<String, HashSet<String>>(1);
				// The diff, otheraxis and otherpos attributes are set only under
				// ONE_TO_ONE_SAME_NAME, and only for UNION, SYMMETRIC_DIFFERENCE and A_MINUS_B.
				// Unclustered B nodes are tagged even when A_MINUS_B leaves them out of the graph.
				HashSet<String> diff_on_axis_value = new HashSet<String>(1);
				diff_on_axis_value.add(DIFF_ON_AXIS);
				diff_on_axis_attribute.put(DIFF_ATTRIBUTE_NAME, diff_on_axis_value);
				HashMap<String, HashSet<String>> diff_off_axis_attribute = new HashMap<String, HashSet<String>>(1);
				HashSet<String> diff_off_axis_value = new HashSet<String>(1);
				diff_off_axis_value.add(DIFF_OFF_AXIS);
				diff_off_axis_attribute.put(DIFF_ATTRIBUTE_NAME, diff_off_axis_value);
				HashMap<String, HashSet<String>> diff_off_plot_attribute = new HashMap<String, HashSet<String>>(1);
				HashSet<String> diff_off_plot_value = new HashSet<String>(1);
				diff_off_plot_value.add(DIFF_OFF_PLOT);
				diff_off_plot_attribute.put(DIFF_ATTRIBUTE_NAME, diff_off_plot_value);
				
				HashMap<String, HashSet<String>> other_axis_1 = new HashMap<String, HashSet<String>>(1);
				HashSet<String> other_axis_1_value = new HashSet<String>(1);
				other_axis_1_value.add("1");
				other_axis_1.put(OTHER_AXIS_ATTRIBUTE_NAME, other_axis_1_value);
				HashMap<String, HashSet<String>> other_axis_2 = new HashMap<String, HashSet<String>>(1);
				HashSet<String> other_axis_2_value = new HashSet<String>(1);
				other_axis_2_value.add("2");
				other_axis_2.put(OTHER_AXIS_ATTRIBUTE_NAME, other_axis_2_value);
				HashMap<String, HashSet<String>> other_axis_3 = new HashMap<String, HashSet<String>>(1);
				HashSet<String> other_axis_3_value = new HashSet<String>(1);
				other_axis_3_value.add("3");
				other_axis_3.put(OTHER_AXIS_ATTRIBUTE_NAME, other_axis_3_value);
				
				HashMap<String, HashSet<String>> other_pos_higher = new HashMap<String, HashSet<String>>(1);
				HashSet<String> other_pos_higher_value = new HashSet<String>(1);
				other_pos_higher_value.add(OTHER_AXIS_HIGHER);
				other_pos_higher.put(OTHER_POS_ATTRIBUTE_NAME, other_pos_higher_value);
				HashMap<String, HashSet<String>> other_pos_lower = new HashMap<String, HashSet<String>>(1);
				HashSet<String> other_pos_lower_value = new HashSet<String>(1);
				other_pos_lower_value.add(OTHER_AXIS_LOWER);
				other_pos_lower.put(OTHER_POS_ATTRIBUTE_NAME, other_pos_lower_value);
				
				nameToNodeMapAxis1A = new HashMap<String, Node>();
				nameToNodeMapAxis1B = new HashMap<String, Node>();
				nameToNodeMapAxis2A = new HashMap<String, Node>();
				nameToNodeMapAxis2B = new HashMap<String, Node>();
				nameToNodeMapAxis3A = new HashMap<String, Node>();
				nameToNodeMapAxis3B = new HashMap<String, Node>();
				
				HashMap<Node, Double> axisPositionsA;
				HashMap<Node, Double> axisPositionsB;
				NodeToClusterMapping nodeToClusterMapping;
				HashMap<String, Node> nameToNodeMapA;
				HashMap<String, Node> nameToNodeMapB;

				for(int i = 0; i < 3; i++) {
					switch(i) {
					case 0:
						nameToNodeMapA = nameToNodeMapAxis1A;
						nameToNodeMapB = nameToNodeMapAxis1B;
						axisPositionsA = axisPositionsGraphAList[0];
						axisPositionsB = axisPositionsGraphBList[0];
						nodeToClusterMapping = nodeToClusterMappings[0];
						break;
					case 1:
						nameToNodeMapA = nameToNodeMapAxis2A;
						nameToNodeMapB = nameToNodeMapAxis2B;
						axisPositionsA = axisPositionsGraphAList[1];
						axisPositionsB = axisPositionsGraphBList[1];
						nodeToClusterMapping = nodeToClusterMappings[1];
						break;
					default:
						nameToNodeMapA = nameToNodeMapAxis3A;
						nameToNodeMapB = nameToNodeMapAxis3B;
						axisPositionsA = axisPositionsGraphAList[2];
						axisPositionsB = axisPositionsGraphBList[2];
						nodeToClusterMapping = nodeToClusterMappings[2];
						break;
					}
					// The map is keyed by name. If two unclustered A nodes share a name on one
					// axis, only the later one is kept.
					for(Node node : nodeToClusterMapping.unclusteredNodeSetA) {
						nameToNodeMapA.put(node.name,node);
					}
					for(Node nodeB : nodeToClusterMapping.unclusteredNodeSetB) {
						String nodeName = nodeB.name;
						try {
							// nodeA is null if the name is not in A, so the calls below throw,
							// which is used to check if the node in graph B is also in graph A
							Node nodeA = nameToNodeMapA.get(nodeName);
							
							// A and B have the same node name on this axis
							// Set DIFF attribute on both nodes
							
							nodeA.updateAttributes(diff_on_axis_attribute);
							// Reached only when nodeA is non-null, because the nodeA call above
							// throws first. Keep that call ahead of this one so a B-only node is
							// never tagged on-axis.
							nodeB.updateAttributes(diff_on_axis_attribute);
							// Any exception in this block, not only a missing name, sends nodeB to
							// the B-only map below.
							double posA = axisPositionsA.get(nodeA);
							double posB = axisPositionsB.get(nodeB);
							
							// Set OTHERPOS attribute (is the node before or after on othe axis
							if(posB > posA) {
								nodeA.updateAttributes(other_pos_higher);
								nodeB.updateAttributes(other_pos_lower);
							} else {
								nodeB.updateAttributes(other_pos_higher);
								nodeA.updateAttributes(other_pos_lower);
							}
							
							// Remove these nodes from the matches as they have thus been processed
							nameToNodeMapA.remove(nodeName);
														
						} catch(Exception e) {
							// The nodeB is not in nodeA
							nameToNodeMapB.put(nodeName, nodeB);
						}
					}
				}
				
				// Remaining nodes are likely on different but its name on other axis may be on another axis
				// Or on the other axis, it may not exist
				// Set off-plot attribute accordingly to indicate this
				
				// First see if nodes on axis 1 in A match nodes on axis 2 or 3 in B
				for(String nameA : new ArrayList<String>(nameToNodeMapAxis1A.keySet())) {
					// The loop walks a copy of the keys because entries are removed while
					// iterating. Every visited name is removed, so this map ends empty.
					Node nodeA = nameToNodeMapAxis1A.get(nameA);
					// Axis 2 is checked before axis 3. A name present on both keeps its axis-3 B
					// node for the later passes.
					if(nameToNodeMapAxis2B.containsKey(nameA)) {
						Node nodeB = nameToNodeMapAxis2B.get(nameA);
						
						nodeA.updateAttributes(diff_off_axis_attribute);
						nodeA.updateAttributes(other_axis_2);
						nodeB.updateAttributes(diff_off_axis_attribute);
						nodeB.updateAttributes(other_axis_1);
						
						nameToNodeMapAxis1A.remove(nameA);
						nameToNodeMapAxis2B.remove(nameA);
						
					} else if(nameToNodeMapAxis3B.containsKey(nameA)) {
						Node nodeB = nameToNodeMapAxis3B.get(nameA);
						
						nodeA.updateAttributes(diff_off_axis_attribute);
						nodeA.updateAttributes(other_axis_3);
						nodeB.updateAttributes(diff_off_axis_attribute);
						nodeB.updateAttributes(other_axis_1);
						
						nameToNodeMapAxis1A.remove(nameA);
						nameToNodeMapAxis3B.remove(nameA);
						
					} else {
						// No same-name node is left on another axis in B, so this node is marked
						// off-plot.
						nodeA.updateAttributes(diff_off_plot_attribute);
						nameToNodeMapAxis1A.remove(nameA);
					}
				}
				
				for(String nameA : new ArrayList<String>(nameToNodeMapAxis2A.keySet())) {
					Node nodeA = nameToNodeMapAxis2A.get(nameA);
					if(nameToNodeMapAxis1B.containsKey(nameA)) {
						Node nodeB = nameToNodeMapAxis1B.get(nameA);
						
						nodeA.updateAttributes(diff_off_axis_attribute);
						nodeA.updateAttributes(other_axis_1);
						nodeB.updateAttributes(diff_off_axis_attribute);
						nodeB.updateAttributes(other_axis_2);

						nameToNodeMapAxis2A.remove(nameA);
						nameToNodeMapAxis1B.remove(nameA);
						
					} else if(nameToNodeMapAxis3B.containsKey(nameA)) {
						Node nodeB = nameToNodeMapAxis3B.get(nameA);
						
						nodeA.updateAttributes(diff_off_axis_attribute);
						nodeA.updateAttributes(other_axis_3);
						nodeB.updateAttributes(diff_off_axis_attribute);
						nodeB.updateAttributes(other_axis_2);
						
						nameToNodeMapAxis2A.remove(nameA);
						nameToNodeMapAxis3B.remove(nameA);
						
					} else {
						nodeA.updateAttributes(diff_off_plot_attribute);
						nameToNodeMapAxis2A.remove(nameA);
					}
				}

				for(String nameA : new ArrayList<String>(nameToNodeMapAxis3A.keySet())) {
					Node nodeA = nameToNodeMapAxis3A.get(nameA);
					if(nameToNodeMapAxis1B.containsKey(nameA)) {
						Node nodeB = nameToNodeMapAxis1B.get(nameA);
						
						nodeA.updateAttributes(diff_off_axis_attribute);
						nodeA.updateAttributes(other_axis_1);
						nodeB.updateAttributes(diff_off_axis_attribute);
						nodeB.updateAttributes(other_axis_3);
						
						nameToNodeMapAxis3A.remove(nameA);
						nameToNodeMapAxis1B.remove(nameA);
						
					} else if(nameToNodeMapAxis2B.containsKey(nameA)) {
						Node nodeB = nameToNodeMapAxis2B.get(nameA);
						
						nodeA.updateAttributes(diff_off_axis_attribute);
						nodeA.updateAttributes(other_axis_2);
						nodeB.updateAttributes(diff_off_axis_attribute);
						nodeB.updateAttributes(other_axis_3);
						
						nameToNodeMapAxis3A.remove(nameA);
						nameToNodeMapAxis2B.remove(nameA);
						
					} else {
						nodeA.updateAttributes(diff_off_plot_attribute);
						nameToNodeMapAxis3A.remove(nameA);
					}
				}
				
				// Each pass above removes every key it visits, so all three A maps are empty at
				// this point.
				if (!nameToNodeMapAxis1A.isEmpty() || !nameToNodeMapAxis2A.isEmpty() || !nameToNodeMapAxis3A.isEmpty()) {
					System.out.println("There is a bug in setting the \"diff\" attribute...");
				}
				
				// Now, iterate through the remaining nodes in B and set their diff attribute
				// to diff_off_plot as they are simply off the plot
				for(Node node : nameToNodeMapAxis1B.values()) {
					// B names still here matched nothing in A on any axis.
					node.updateAttributes(diff_off_plot_attribute);
				}
				for(Node node : nameToNodeMapAxis2B.values()) {
					node.updateAttributes(diff_off_plot_attribute);
				}
				for(Node node : nameToNodeMapAxis3B.values()) {
					node.updateAttributes(diff_off_plot_attribute);
				}
			}
			
			// For UNION these variables already point at the intersection graph and its position
			// maps.
			results.graph = new_graph;
			results.axis1_nodes_pos_ref = new_axis1_nodes_pos_ref;
			results.axis2_nodes_pos_ref = new_axis2_nodes_pos_ref;
			results.axis3_nodes_pos_ref = new_axis3_nodes_pos_ref;
			break;
		default:
			// For an unknown operation, every field of results is left null.
			System.out.println("ERROR: Unknown set operation (" + operation + ")"
					+ " on hive plots.");
		}
		
		return results;
	}
	
	/**
	 * Pairs an A node with the first in-range B node of the same name. Both lists are sorted by
	 * position so each scan over B can stop once it passes A's range.
	 */
	private static NodeToClusterMapping clusterNodesOneToOneSameName(HashMap<Node, Double> nodeToPositionMapA,
			HashMap<Node, Double> nodeToPositionMapB, double marginOfError) {
		// This case forms a cluster only if two nodes are the same name
		ArrayList<Entry<Node, Double>> nodePosA = new ArrayList<Entry<Node, Double>>(nodeToPositionMapA.entrySet());
		ArrayList<Entry<Node, Double>> nodePosB = new ArrayList<Entry<Node, Double>>(nodeToPositionMapB.entrySet());
		NodeDoubleEntryComparator _entryComparator = new NodeDoubleEntryComparator();
		Collections.sort(nodePosA, _entryComparator);
		Collections.sort(nodePosB, _entryComparator);
		NodeToClusterMapping clusters = new NodeToClusterMapping();
		
		for (Entry<Node,Double> entryA : nodePosA) {
			Node nodeA = entryA.getKey();
			String nodeNameA = nodeA.name;
			double valueA = entryA.getValue();
			double minA = valueA - marginOfError;
			double maxA = valueA + marginOfError;
			boolean wasInRange = false;
			Entry<Node, Double> matchingEntryB = null;
			ArrayList<Entry<Node, Double>> belowRangeEntryListB = new ArrayList<Entry<Node, Double>>();
			for (Entry<Node, Double> entryB : nodePosB) {
				Node nodeB = entryB.getKey();
				double valueB = entryB.getValue();
				// The range is inclusive at both ends. With value 0.50 and margin 0.05, B
				// positions from 0.45 to 0.55 qualify.
				if (valueB >= minA && valueB <= maxA) {
					if (!wasInRange) {
						wasInRange = true;
					}
					// This is only slightly different from ONE_TO_ONE because we only check if the names
					// are equal instead of checking distance
					if(nodeB.name.equals(nodeNameA)) {
						matchingEntryB = entryB;
						break;
					}
				} else if(wasInRange || valueB > maxA) {
					// Otherwise, if inRange=true, then value in B is too big (or too small)
					// Assuming list is sorted, we can break
					break;
				} else {
					belowRangeEntryListB.add(entryB);
				}
			}
			// These nodes in B were too small
			if(!belowRangeEntryListB.isEmpty()) {
				// Both lists ascend and the margin is fixed, so a B entry below this A node's
				// range is also below every later A node's range. That is why it can be retired as
				// unclustered at once.
				nodePosB.removeAll(belowRangeEntryListB);
				for(Entry<Node, Double> e : belowRangeEntryListB) {
					clusters.unclusteredNodeSetB.add(e.getKey());
				}
			}
			if(matchingEntryB == null) {
				// No matches found, clusters are of size 1
				clusters.unclusteredNodeSetA.add(nodeA);
				continue;
			}
			// Otherwise, found a match: the first node within range that has the same name
			// Remove the matched node of B as it is already matched
			nodePosB.remove(matchingEntryB);
			{
			Node matchingNodeB = matchingEntryB.getKey();
			double matchingValueB = matchingEntryB.getValue();
			Cluster cluster = new Cluster();
			cluster.nodesGraphA.add(nodeA);
			cluster.nodesGraphB.add(matchingNodeB);
			// Midpoint of the pair. For example, A at 0.40 and B at 0.44 give 0.42.
			cluster.avgPosition = (valueA + matchingValueB)/2;
			clusters.nodeToClusterMapA.put(nodeA, cluster);
			clusters.nodeToClusterMapB.put(matchingNodeB, cluster);
			}
		}
		// Add any left over nodes in graph B as unmatched nodes
		for(Entry<Node, Double> e : nodePosB) {
			clusters.unclusteredNodeSetB.add(e.getKey());
		}
		return clusters;
	}
	
	/*
	 * Pairs each node in graph A with the closest node in graph B within marginOfError
	 */
	private static NodeToClusterMapping clusterNodesOneToOne(HashMap<Node, Double> nodeToPositionMapA,
			HashMap<Node, Double> nodeToPositionMapB, double marginOfError) {
		// Matching is greedy in ascending A order. A B node taken by an earlier A node is no
		// longer available, even to a later A node that is closer to it.
		ArrayList<Entry<Node, Double>> nodePosA = new ArrayList<Entry<Node, Double>>(nodeToPositionMapA.entrySet());
		ArrayList<Entry<Node, Double>> nodePosB = new ArrayList<Entry<Node, Double>>(nodeToPositionMapB.entrySet());
		NodeDoubleEntryComparator _entryComparator = new NodeDoubleEntryComparator();
		Collections.sort(nodePosA, _entryComparator);
		Collections.sort(nodePosB, _entryComparator);
		NodeToClusterMapping clusters = new NodeToClusterMapping();
		
		for (Entry<Node,Double> entryA : nodePosA) {
			double valueA = entryA.getValue();
			double minA = valueA - marginOfError;
			double maxA = valueA + marginOfError;
			boolean wasInRange = false;
			Entry<Node, Double> matchingEntryB = null;
			ArrayList<Entry<Node, Double>> belowRangeEntryListB = new ArrayList<Entry<Node, Double>>();
			double closestDistance = Double.POSITIVE_INFINITY;
			for (Entry<Node, Double> entryB : nodePosB) {
				double valueB = entryB.getValue();
				if (valueB >= minA && valueB <= maxA) {
					if (!wasInRange) {
						wasInRange = true;
					}
					double distance = Math.abs(valueA - valueB);
					// Strict less-than keeps the first, lower-positioned B node when two are
					// equally close.
					if(distance < closestDistance) {
						matchingEntryB = entryB;
						closestDistance = distance;
					}
				} else if(wasInRange || valueB > maxA) {
					// Otherwise, if inRange=true, then value in B is too big (or too small)
					// Assuming list is sorted, we can break
					break;
				} else {
					belowRangeEntryListB.add(entryB);
				}
			}
			// These nodes in B were too small
			if(!belowRangeEntryListB.isEmpty()) {
				nodePosB.removeAll(belowRangeEntryListB);
				for(Entry<Node, Double> e : belowRangeEntryListB) {
					clusters.unclusteredNodeSetB.add(e.getKey());
				}
			}
			if(matchingEntryB == null) {
				// No matches found, clusters are of size 1
				clusters.unclusteredNodeSetA.add(entryA.getKey());
				continue;
			}
			// Otherwise, found a match, matchingEntryB is the closest match found for nodeA
			// Remove the matched node of B as it is already matched
			nodePosB.remove(matchingEntryB);
			{
			Node nodeA = entryA.getKey();
			Node matchingNodeB = matchingEntryB.getKey();
			Cluster cluster = new Cluster();
			cluster.nodesGraphA.add(nodeA);
			cluster.nodesGraphB.add(matchingNodeB);
			cluster.avgPosition = (valueA + matchingEntryB.getValue())/2;
			clusters.nodeToClusterMapA.put(nodeA, cluster);
			clusters.nodeToClusterMapB.put(matchingNodeB, cluster);
			}
		}
		// Add any left over nodes in graph B as unmatched nodes
		for(Entry<Node, Double> e : nodePosB) {
			clusters.unclusteredNodeSetB.add(e.getKey());
		}
		return clusters;
	}
	/**
	 * Every in-range B node is attached to a single A node. A B node claimed this way is removed,
	 * so a later A node cannot share it.
	 */
	private static NodeToClusterMapping clusterNodesOneToMany(HashMap<Node, Double> nodeToPositionMapA,
			HashMap<Node, Double> nodeToPositionMapB, double marginOfError) {
		// 1 node A maps to many nodes in B
		ArrayList<Entry<Node, Double>> nodePosA = new ArrayList<Entry<Node, Double>>(nodeToPositionMapA.entrySet());
		ArrayList<Entry<Node, Double>> nodePosB = new ArrayList<Entry<Node, Double>>(nodeToPositionMapB.entrySet());
		NodeDoubleEntryComparator _entryComparator = new NodeDoubleEntryComparator();
		Collections.sort(nodePosA, _entryComparator);
		Collections.sort(nodePosB, _entryComparator);
		NodeToClusterMapping clusters = new NodeToClusterMapping();
		
		for (Entry<Node,Double> entryA : nodePosA) {
			double valueA = entryA.getValue();
			double minA = valueA - marginOfError;
			double maxA = valueA + marginOfError;
			boolean wasInRange = false;
			ArrayList<Entry<Node, Double>> inRangeEntryListB = new ArrayList<Entry<Node, Double>>();
			ArrayList<Entry<Node, Double>> belowRangeEntryListB = new ArrayList<Entry<Node, Double>>();
			for (Entry<Node, Double> entryB : nodePosB) {
				double valueB = entryB.getValue();
				if (valueB >= minA && valueB <= maxA) {
					if (!wasInRange) {
						wasInRange = true;
					}
					inRangeEntryListB.add(entryB);
				} else if(wasInRange || valueB > maxA) {
					// Otherwise, if inRange=true, then value in B is too big (or too small)
					// Assuming list is sorted, we can break
					break;
				} else {
					belowRangeEntryListB.add(entryB);
				}
			}
			// These nodes in B were too small
			if(!belowRangeEntryListB.isEmpty()) {
				nodePosB.removeAll(belowRangeEntryListB);
				for(Entry<Node, Double> e : belowRangeEntryListB) {
					clusters.unclusteredNodeSetB.add(e.getKey());
				}
			}
			if(inRangeEntryListB.isEmpty()) {
				// No matches found, clusters are of size 1
				clusters.unclusteredNodeSetA.add(entryA.getKey());
				continue;
			}
			// Otherwise, all nodes of B within range are matched to nodeA
			// Remove them from the candidates as they are already matched
			nodePosB.removeAll(inRangeEntryListB);
			{
			Node nodeA = entryA.getKey();
			Cluster cluster = new Cluster();
			cluster.nodesGraphA.add(nodeA);
			double sum = valueA;
			clusters.nodeToClusterMapA.put(nodeA, cluster);
			for(Entry<Node, Double> e : inRangeEntryListB) {
				Node matchingNodeB = e.getKey();
				clusters.nodeToClusterMapB.put(matchingNodeB, cluster);
				cluster.nodesGraphB.add(matchingNodeB);
				sum += e.getValue();
			}
			// Average over the A node and all its B nodes. For example, A at 0.50 with B at 0.48
			// and 0.53 gives 1.51 / 3 ≈ 0.5033.
			cluster.avgPosition = sum/(inRangeEntryListB.size()+1);
			}
		}
		// Add any left over nodes in graph B as unmatched nodes
		for(Entry<Node, Double> e : nodePosB) {
			clusters.unclusteredNodeSetB.add(e.getKey());
		}
		return clusters;
	}
	/**
	 * Sorted like the other mappings; each A node takes its closest in-range B node as in
	 * ONE_TO_ONE. Consecutive matched A nodes within marginOfError of the previous A node share
	 * one cluster.
	 */
	private static NodeToClusterMapping clusterNodesManyToMany(HashMap<Node, Double> nodeToPositionMapA,
			HashMap<Node, Double> nodeToPositionMapB, double marginOfError) {
		// Each node in A is matched to its closest node in B; consecutive nodes in A
		// within range of each other share a cluster
		ArrayList<Entry<Node, Double>> nodePosA = new ArrayList<Entry<Node, Double>>(nodeToPositionMapA.entrySet());
		ArrayList<Entry<Node, Double>> nodePosB = new ArrayList<Entry<Node, Double>>(nodeToPositionMapB.entrySet());
		NodeDoubleEntryComparator _entryComparator = new NodeDoubleEntryComparator();
		Collections.sort(nodePosA, _entryComparator);
		Collections.sort(nodePosB, _entryComparator);
		NodeToClusterMapping clusters = new NodeToClusterMapping();
		
		double minA = Double.NaN, maxA = Double.NaN;
		Cluster lastCluster = null;
		for (Entry<Node,Double> entryA : nodePosA) {
			double valueA = entryA.getValue();
			
			// If value of A is outside range of previous value of A
			// then it is the first time this A node has been/can be
			// matched to this cluster
			boolean withinRangeOfPreviousNodeA = false;
			// minA and maxA start as NaN, meaning there is no previous A node yet, so the first
			// node can never join an earlier cluster.
			if(Double.isNaN(maxA) || Double.isNaN(minA)) {
				withinRangeOfPreviousNodeA = false;
			} else {
				if(valueA >= minA && valueA <= maxA) {
					withinRangeOfPreviousNodeA = true;
				} else {
					withinRangeOfPreviousNodeA	= false;
				}
			}
			
			if(!withinRangeOfPreviousNodeA) {
				// This A node is outside the range of the previous A node,
				// thus, there isn't any matching node in B for nodeA that
				// is also a match for lastNodeAInCluster so whatever node
				// in B matched to this A node will not be merged into
				// the last cluster
				lastCluster = null;
			}
			
			// The range moves with each A node, so clusters chain. With a margin of 0.05, A nodes
			// at 0.10, 0.14 and 0.18 all share one cluster, even though the first and last are
			// 0.08 apart.
			minA = valueA - marginOfError;
			maxA = valueA + marginOfError;
			boolean wasInRange = false;
			Entry<Node, Double> matchingEntryB = null;
			ArrayList<Entry<Node, Double>> belowRangeEntryListB = new ArrayList<Entry<Node, Double>>();
			double closestDistance = Double.POSITIVE_INFINITY;
			for (Entry<Node, Double> entryB : nodePosB) {
				double valueB = entryB.getValue();
				if (valueB >= minA && valueB <= maxA) {
					if (!wasInRange) {
						wasInRange = true;
					}
					double distance = Math.abs(valueA - valueB);
					if(distance < closestDistance) {
						matchingEntryB = entryB;
						closestDistance = distance;
					}
				} else if(wasInRange || valueB > maxA) {
					// Otherwise, if inRange=true, then value in B is too big (or too small)
					// Assuming list is sorted, we can break
					break;
				} else {
					belowRangeEntryListB.add(entryB);
				}
			}
			// These nodes in B were too small
			if(!belowRangeEntryListB.isEmpty()) {
				nodePosB.removeAll(belowRangeEntryListB);
				for(Entry<Node, Double> e : belowRangeEntryListB) {
					clusters.unclusteredNodeSetB.add(e.getKey());
				}
			}
			// An unmatched A node breaks the chain, so the next A node starts a fresh cluster even
			// when it lies within range of this one.
			if(matchingEntryB == null) {
				// No matches found
				lastCluster = null;
				clusters.unclusteredNodeSetA.add(entryA.getKey());
				continue;
			}
			// Otherwise, found a match, matchingEntryB is the closest match found for nodeA
			// Remove the matched node of B as it is already matched
			nodePosB.remove(matchingEntryB);
			{
				Node nodeA = entryA.getKey();
				Cluster cluster = null;
				Node matchingNodeB = matchingEntryB.getKey();
				double matchingValueB = matchingEntryB.getValue();
				if(lastCluster == null) {
					// Create a new cluster
					cluster = new Cluster();
					cluster.avgPosition = (valueA + matchingValueB)/2;
					// The next node in graph A joins this cluster if it is within range of this node
					lastCluster = cluster;
				} else {
					if(!withinRangeOfPreviousNodeA) {
						// Create a new cluster
						cluster = new Cluster();
						cluster.avgPosition = (valueA + matchingValueB)/2;
						lastCluster = null;
					} else {
						// This node is within range of the previous node A, so merge with the last cluster
						cluster = lastCluster;
						int numNodesInLastCluster = cluster.nodesGraphA.size() + cluster.nodesGraphB.size();
						// Running average over every node already in the cluster, counting both
						// sides. For example, an average of 0.12 over 2 nodes plus A at 0.14 and B
						// at 0.15 gives (0.24 + 0.14 + 0.15) / 4 = 0.1325.
						cluster.avgPosition = (cluster.avgPosition*numNodesInLastCluster + valueA + matchingValueB)/(numNodesInLastCluster+2);
					}
				}
				cluster.nodesGraphA.add(nodeA);
				cluster.nodesGraphB.add(matchingNodeB);
				clusters.nodeToClusterMapA.put(nodeA, cluster);
				clusters.nodeToClusterMapB.put(matchingNodeB, cluster);
			}
		}
		// Add any left over nodes in graph B as unmatched nodes
		for(Entry<Node, Double> e : nodePosB) {
			clusters.unclusteredNodeSetB.add(e.getKey());
		}
		return clusters;
	}
	/*
	 * This method is to treat multiple nodes in graph A as if they were one node to
	 * be matched to any number of nodes in graph B that have an axis position within
	 * marginOfError of it
	 */
	private static NodeToClusterMapping clusterNodesManyToAny(HashMap<Node, Double> nodeToPositionMapA,
			HashMap<Node, Double> nodeToPositionMapB, double marginOfError) {
		// Every A node is placed in a cluster whether or not any B node is in range, so
		// unclusteredNodeSetA stays empty here. Clusters with no B nodes still become merged nodes
		// in the intersection.
		ArrayList<Entry<Node, Double>> nodePosA = new ArrayList<Entry<Node, Double>>(nodeToPositionMapA.entrySet());
		ArrayList<Entry<Node, Double>> nodePosB = new ArrayList<Entry<Node, Double>>(nodeToPositionMapB.entrySet());
		NodeDoubleEntryComparator _entryComparator = new NodeDoubleEntryComparator();
		Collections.sort(nodePosA, _entryComparator);
		Collections.sort(nodePosB, _entryComparator);
		NodeToClusterMapping clusters = new NodeToClusterMapping();
		
		double minA = Double.NaN, maxA = Double.NaN;
		boolean withinRangeOfPreviousNodeA = false;
		Cluster lastCluster = null;
		for (Entry<Node,Double> entryA : nodePosA) {
			Node nodeA = entryA.getKey();
			double valueA = entryA.getValue();
			
			// If value of A is within range of previous A node,
			// then the previous A node merged with same clusters as this one
			if(Double.isNaN(maxA) || Double.isNaN(minA)) {
				withinRangeOfPreviousNodeA = false;
			} else {
				withinRangeOfPreviousNodeA	= (valueA >= minA && valueA <= maxA);
			}
			
			Cluster cluster = null;
			if(lastCluster == null) {
				// Create a new cluster
				cluster = new Cluster();
				// This is going to become the lastCluster
				lastCluster = cluster;
			} else {
				if(!withinRangeOfPreviousNodeA) {
					// Create a new cluster
					cluster = new Cluster();
					lastCluster = cluster;
				} else {
					cluster = lastCluster;
				}
			}
			// Go ahead and add node A to cluster
			double positionsSum = 0.0;
			// A new Cluster starts with avgPosition NaN, which the check below uses to tell an
			// empty cluster from one that already holds nodes.
			int numNodesInCluster = cluster.nodesGraphA.size() + cluster.nodesGraphB.size();
			if(!Double.isNaN(cluster.avgPosition)) {
				positionsSum = cluster.avgPosition*numNodesInCluster;
			} 
			// else this is a new cluster and cluster.avgPosition=NaN
			cluster.nodesGraphA.add(nodeA);
			positionsSum += valueA;
			numNodesInCluster++;
			clusters.nodeToClusterMapA.put(nodeA, cluster);
			
			minA = valueA - marginOfError;
			maxA = valueA + marginOfError;
			boolean wasInRange = false;
			ArrayList<Entry<Node, Double>> inRangeEntryListB = new ArrayList<Entry<Node, Double>>();
			ArrayList<Entry<Node, Double>> belowRangeEntryListB = new ArrayList<Entry<Node, Double>>();
			for (Entry<Node, Double> entryB : nodePosB) {
				double valueB = entryB.getValue();
				if (valueB >= minA && valueB <= maxA) {
					inRangeEntryListB.add(entryB);
				} else if(wasInRange || valueB > maxA) {
					// Otherwise, if inRange=true, then value in B is too big (or too small)
					// Assuming list is sorted, we can break
					break;
				} else {
					belowRangeEntryListB.add(entryB);
				}
			}
			// These nodes in B were too small
			if(!belowRangeEntryListB.isEmpty()) {
				nodePosB.removeAll(belowRangeEntryListB);
				for(Entry<Node, Double> e : belowRangeEntryListB) {
					clusters.unclusteredNodeSetB.add(e.getKey());
				}
			}
			// All in-range B nodes join the cluster and are removed, so each B node belongs to at
			// most one cluster.
			if(!inRangeEntryListB.isEmpty()) {
				// Found matches for node A
				// Remove the matched nodes of B as they are already matched
				nodePosB.removeAll(inRangeEntryListB);
				
				numNodesInCluster += inRangeEntryListB.size();
				for(Entry<Node, Double> e : inRangeEntryListB) {
					Node nodeB = e.getKey();
					cluster.nodesGraphB.add(nodeB);
					clusters.nodeToClusterMapB.put(nodeB, cluster);
					positionsSum += e.getValue();
				}
			}
			// numNodesInCluster counts this A node plus any matched B nodes, so it is at least 1
			// and the division is defined. For example, A at 0.30 with B at 0.28 and 0.33 gives
			// 0.91 / 3 ≈ 0.3033.
			cluster.avgPosition = positionsSum/numNodesInCluster;
		}
		// Add any left over nodes in graph B as unmatched nodes
		for(Entry<Node, Double> e : nodePosB) {
			clusters.unclusteredNodeSetB.add(e.getKey());
		}
		return clusters;
	}
	private static class Cluster {
		ArrayList<Node> nodesGraphA;
		ArrayList<Node> nodesGraphB;
		double avgPosition;
		Node mergedNode;
		public Cluster() {
			nodesGraphA = new ArrayList<Node>();
			nodesGraphB = new ArrayList<Node>();
			// NaN marks a cluster with no nodes yet; clusterNodesManyToAny depends on this.
			avgPosition = Double.NaN;
			mergedNode = null;
		}
	}
	
	/**
	 * Per axis, every node appears either as a key of its side's cluster map or in its side's
	 * unclustered list, never both.
	 */
	private static class NodeToClusterMapping {
		HashMap<Node, Cluster> nodeToClusterMapA;
		HashMap<Node, Cluster> nodeToClusterMapB;
		
		ArrayList<Node> unclusteredNodeSetA;
		ArrayList<Node> unclusteredNodeSetB;
		
		public NodeToClusterMapping() {
			nodeToClusterMapA = new HashMap<Node, Cluster>();
			nodeToClusterMapB = new HashMap<Node, Cluster>();
			unclusteredNodeSetA = new ArrayList<Node>();
			unclusteredNodeSetB = new ArrayList<Node>();
		}
	}
	
	/*
	 * Compares node/position entries by position from smallest to largest,
	 * ties broken by node name
	 */
	private static class NodeDoubleEntryComparator implements Comparator<Entry<Node, Double>> {
		/**
		 * Null entries sort first. Equal positions fall back to node name, so the order is
		 * deterministic. Only entries with equal position and equal name compare as 0.
		 */
		public int compare(Entry<Node, Double> e1, Entry<Node, Double> e2) {
			if(e1 == null && e2 == null) {
				return 0;
			} else if(e1 == null) {
				return -1;
			} else if(e2 == null) {
				return 1;
			} else {
				int diff = Double.compare(e1.getValue(), e2.getValue());
				if(diff == 0) {
					// Break the tie by comparing the node names
					// So these two enties are not considered the same -
					// equal things are useless in graphs that do not allow duplicate values in each axes
					String name1 = e1.getKey().name;
					String name2 = e2.getKey().name;
					return name1.compareTo(name2);
				} else {
					return diff;
				}
			}
		}
	}
}
