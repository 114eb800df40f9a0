/*
 * Feeds format-rule text to PlotDriver and checks three things: the painted pixels, the per-node
 * highlight properties, and the error map. In that map each key is a zero-based rule line and each
 * value lists the column of each part that could not be read. ruledGraph paints every edge red at
 * full opacity, so recoloured or hidden edges show up as changes in pixel counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;
import java.util.HashSet;

import org.junit.Test;

/**
 * Format rules, and the labels of the nodes they mark.
 */
public class FormatRulesTest {

	/** The typed graph of HivePlotDrawTest, with attributes on some nodes and edges. */
	static PlotDriver ruledGraph(String rules) {
		PlotDriver d = new PlotDriver();
		d.node("s1", "group=core", "weight=3");
		d.node("s2", "group=io", "weight=1");
		d.edge("s1>h1", "kind=x");
		d.edge("s1>h2", "kind=y");
		d.edge("s2>h1");
		d.edge("h1>t1", "kind=x");
		d.edge("h2>t1");
		d.edge("h1>t2");
		d.settings.formatRules = rules;
		d.settings.minEdgeOpacity = 100;
		d.settings.edgeColor = Color.RED.getRGB();
		return d;
	}

	/**
	 * Counts only exact RGB matches, so blended pixels along anti-aliased lines are not counted.
	 */
	static int count(BufferedImage image, Color color) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (image.getRGB(x, y) == color.getRGB()) {
					count++;
				}
			}
		}
		return count;
	}

	static Point2D.Double left(Point2D.Double p, double dx) {
		return new Point2D.Double(p.x - dx, p.y);
	}

	@Test
	public void rulesChangeTheNodesAndEdgesTheyMatch() throws Exception {
		// The blank line raises no error. Both h1 rules match, and the later colour wins.
		PlotDriver d = ruledGraph("node name=s1 : color=#ff0000 size=6\n"
				+ "node weight<2 : opacity=50\n"
				+ "\n"
				+ "node name=t1 : color=1\n"
				+ "node name=h1 : color=#0000ff\n"
				+ "node name=h1 : color=\"#ff00ff\"\n"
				+ "node name=t2 : visible=false\n"
				+ "edge kind=x : color=#00ff00 thickness=4\n"
				+ "edge kind=y : visible=false");
		HivePlot plot = d.draw();
		assertEquals(0, d.errors.size());
		BufferedImage image = PlotDriver.paint(plot);
		Point2D.Double s1 = PlotDriver.center(1, 1.0 / 3);
		assertEquals(Color.RED, PlotDriver.pixel(image, s1));
		assertEquals(Color.RED, PlotDriver.pixel(image, left(s1, 4))); // radius 6
		// s2 has weight 1, so it matches weight<2; black at half opacity over white comes out as
		// grey 128.
		assertEquals(new Color(128, 128, 128), PlotDriver.pixel(image, PlotDriver.center(1, 0.0)));
		// The palette colour 1 gives t1 green.
		assertEquals(Color.GREEN, PlotDriver.pixel(image, PlotDriver.center(3, 1.0 / 3))); // palette colour 1
		assertEquals(Color.MAGENTA, PlotDriver.pixel(image, PlotDriver.center(2, 1.0))); // the later line wins
		// t2 is hidden, so the point where it would sit gives no tooltip.
		assertNull(plot.getToolTipText(HivePlotDrawTest.mouse(plot, java.awt.event.MouseEvent.MOUSE_MOVED, PlotDriver.center(3, 0.0), 0)));
		assertEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(2, 1.0 / 3)));
		int green = count(image, Color.GREEN);
		// The green here is the thick kind=x edges plus t1.
		assertTrue("" + green, green > 150);

		// the same plot without the edge rules: no green edges
		d = ruledGraph("node name=t1 : color=1");
		image = PlotDriver.paint(d.draw());
		int greenNodeOnly = count(image, Color.GREEN);
		// Only node t1 is green now.
		assertTrue(greenNodeOnly + " " + green, greenNodeOnly < 60);
		// and hiding s1>h2 takes its red away
		int allEdges = HivePlotDrawTest.countRed(image);
		// Hiding s1>h2 must remove at least 50 red pixels.
		int oneHidden = HivePlotDrawTest.countRed(PlotDriver.paint(ruledGraph("edge kind=y : visible=false").draw()));
		assertTrue(oneHidden + " " + allEdges, oneHidden < allEdges - 50);
	}

	@Test
	public void unreadableLinesAreReportedAndNotApplied() throws Exception {
		PlotDriver d = ruledGraph("nod name=s1 : color=#00ff00\n"
				+ "node name=s1 : color=#ff0000\n"
				+ "node : size=big\n"
				+ "node name=s2 color=#00ff00\n"
				+ "edge kind=x weight>heavy : thickness=3 shade=4\n"
				+ "node name=s2 : color=#12345\n"
				+ "node name=s2 : visible=yes label=true\n"
				+ "node name=s2 :");
		HivePlot plot = d.draw();
		assertEquals("{0=[0], 2=[7], 3=[26], 4=[39, 12], 5=[15], 6=[15], 7=[13]}", d.errors.toString());
		BufferedImage image = PlotDriver.paint(plot);
		assertEquals(Color.RED, PlotDriver.pixel(image, PlotDriver.center(1, 1.0 / 3)));
		assertEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(1, 0.0)));

		// a palette colour needs a palette
		d = ruledGraph("node name=s2 : color=1\nnode name=s1 : color=#ff0000");
		d.plot.setGraph(d.graph);
		d.plot.setGraphFilePath("test-graph");
		d.plot.updateSettingsState(d.settings);
		assertEquals("{0=[15]}", d.plot.updateCoordinateAndAppearance(null).toString());
		assertEquals(1, d.plot.getNodesHighlightCanvasProperties().size());
	}

	@Test
	public void numericConditionsCompareEveryValueAndSkipText() throws Exception {
		PlotDriver d = ruledGraph("node weight>=3 : color=#ff0000\n"
				+ "node group!=1 : color=#0000ff\n"
				+ "node weight==1 : size=5\n"
				+ "node group=core weight<=3 : label=true");
		// s2 now holds weight 1 and weight 9 together.
		d.nodes.get("s2").updateAttributes(PlotDriver.attributes("weight=1", "weight=9"));
		HivePlot plot = d.assign();
		assertEquals(0, d.errors.size());
		Map<Node, FormatRuleProperties> nodes = plot.getNodesHighlightCanvasProperties();
		// s1 stays red: group!=1 compares text with a number, so it matches no node and does not
		// turn s1 blue.
		assertEquals(Color.RED, nodes.get(d.nodes.get("s1")).rgb);
		assertEquals(Boolean.TRUE, nodes.get(d.nodes.get("s1")).label);
		// weight>=3 and weight==1 both fail for s2 because 1 and 9 do not all satisfy either
		// condition.
		assertNull(nodes.get(d.nodes.get("s2"))); // 1 and 9 are not all equal to 1
		assertEquals(1, nodes.size());
	}

	/** Nodes n00 .. n(count-1) on axis 1, placed by their number, each labelled. */
	static PlotDriver labelled(int count) {
		PlotDriver d = new PlotDriver();
		for (int i = 0; i < count; i++) {
			d.node(String.format("n%02d", i), "pos=" + i);
		}
		// Axis 1 takes names starting with n, and the ^x rules leave axes 2 and 3 empty; every
		// node gets a label except n01.
		d.rules("name", "^n", "^x", "^x");
		d.settings.axis_1_pos_var = "pos";
		d.settings.formatRules = "node : label=true\nnode name=n01 : label=false";
		return d;
	}

	/** Rows between the top of the plot and the origin with a dark pixel in column x. */
	static int darkRows(BufferedImage image, int x) {
		int rows = 0;
		for (int y = 30; y < 190; y++) {
			// A blue channel below 200 counts as dark, which catches both black lines and their
			// grey anti-aliased edges.
			if ((image.getRGB(x, y) & 0xff) < 200) {
				rows++;
			}
		}
		return rows;
	}

	@Test
	public void labelledNodesGetArmsOnOneSideOrOnBoth() throws Exception {
		BufferedImage image = PlotDriver.paint(labelled(3).draw());
		// arms run right from n00 and n02; n01 has none
		int x = 300;
		// With three nodes, the labels of n00 and n02 fit on the right, so arms appear at x = 300
		// and none at x = 100.
		assertTrue((image.getRGB(x, (int) Math.round(PlotDriver.center(1, 0.0).y)) & 0xff) < 200);
		assertTrue((image.getRGB(x, (int) Math.round(PlotDriver.center(1, 1.0).y)) & 0xff) < 200);
		assertEquals(Color.WHITE, PlotDriver.pixel(image, new Point2D.Double(x, PlotDriver.center(1, 0.5).y)));
		assertEquals(0, darkRows(image, 100));

		image = PlotDriver.paint(labelled(40).draw());
		// Forty labels cannot all fit on one side, so both sides carry at least 15 rows of arms.
		assertTrue(darkRows(image, 300) >= 15);
		assertTrue(darkRows(image, 100) >= 15);
	}

	@Test
	public void labelsOnASideStayALineApartWithinTheUsableHeight() {
		ArrayList<LabelDistributor.Label> labels = new ArrayList<LabelDistributor.Label>();
		for (double position : new double[] {0, 3, 4, 50, 52, 99, 100}) {
			labels.add(new LabelDistributor.Label(null, position, position));
		}
		// all fit on the primary side: moved as little as needed, within 0..100
		LabelDistributor.LabelList list = LabelDistributor.repositionLabels("1", labels, 10, 100, 100);
		assertEquals(0, list.alternateSide.size());
		assertEquals("[0.0, 10.0, 20.0, 50.0, 60.0, 90.0, 100.0]", positions(list.primarySide, false));

		labels.clear();
		for (double position : new double[] {5, 6, 7, 8, 9}) {
			labels.add(new LabelDistributor.Label(null, position, 40 - position));
		}
		// too many for one side: every second one goes to the other side, ordered there by its
		// alternate position; the short alternate side still keeps the spacing
		list = LabelDistributor.repositionLabels("2", labels, 10, 30, 5);
		assertEquals("[5.0, 15.0, 25.0]", positions(list.primarySide, false));
		assertEquals("[-5.0, 5.0]", positions(list.alternateSide, true));
		assertEquals(8.0, list.alternateSide.get(0).position, 1e-9);
	}

	static String positions(ArrayList<LabelDistributor.Label> side, boolean alternate) {
		ArrayList<Double> positions = new ArrayList<Double>();
		for (LabelDistributor.Label label : side) {
			positions.add(alternate ? label.altPosition : label.position);
		}
		return positions.toString();
	}
}
