import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Drives a HivePlot as a caller does, and builds small graphs for the tests.
 */
public class PlotDriver {

	public static final int SIZE = 400;
	public static final MyColorPalette PALETTE = new MyColorPalette(Color.BLUE, Color.GREEN, Color.RED);

	public HivePlot plot = new HivePlot();
	public HashMap<Integer, HashSet<Integer>> errors = null;
	public Graph<Node, Edge> graph = new DirectedSparseMultigraph<Node, Edge>();
	public HashMap<String, Node> nodes = new HashMap<String, Node>();
	public HashMap<String, Edge> edges = new HashMap<String, Edge>();
	public SettingsState settings = new SettingsState();

	/** Attributes given as "key=value" pairs. */
	public static HashMap<String, HashSet<String>> attributes(String... pairs) {
		HashMap<String, HashSet<String>> map = new HashMap<String, HashSet<String>>();
		for (String a : pairs) {
			// Limit 2 keeps any further "=" in the value. A pair without "=" throws
			// ArrayIndexOutOfBoundsException.
			String[] kv = a.split("=", 2);
			// A repeated key adds its value to the same set.
			map.computeIfAbsent(kv[0], k -> new HashSet<String>()).add(kv[1]);
		}
		return map;
	}

	/** Adds a node with attributes given as "key=value" pairs. */
	public Node node(String name, String... attributes) {
		Node node = new Node(name);
		node.updateAttributes(attributes(attributes));
		nodes.put(name, node);
		graph.addVertex(node);
		return node;
	}

	/** Adds an edge "a>b" between named nodes, with attributes given as "key=value" pairs. */
	public Edge edge(String ends, String... attributes) {
		String[] names = ends.split(">");
		// An unknown name creates a node with no attributes.
		Node source = nodes.containsKey(names[0]) ? nodes.get(names[0]) : node(names[0]);
		Node dest = nodes.containsKey(names[1]) ? nodes.get(names[1]) : node(names[1]);
		// No attributes gives null, not an empty map.
		Edge edge = new Edge(source, dest, attributes.length == 0 ? null : attributes(attributes));
		graph.addEdge(edge, source, dest);
		// Repeating the same ends replaces the map entry, but the multigraph keeps every edge.
		edges.put(ends, edge);
		return edge;
	}

	/** The plot of this graph with these settings, drawn and ready to paint. */
	public HivePlot draw() throws Exception {
		plot.setGraph(graph);
		plot.setGraphFilePath("test-graph");
		plot.setNodeAttributeNames(attributeNames());
		plot.updateSettingsState(settings);
		return drawPlot(plot, this);
	}

	private HashSet<String> attributeNames() {
		HashSet<String> attributeNames = new HashSet<String>();
		for (Node n : graph.getVertices()) {
			if (n.attributes != null) {
				attributeNames.addAll(n.attributes.keySet());
			}
		}
		return attributeNames;
	}

	/** Calls updateCoordinateAndAppearance, sizes the plot, draws it and waits for "Done". */
	public static HivePlot drawPlot(HivePlot plot, PlotDriver driver) throws Exception {
		HashMap<Integer, HashSet<Integer>> found = plot.updateCoordinateAndAppearance(PALETTE);
		if (driver != null) {
			// Errors from assigning nodes are stored before drawing, so a failed draw still leaves
			// them for inspection.
			driver.errors = found;
		}
		plot.setSize(SIZE, SIZE);
		// Flushes the event queue so the resize is handled before drawing is enabled.
		SwingUtilities.invokeAndWait(() -> { });
		// The listener is added before setCanDraw, so a quick DONE event cannot be missed.
		CountDownLatch done = waitFor(plot, HivePlot.PROPERTY_DRAW_STATE, HivePlot.DONE_STATE);
		plot.setCanDraw(true);
		await(done);
		return plot;
	}

	/** A latch that opens when the plot fires property with value. */
	public static CountDownLatch waitFor(HivePlot plot, String property, String value) {
		CountDownLatch latch = new CountDownLatch(1);
		plot.addPropertyChangeListener(property, evt -> {
			if (value.equals(evt.getNewValue())) {
				latch.countDown();
			}
		});
		return latch;
	}

	public static void await(CountDownLatch latch) throws Exception {
		// Waits at most 30 seconds, then fails the test.
		if (!latch.await(30, TimeUnit.SECONDS)) {
			throw new AssertionError("the plot did not finish drawing");
		}
		// Flushes again so repaint work posted during drawing finishes before the test paints.
		SwingUtilities.invokeAndWait(() -> { });
	}

	public static BufferedImage paint(HivePlot plot) {
		BufferedImage image = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		plot.paint(g);
		g.dispose();
		return image;
	}

	/** Where a node at fraction p of an uncloned axis is drawn in a SIZE x SIZE plot. */
	public static Point2D.Double center(int axis, double p) {
		// The axis spans 0.4 * SIZE = 160 px from the centre. For example, p = 0.5 gives 16 + 64 =
		// 80 px, which on axis 1 is (200, 120).
		double distance = 0.04 * SIZE + p * 0.32 * SIZE; // 10% of the axis unused, 80% plottable
		double origin = SIZE / 2.0;
		switch (axis) {
		case 1:
			return new Point2D.Double(origin, origin - distance);
		case 2:
			// Axes lie 120 degrees apart, and screen y grows downwards: axis 2 points lower right,
			// others lower left.
			return new Point2D.Double(origin + distance * Math.sqrt(3) / 2, origin + distance / 2);
		default:
			return new Point2D.Double(origin - distance * Math.sqrt(3) / 2, origin + distance / 2);
		}
	}

	public static Color pixel(BufferedImage image, Point2D.Double p) {
		return new Color(image.getRGB((int) Math.round(p.x), (int) Math.round(p.y)));
	}

	/** What the axis rules test, and the rule of each axis. */
	public void rules(String axisVar, String axis1Rule, String axis2Rule, String axis3Rule) {
		settings.axis_var = axisVar;
		settings.axis_1_rule = axis1Rule;
		settings.axis_2_rule = axis2Rule;
		settings.axis_3_rule = axis3Rule;
	}

	/** Calls updateCoordinateAndAppearance alone, which assigns and positions the nodes. */
	public HivePlot assign() {
		plot.setGraph(graph);
		plot.setGraphFilePath("test-graph");
		plot.setNodeAttributeNames(attributeNames());
		plot.updateSettingsState(settings);
		errors = plot.updateCoordinateAndAppearance(PALETTE);
		return plot;
	}

	/** Node name to value, sorted by name. */
	public static TreeMap<String, Double> byName(HashMap<Node, ? extends Number> map) {
		TreeMap<String, Double> named = new TreeMap<String, Double>();
		for (Map.Entry<Node, ? extends Number> e : map.entrySet()) {
			named.put(e.getKey().name, e.getValue().doubleValue());
		}
		return named;
	}

	public static HashSet<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}
}
