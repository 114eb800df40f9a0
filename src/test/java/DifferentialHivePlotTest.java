/*
 * Builds two small three-axis plots, A and B, through PlotDriver. It combines them with
 * DifferentialHivePlotFactory under each set operation and node mapping. The result is read back
 * as sorted strings of nodes, edges and positions, so that a whole graph can be compared in one
 * assertion. Matched nodes carry src AB, and unmatched ones carry src A or B along with diff
 * attributes that say where their namesake in the other plot lies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Differential plots of two drawn plots A and B.
 */
public class DifferentialHivePlotTest {

	/**
	 * A plot of nodes given as "name@axis:position" and edges "a>b", drawn; edges may carry
	 * "k=value" after a space.
	 */
	static PlotDriver plot(String rules, String[] nodes, String... edges) throws Exception {
		PlotDriver d = new PlotDriver();
		for (String spec : nodes) {
			// A spec such as "s1@1:1" splits on both @ and : into name, axis and position, which
			// become the attributes ax and pos.
			String[] parts = spec.split("[@:]");
			d.node(parts[0], "ax=" + parts[1], "pos=" + parts[2]);
		}
		for (String spec : edges) {
			String[] parts = spec.split(" ");
			// An optional second word such as "k=s2" becomes the edge's only attribute, so that
			// format rules can single the edge out.
			d.edge(parts[0], parts.length > 1 ? new String[] {parts[1]} : new String[0]);
		}
		// The three rules send nodes to axes 1, 2 and 3 by their ax value, and every axis places
		// its nodes by pos, so the spec strings alone fix where each node sits.
		d.rules("ax", "x == 1", "x == 2", "x == 3");
		d.settings.axis_1_pos_var = "pos";
		d.settings.axis_2_pos_var = "pos";
		d.settings.axis_3_pos_var = "pos";
		d.settings.formatRules = rules;
		d.draw();
		return d;
	}

	static PlotDriver a(String rules) throws Exception {
		// Against A, B moves s1 by 0.02, which is within the 0.05 range. It moves h2 from 3 to 2
		// and m from axis 1 to axis 3, drops s2 and adds s3.
		return plot(rules, new String[] {"s1@1:1", "s2@1:2", "m@1:3", "h1@2:1", "h2@2:3", "t1@3:1"},
				"s1>h1", "s1>h2", "h1>t1", "s2>t1 k=s2", "m>h1");
	}

	static PlotDriver b(String rules) throws Exception {
		return plot(rules, new String[] {"s1@1:1.02", "s3@1:3", "h1@2:1", "h2@2:2", "t1@3:1", "m@3:3"},
				"s1>h1", "h1>t1", "h2>t1", "s3>h2", "h1>m k=h");
	}

	static HivePlot diff(int operation, PlotDriver a, PlotDriver b, int mapping) throws Exception {
		// The range is 0.05. The relative test passes false in the first flag and the orphan test
		// passes false in the second, so here positions are absolute and orphans are kept.
		return DifferentialHivePlotFactory.generateDifferentialHivePlot(operation, a.plot, b.plot, 0.05, true, true,
				new SettingsState(), mapping);
	}

	/** "name attribute=values ..." for each node, sorted. */
	static ArrayList<String> nodes(HivePlot plot) {
		ArrayList<String> nodes = new ArrayList<String>();
		for (Node n : plot.getGraph().getVertices()) {
			TreeMap<String, Object> attributes = new TreeMap<String, Object>();
			// ax and pos are left out because positions() checks them. Each value set is copied
			// into a TreeSet so that the string does not depend on hash order.
			for (Map.Entry<String, java.util.HashSet<String>> e : n.attributes.entrySet()) {
				if (!e.getKey().equals("ax") && !e.getKey().equals("pos")) {
					attributes.put(e.getKey(), new java.util.TreeSet<String>(e.getValue()));
				}
			}
			nodes.add(n.name + " " + attributes);
		}
		Collections.sort(nodes);
		return nodes;
	}

	/** "source>dest src" for each edge, sorted. */
	static ArrayList<String> edges(HivePlot plot) {
		ArrayList<String> edges = new ArrayList<String>();
		for (Edge e : plot.getGraph().getEdges()) {
			// src names the plot the edge came from: A, B, or AB when both plots had it.
			edges.add(e.source.name + ">" + e.dest.name + " " + e.attributes.get("src"));
		}
		Collections.sort(edges);
		return edges;
	}

