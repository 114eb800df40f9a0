import edu.uci.ics.jung.graph.Graph;

public final class GraphUtils {

	/**
	 * Every vertex of the graph under its name.
	 */
	public static MultiValuesHashMap<String, Node> createNamesToNodesHashMap(Graph<Node, Edge> graph) {
		MultiValuesHashMap<String, Node> namesToNodes = new MultiValuesHashMap<String, Node>();
		for (Node node : graph.getVertices()) {
			// Nodes with the same name all go into the set under that name.
			namesToNodes.put(node.name, node);
		}
		return namesToNodes;
	}
}
