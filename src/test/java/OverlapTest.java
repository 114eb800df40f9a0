import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The edge modes, and how overlapping edges and nodes are drawn.
 */
public class OverlapTest {

	/** s1 (at 1) to h1 (at 3) three times, s2 (at 3) to h2 (at 1) once; edges in red. */
	static PlotDriver parallelEdges(int edgeType) {
		PlotDriver d = new PlotDriver();
		d.node("s1", "pos=1", "span=0.2");
		d.node("h1", "pos=3", "span=0.2");
		d.node("s2", "pos=3");
		d.node("h2", "pos=1", "span=0.2");
		d.edge("s1>h1");
		d.edge("s1>h1");
		d.edge("s1>h1");
		d.edge("s2>h2");
		d.rules("name", "^s", "^h", "^t");
		d.settings.axis_1_pos_var = "pos";
		d.settings.axis_2_pos_var = "pos";
		d.settings.edgeColor = Color.RED.getRGB();
		d.settings.minEdgeThickness = 3;
		d.settings.edgeType = edgeType;
		return d;
	}

	/** The least green of the red pixels: 0 where an edge is drawn fully opaque. */
	static int leastGreenOfRed(BufferedImage image) {
		// An image with no red pixel returns 255.
		int least = 255;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				Color c = new Color(image.getRGB(x, y));
				// A pixel counts as red only when red exceeds green by more than 40, so white
				// background and grey nodes are skipped.
				if (c.getRed() > c.getGreen() + 40) {
					least = Math.min(least, c.getGreen());
				}
			}
		}
		return least;
	}

	@Test
	public void edgeModesMergeSeparateOrFillTheEdges() throws Exception {
		int merged = HivePlotDrawTest.countRed(PlotDriver.paint(parallelEdges(1).draw()));
		int separate = HivePlotDrawTest.countRed(PlotDriver.paint(parallelEdges(2).draw()));
		int ribbons = HivePlotDrawTest.countRed(PlotDriver.paint(parallelEdges(3).draw()));
		assertTrue(merged + " " + separate, separate > merged + 100);
		assertTrue(merged + " " + ribbons, ribbons > 3 * merged);

		// a ribbon needs a span at both ends: s2 has none, so its edge stays a curve
		PlotDriver d = parallelEdges(3);
		// The map keeps only the last s1>h1 edge; removing both vertices drops the other two with
		// them.
		d.graph.removeEdge(d.edges.get("s1>h1"));
		d.graph.removeVertex(d.nodes.get("s1"));
		d.graph.removeVertex(d.nodes.get("h1"));
		int curveOnly = HivePlotDrawTest.countRed(PlotDriver.paint(d.draw()));
		assertTrue(merged + " " + curveOnly, curveOnly < merged);
	}

	@Test
	public void edgeOpacityAndThicknessFollowTheOverlapCount() throws Exception {
		// normalised: the edge drawn three times is fully opaque, the single one at 30%
		BufferedImage normalised = PlotDriver.paint(parallelEdges(1).draw());
		assertEquals(0, leastGreenOfRed(normalised));
		// not normalised: each merged edge adds 30%, so three reach 90%
		PlotDriver d = parallelEdges(1);
		d.settings.normalizeEdgeOpacity = false;
		int least = leastGreenOfRed(PlotDriver.paint(d.draw()));
		// Three edges at 30% give 90% red, leaving green near 255 * 0.1 = 25.
		assertTrue("" + least, least > 15 && least < 40);

		d = parallelEdges(1);
		d.settings.minEdgeThickness = 1;
		d.settings.maxEdgeThickness = 5;
		int thin = HivePlotDrawTest.countRed(PlotDriver.paint(d.draw()));
		d = parallelEdges(1);
		d.settings.minEdgeThickness = 1;
		d.settings.maxEdgeThickness = 5;
		d.settings.normalizeEdgeThickness = true;
		int thick = HivePlotDrawTest.countRed(PlotDriver.paint(d.draw()));
		assertTrue(thin + " " + thick, thick > 2 * thin);
	}

	/** Three nodes at 1, two at 2 and one at 3 on axis 1, all linked to h. */
	static PlotDriver stackedNodes() {
		PlotDriver d = new PlotDriver();
		for (String node : new String[] {"a1", "a2", "a3", "b1", "b2", "c"}) {
			// The first letter gives the position: a is 1, b is 2, c is 3.
			d.node(node, "pos=" + (node.charAt(0) - 'a' + 1));
			d.edge(node + ">h");
		}
		// The edge call above created h with no attributes, so its position is set here.
		d.nodes.get("h").updateAttributes(PlotDriver.attributes("pos=2"));
		d.rules("name", "^[abc]", "^h", "^t");
		d.settings.axis_1_pos_var = "pos";
		d.settings.axis_2_pos_var = "pos";
		d.settings.minNodeOpacity = 20;
		return d;
	}

	static int grey(BufferedImage image, Point2D.Double p, double dx) {
		// Reads the blue byte: 255 is white and 0 is black, for grey pixels only.
		return image.getRGB((int) Math.round(p.x + dx), (int) Math.round(p.y)) & 0xff;
	}

	@Test
	public void nodeOpacityAndSizeFollowTheOverlapCount() throws Exception {
		Point2D.Double a = PlotDriver.center(1, 0.0);
		Point2D.Double b = PlotDriver.center(1, 0.5);
		Point2D.Double c = PlotDriver.center(1, 1.0);
		// each node over another adds 20%
		BufferedImage image = PlotDriver.paint(stackedNodes().draw());
		// Three stacked nodes at 20% each give 60% black, so the grey level is 255 - 153 = 102.
		assertEquals(255 - Math.round(255 * 0.6f), grey(image, a, 0), 1);
		assertEquals(255 - Math.round(255 * 0.4f), grey(image, b, 0), 1);
		assertEquals(255 - Math.round(255 * 0.2f), grey(image, c, 0), 1);

		// normalised, the highest stack is opaque; autoSize grows the radius from 3 to 7 with it
		PlotDriver d = stackedNodes();
		d.settings.normalizeNodeOpacity = true;
		d.settings.autoSize = true;
		d.settings.maxNodeRadius = 7;
		image = PlotDriver.paint(d.draw());
		assertEquals(0, grey(image, a, 0));
		assertEquals(255 - Math.round(255 * 0.6f), grey(image, b, 0), 1);
		// The largest stack's radius reaches 5 px; b's stays under 6 and c's under 4.
		assertEquals(0, grey(image, a, -5));
		assertEquals(255 - Math.round(255 * 0.6f), grey(image, b, -3), 1);
		assertEquals(255, grey(image, b, -6));
		assertEquals(255, grey(image, c, -4));
	}
}