	static TreeMap<String, Double> positions(HivePlot plot) {
		TreeMap<String, Double> positions = new TreeMap<String, Double>();
		// Merges the three axis maps into one map. The key adds src because a name such as h2 can
		// appear twice, once from each plot.
		HashMap<Node, Number> all = new HashMap<Node, Number>(plot.getAbsoluteNodePositionsOnAxis1());
		all.putAll(plot.getAbsoluteNodePositionsOnAxis2());
		all.putAll(plot.getAbsoluteNodePositionsOnAxis3());
		for (Map.Entry<Node, Number> e : all.entrySet()) {
			positions.put(e.getKey().name + " " + e.getKey().attributes.get("src"), e.getValue().doubleValue());
		}
		return positions;
	}

	@Test
	public void intersectionMergesSameNamedNodesInRangeAndKeepsTheSharedEdges() throws Exception {
		// Same name and a position within range merge s1 (1 and 1.02), h1 and t1. h2, at 3 and 2,
		// and m, on different axes, do not merge. Only edges between merged nodes that both plots
		// share are kept.
		HivePlot plot = diff(DifferentialHivePlotFactory.INTERSECTION, a(""), b(""), DifferentialHivePlotFactory.ONE_TO_ONE_SAME_NAME);
		assertEquals("[h1 {src=[AB], srcA=[], srcB=[]}, s1 {src=[AB], srcA=[], srcB=[]}, t1 {src=[AB], srcA=[], srcB=[]}]",
				nodes(plot).toString());
		assertEquals("[h1>t1 [AB], s1>h1 [AB]]", edges(plot).toString());
		// s1 is the only node left on axis 1, and its merged position is the mean (1 + 1.02) / 2.
		assertEquals(1.01, plot.getAbsoluteNodePositionsOnAxis1().values().iterator().next().doubleValue(), 1e-9);
	}

	@Test
	public void unionDifferencesAndTheirDiffAttributes() throws Exception {
		PlotDriver a = a("");
		PlotDriver b = b("");
		HivePlot aMinusB = diff(DifferentialHivePlotFactory.A_MINUS_B, a, b, DifferentialHivePlotFactory.ONE_TO_ONE_SAME_NAME);
		// Nodes of A without a twin in B carry diff: h2 is on the same axis but lower in B (2
		// against 3), m is on axis 3 in B, and s2 is not in B at all. The merged nodes stay as the
		// ends of A's edges.
		assertEquals("[h1 {src=[AB], srcA=[], srcB=[]}, "
				+ "h2 {diff=[onaxis], otherpos=[lower], src=[A]}, "
				+ "m {diff=[offaxis], otheraxis=[3], src=[A]}, "
				+ "s1 {src=[AB], srcA=[], srcB=[]}, "
				+ "s2 {diff=[offplot], src=[A]}, "
				+ "t1 {src=[AB], srcA=[], srcB=[]}]", nodes(aMinusB).toString());
		// These are the edges of A that B lacks; s1>h1 and h1>t1 are in both plots and drop out.
		assertEquals("[m>h1 [A], s1>h2 [A], s2>t1 [A]]", edges(aMinusB).toString());
		// The merged s1 keeps the mean 1.01, while A's own h2 keeps its own position 3.
		assertEquals(1.01, positions(aMinusB).get("s1 [AB]"), 1e-9);
		assertEquals(3.0, positions(aMinusB).get("h2 [A]"), 1e-9);

		a = a("");
		b = b("");
		HivePlot symmetric = diff(DifferentialHivePlotFactory.SYMMETRIC_DIFFERENCE, a, b, DifferentialHivePlotFactory.ONE_TO_ONE_SAME_NAME);
		assertEquals("[h1 {src=[AB], srcA=[], srcB=[]}, "
				+ "h2 {diff=[onaxis], otherpos=[higher], src=[B]}, "
				+ "h2 {diff=[onaxis], otherpos=[lower], src=[A]}, "
				+ "m {diff=[offaxis], otheraxis=[1], src=[B]}, "
				+ "m {diff=[offaxis], otheraxis=[3], src=[A]}, "
				+ "s1 {src=[AB], srcA=[], srcB=[]}, "
				+ "s2 {diff=[offplot], src=[A]}, "
				+ "s3 {diff=[offplot], src=[B]}, "
				+ "t1 {src=[AB], srcA=[], srcB=[]}]", nodes(symmetric).toString());
		// The symmetric difference joins A's three one-sided edges with B's: h1>m, h2>t1 and
		// s3>h2.
		assertEquals("[h1>m [B], h2>t1 [B], m>h1 [A], s1>h2 [A], s2>t1 [A], s3>h2 [B]]", edges(symmetric).toString());

		HivePlot union = diff(DifferentialHivePlotFactory.UNION, a(""), b(""), DifferentialHivePlotFactory.ONE_TO_ONE_SAME_NAME);
		// Nine nodes: the three merged ones, two copies of h2, two of m, plus s2 and s3.
		assertEquals(9, union.getGraph().getVertexCount());
		assertEquals("[h1>m [B], h1>t1 [AB], h2>t1 [B], m>h1 [A], s1>h1 [AB], s1>h2 [A], s2>t1 [A], s3>h2 [B]]",
				edges(union).toString());
		TreeMap<String, Double> positions = positions(union);
		// Unmerged copies keep the positions of their own plot: h2 is at 2 in B and 3 in A, and m
		// of B is at 3 on axis 3.
		assertEquals(2.0, positions.get("h2 [B]"), 1e-9);
		assertEquals(3.0, positions.get("h2 [A]"), 1e-9);
		assertEquals(3.0, positions.get("m [B]"), 1e-9);
	}

