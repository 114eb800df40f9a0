/*
 * Builds a small directed graph in memory and shows it as a hive plot in a Swing window. main
 * first creates the nodes with their attributes and links them, then configures a HivePlot with
 * the graph and settings that include two format rules. Last, on the event dispatch thread, it
 * puts the plot in a frame, computes coordinates and appearance with a two-colour palette, and
 * only after that enables drawing.
 */
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens a window with the hive plot of a small graph built in code.
 */
public class HivePlotExample {

	public static void main(String[] args) {
		Graph<Node, Edge> graph = new DirectedSparseMultigraph<Node, Edge>();
		HashMap<String, Node> nodes = new HashMap<String, Node>();
		// Each row holds a name, a group value and a span value; a null span leaves that attribute
		// off the node.
		String[][] nodeAttributes = {
				{"gateway", "core", "0.1"}, {"loader", "io", null}, {"parser", "core", "0.05"},
				{"scheduler", "core", "0.1"}, {"cache", "io", null}, {"router", "net", "0.05"},
				{"worker1", "core", null}, {"worker2", "core", null}, {"logger", "io", "0.05"},
				{"metrics", "net", null}, {"store", "io", "0.1"}, {"archive", "io", null}};
		for (String[] a : nodeAttributes) {
			Node node = new Node(a[0]);
			HashMap<String, HashSet<String>> attributes = new HashMap<String, HashSet<String>>();
			// Attribute values are sets of strings, here with one value each; updateAttributes
			// copies these sets into the node.
			attributes.put("group", new HashSet<String>(java.util.Arrays.asList(a[1])));
			if (a[2] != null) {
				attributes.put("span", new HashSet<String>(java.util.Arrays.asList(a[2])));
			}
			node.updateAttributes(attributes);
			// Nodes are kept by name so the edge table below can refer to them.
			nodes.put(a[0], node);
			graph.addVertex(node);
		}
		String[][] edges = {
				{"gateway", "parser"}, {"gateway", "router"}, {"loader", "parser"}, {"loader", "cache"},
				{"parser", "scheduler"}, {"router", "scheduler"}, {"scheduler", "worker1"},
				{"scheduler", "worker2"}, {"worker1", "logger"}, {"worker2", "store"},
				{"worker1", "store"}, {"cache", "store"}, {"router", "metrics"}, {"worker2", "archive"}};
		for (String[] e : edges) {
			Node source = nodes.get(e[0]);
			Node dest = nodes.get(e[1]);
			// The edge gets its ends both in its constructor and in addEdge, so the two agree on
			// source and destination.
			graph.addEdge(new Edge(source, dest), source, dest);
		}

		final HivePlot hivePlot = new HivePlot();
		hivePlot.setGraph(graph);
		hivePlot.setGraphFilePath("example-graph");
		hivePlot.setGraphName("Example graph");
		hivePlot.setNodeAttributeNames(new HashSet<String>(java.util.Arrays.asList("group", "span")));
		// Fields not set here keep the defaults of a new SettingsState.
		SettingsState settings = new SettingsState();
		settings.minNodeRadius = 4;
		settings.minEdgeOpacity = 40;
		settings.normalizePosAxis1 = true;
		settings.normalizePosAxis2 = true;
		settings.normalizePosAxis3 = true;
		// Core nodes get palette colour 1, the red passed below since getColor(1) of a two-colour
		// palette is its second entry, and size 6. Nodes with a span above 0 (gateway, parser,
		// scheduler, router, logger, store) get labels, and the core nodes among them get both
		// because matching rules merge.
		settings.formatRules = "node group=core : color=1 size=6\n"
				+ "node span>0 : label=true";
		hivePlot.updateSettingsState(settings);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Hive plot example");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(hivePlot);
				frame.setSize(640, 640);
				frame.setVisible(true);
				// Coordinates and appearance are computed on the event dispatch thread after the
				// frame is shown, and drawing is enabled only afterwards.
				hivePlot.updateCoordinateAndAppearance(new MyColorPalette(Color.BLUE, new Color(214, 39, 40)));
				hivePlot.setCanDraw(true);
			}
		});
	}
}