	/** Axis 1 only: A at 0.10, 0.50, 0.52, 0.90 and B at 0.12, 0.49, 0.53, 0.70. */
	static TreeMap<String, Double> clusters(int mapping) throws Exception {
		// The hub h on axis 2 gives every axis-1 node an edge; only the positions on axis 1 are
		// returned.
		String[] hub = {"h@2:1"};
		PlotDriver a = plot("", concat(hub, "a1@1:0.10", "a2@1:0.50", "a3@1:0.52", "a4@1:0.90"), "a1>h", "a2>h", "a3>h", "a4>h");
		PlotDriver b = plot("", concat(hub, "b1@1:0.12", "b2@1:0.49", "b3@1:0.53", "b4@1:0.70"), "b1>h", "b2>h", "b3>h", "b4>h");
		HivePlot plot = diff(DifferentialHivePlotFactory.INTERSECTION, a, b, mapping);
		// Each key lists the A names, a slash, then the B names of one cluster, and its value is
		// the cluster's position.
		return PlotDriver.byName(plot.getAbsoluteNodePositionsOnAxis1());
	}

	static String[] concat(String[] first, String... rest) {
		ArrayList<String> all = new ArrayList<String>(java.util.Arrays.asList(first));
		all.addAll(java.util.Arrays.asList(rest));
		return all.toArray(new String[0]);
	}

	static void assertClusters(String expected, TreeMap<String, Double> clusters, double... positions) {
		assertEquals(expected, clusters.keySet().toString());
		int i = 0;
		for (double position : clusters.values()) {
			// A TreeMap yields its values in key order, which is the order of the expected string.
			assertEquals(expected, positions[i++], position, 1e-9);
		}
	}

	@Test
	public void mappingsClusterTheNodesOfAnAxis() throws Exception {
		// Within 0.05, ONE_TO_ONE pairs a1 with b1 at (0.10 + 0.12) / 2 = 0.11, a2 with b2 at
		// 0.495, and a3 with b3 at 0.525. a4 at 0.90 and b4 at 0.70 have no partner, and the
		// intersection drops them.
		assertClusters("[a1/b1, a2/b2, a3/b3]", clusters(DifferentialHivePlotFactory.ONE_TO_ONE), 0.11, 0.495, 0.525);
		// a2 takes both b2 and b3, which are 0.01 and 0.03 away, and the cluster sits at the mean
		// (0.50 + 0.49 + 0.53) / 3. That leaves a3 without a partner.
		assertClusters("[a1/b1, a2/b2,b3]", clusters(DifferentialHivePlotFactory.ONE_TO_MANY), 0.11, 1.52 / 3);
		// Both A nodes join both B nodes, at (0.50 + 0.52 + 0.49 + 0.53) / 4 = 0.51.
		assertClusters("[a1/b1, a2,a3/b2,b3]", clusters(DifferentialHivePlotFactory.MANY_TO_MANY), 0.11, 0.51);
		// every A node is in a cluster; a3 is in range of a2, so it joins a2's cluster
		assertClusters("[a1/b1, a2,a3/b2,b3, a4/]", clusters(DifferentialHivePlotFactory.MANY_TO_ANY), 0.11, 0.51, 0.9);
	}

	@Test
	public void relativeOrAbsolutePositionsOrphansAndHiddenNodesAndEdges() throws Exception {
		// A spans 1 to 3 and B spans 2 to 5. In both plots s1 sits at the bottom of the range and
		// h1 at the top, so the relative positions agree while the absolute ones differ by far
		// more than 0.05.
		PlotDriver a = plot("", new String[] {"s1@1:1", "h1@2:3"}, "s1>h1");
		PlotDriver b = plot("", new String[] {"s1@1:2", "h1@2:5"}, "s1>h1");
		// both span their whole range: the same relative positions, other absolute ones
		HivePlot relative = DifferentialHivePlotFactory.generateDifferentialHivePlot(DifferentialHivePlotFactory.INTERSECTION,
				a.plot, b.plot, 0.05, false, true, new SettingsState(), DifferentialHivePlotFactory.ONE_TO_ONE_SAME_NAME);
		// Matched by relative position, s1 and h1 merge and keep their shared edge; matched by
		// absolute position, nothing merges.
		assertEquals("[s1>h1 [AB]]", edges(relative).toString());
		assertEquals(0, diff(DifferentialHivePlotFactory.INTERSECTION, a, b, DifferentialHivePlotFactory.ONE_TO_ONE_SAME_NAME)
				.getGraph().getVertexCount());

		// hidden in A: s2 with its only edge, and in B the edge h1>m
		a = a("node name=s2 : visible=false\nedge k=s2 : visible=false");
		b = b("edge k=h : visible=false");
		HivePlot union = diff(DifferentialHivePlotFactory.UNION, a, b, DifferentialHivePlotFactory.ONE_TO_ONE_SAME_NAME);
		assertFalse(nodes(union).toString().contains("s2"));
		// Neither s2>t1 nor h1>m appears, so hidden edges are left out just like hidden nodes.
		assertEquals("[h1>t1 [AB], h2>t1 [B], m>h1 [A], s1>h1 [AB], s1>h2 [A], s3>h2 [B]]", edges(union).toString());
		// m of B has lost its only edge: without orphans it keeps no position
		assertTrue(positions(union).containsKey("m [B]"));
		// With orphans turned off, m of B, whose only edge h1>m is hidden, gets no position, while
		// m of A keeps its own through m>h1.
		union = DifferentialHivePlotFactory.generateDifferentialHivePlot(DifferentialHivePlotFactory.UNION,
				a.plot, b.plot, 0.05, true, false, new SettingsState(), DifferentialHivePlotFactory.ONE_TO_ONE_SAME_NAME);
		assertFalse(positions(union).containsKey("m [B]"));
		assertTrue(positions(union).containsKey("m [A]"));
		assertEquals(8, union.getGraph().getVertexCount()); // the nine of the union less s2
	}

	@Test
	public void theDifferentialPlotDrawsAndARuleOnSrcHighlightsItsEdges() throws Exception {
		HivePlot union = diff(DifferentialHivePlotFactory.UNION, a(""), b(""), DifferentialHivePlotFactory.ONE_TO_ONE_SAME_NAME);
		SettingsState rules = new SettingsState();
		// The rules match the src attribute added by the factory: edges of A alone turn red, edges
		// of B alone blue, and merged nodes green.
		rules.formatRules = "edge src=A : color=#ff0000\nedge src=B : color=#0000ff\nnode src=AB : color=#00ff00";
		rules.minEdgeOpacity = 100;
		rules.minEdgeThickness = 3;
		union.updateSettingsState(rules);
		PlotDriver.drawPlot(union, null);
		BufferedImage image = PlotDriver.paint(union);
		assertTrue(FormatRulesTest.count(image, Color.RED) > 100);
		assertTrue(FormatRulesTest.count(image, Color.BLUE) > 100);
		// Only nodes are green, and nodes cover far fewer pixels than edges, so the bound is
		// lower.
		assertTrue(FormatRulesTest.count(image, Color.GREEN) > 20);
		// s1 of A and B, merged at 1.01: the start of the positions 1 to 3
		assertEquals(Color.GREEN, PlotDriver.pixel(image, PlotDriver.center(1, 0.0)));
	}
}
