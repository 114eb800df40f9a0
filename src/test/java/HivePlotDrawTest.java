/*
 * Draws a six-node graph through PlotDriver and checks pixels of the painted image at points
 * computed by PlotDriver.center. It also checks tooltips, double-click cloning and collapsing of
 * an axis, focus requests, resizing, the thumbnail and the reversed background. Actions that
 * trigger a redraw are waited on with a latch that fires when PROPERTY_DRAW_STATE reaches
 * DONE_STATE, and the plot is painted only after that.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * Drawing a plot, and the interaction, thumbnail and background of a drawn plot.
 */
public class HivePlotDrawTest {

	/** Sources on axis 1, hubs on axis 2, sinks on axis 3, each placed by its degree. */
	static PlotDriver typedGraph() {
		PlotDriver d = new PlotDriver();
		// Degrees: s1 2, s2 1, h1 4, h2 2, t1 2, t2 1. Over the range 1..4 of all axes, each
		// relative position is (degree − 1) / 3.
		d.edge("s1>h1");
		d.edge("s1>h2");
		d.edge("s2>h1");
		d.edge("h1>t1");
		d.edge("h2>t1");
		d.edge("h1>t2");
		return d;
	}

	static int countRed(BufferedImage image) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				Color c = new Color(image.getRGB(x, y));
				// Red above green by more than 40 also counts pixels where red edges blend with
				// the background or each other.
				if (c.getRed() > c.getGreen() + 40) {
					count++;
				}
			}
		}
		return count;
	}

	static MouseEvent mouse(HivePlot plot, int id, Point2D.Double p, int clicks) {
		// The point is rounded to whole pixels; time and modifiers are 0 and the button is
		// BUTTON1, so tests choose only the kind, the place and the click count.
		return new MouseEvent(plot, id, 0, 0, (int) Math.round(p.x), (int) Math.round(p.y), clicks, false, MouseEvent.BUTTON1);
	}

	@Test
	public void drawsNodesOnThreeAxesByTypeAndDegreeWithTheirEdges() throws Exception {
		PlotDriver d = typedGraph();
		d.settings.edgeColor = Color.RED.getRGB();
		d.settings.minEdgeOpacity = 100;
		HivePlot plot = d.draw();

		// degrees 1..4 over all axes: p = (degree - 1) / 3
		assertEquals(1.0 / 3, plot.getRelativeNodePositionsOnAxis1().get(d.nodes.get("s1")), 1e-9);
		assertEquals(0.0, plot.getRelativeNodePositionsOnAxis1().get(d.nodes.get("s2")), 1e-9);
		assertEquals(1.0, plot.getRelativeNodePositionsOnAxis2().get(d.nodes.get("h1")), 1e-9);
		assertEquals(1.0 / 3, plot.getRelativeNodePositionsOnAxis2().get(d.nodes.get("h2")), 1e-9);
		assertEquals(1.0 / 3, plot.getRelativeNodePositionsOnAxis3().get(d.nodes.get("t1")), 1e-9);
		assertEquals(0.0, plot.getRelativeNodePositionsOnAxis3().get(d.nodes.get("t2")), 1e-9);
		// The absolute position is the degree itself, 4 for h1.
		assertEquals(4, plot.getAbsoluteNodePositionsOnAxis2().get(d.nodes.get("h1")).intValue());

		BufferedImage image = PlotDriver.paint(plot);
		assertEquals(Color.WHITE, PlotDriver.pixel(image, new Point2D.Double(5, 5)));
		// the axis lines, beyond the last node
		assertEquals(Color.BLACK, PlotDriver.pixel(image, new Point2D.Double(200, 60)));
		// the nodes, filled with the node colour
		assertEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(1, 1.0 / 3)));
		assertEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(2, 1.0)));
		assertEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(3, 0.0)));
		// A point between the nodes and edges stays white.
		assertEquals(Color.WHITE, PlotDriver.pixel(image, new Point2D.Double(260, 100)));
		// the edges, in the edge colour
		assertTrue(countRed(image) > 300);
	}

	@Test
	public void tooltipListsTheNodesUnderTheCursor() throws Exception {
		PlotDriver d = typedGraph();
		HivePlot plot = d.draw();
		PlotDriver.paint(plot); // node shapes are known once painted

		String tooltip = plot.getToolTipText(mouse(plot, MouseEvent.MOUSE_MOVED, PlotDriver.center(2, 1.0), 0));
		assertNotNull(tooltip);
		assertTrue(tooltip, tooltip.contains("[<b>1</b>]") && tooltip.contains("h1"));
		// h2 and t1 sit at the same fraction, but on other axes
		tooltip = plot.getToolTipText(mouse(plot, MouseEvent.MOUSE_MOVED, PlotDriver.center(3, 1.0 / 3), 0));
		assertTrue(tooltip, tooltip.contains("t1") && !tooltip.contains("h2"));
		// A point near the corner, away from every axis, gives no tooltip.
		assertNull(plot.getToolTipText(mouse(plot, MouseEvent.MOUSE_MOVED, new Point2D.Double(10, 390), 0)));
	}

	@Test
	public void doubleClickOnAnAxisTipClonesItAndASecondCollapsesIt() throws Exception {
		PlotDriver d = typedGraph();
		HivePlot plot = d.draw();
		// Axis 1 runs straight up from the centre (200, 200) for 0.4 × SIZE; the tip lies 10
		// pixels past its end.
		Point2D.Double axis1Tip = new Point2D.Double(200, 200 - 0.4 * PlotDriver.SIZE - 10);
		assertEquals("double-click to clone axis", plot.getToolTipText(mouse(plot, MouseEvent.MOUSE_MOVED, axis1Tip, 0)));

		// The latch is set up before the click is dispatched, so a draw that finishes at once
		// still counts it down.
		CountDownLatch drawn = PlotDriver.waitFor(plot, HivePlot.PROPERTY_DRAW_STATE, HivePlot.DONE_STATE);
		plot.dispatchEvent(mouse(plot, MouseEvent.MOUSE_CLICKED, axis1Tip, 2));
		PlotDriver.await(drawn);
		BufferedImage image = PlotDriver.paint(plot);

		// axis 1 now stands twice, 16 degrees to each side; s1 is drawn on both copies
		double angle = Math.toRadians(16);
		// s1 sits at fraction 1/3: the distance from the centre is an inner offset of 0.04 × SIZE
		// plus a third of the 0.32 × SIZE span. Each copy is turned 16 degrees, giving x = 200 ∓
		// distance·sin 16° and y = 200 − distance·cos 16°.
		double distance = 0.04 * PlotDriver.SIZE + 0.32 * PlotDriver.SIZE / 3;
		Point2D.Double onA = new Point2D.Double(200 - distance * Math.sin(angle), 200 - distance * Math.cos(angle));
		Point2D.Double onB = new Point2D.Double(200 + distance * Math.sin(angle), 200 - distance * Math.cos(angle));
		assertEquals(Color.BLACK, PlotDriver.pixel(image, onA));
		assertEquals(Color.BLACK, PlotDriver.pixel(image, onB));
		// The spot on the upright axis is empty once the axis is split in two.
		assertNotEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(1, 1.0 / 3)));
		// The tip of the right copy, 170 pixels from the centre.
		Point2D.Double tipB = new Point2D.Double(200 + 170 * Math.sin(angle), 200 - 170 * Math.cos(angle));
		assertEquals("double-click to collapse cloned axis", plot.getToolTipText(mouse(plot, MouseEvent.MOUSE_MOVED, tipB, 0)));
		assertTrue(darkPixelsAround(image, tipB) > 0); // the label a1'

		drawn = PlotDriver.waitFor(plot, HivePlot.PROPERTY_DRAW_STATE, HivePlot.DONE_STATE);
		plot.dispatchEvent(mouse(plot, MouseEvent.MOUSE_CLICKED, tipB, 2));
		PlotDriver.await(drawn);
		image = PlotDriver.paint(plot);
		// After collapsing, s1 is back on the upright axis and the right copy is gone.
		assertEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(1, 1.0 / 3)));
		assertNotEquals(Color.BLACK, PlotDriver.pixel(image, onB));
	}

	static int darkPixelsAround(BufferedImage image, Point2D.Double p) {
		int count = 0;
		for (int x = (int) p.x - 10; x <= p.x + 10; x++) {
			for (int y = (int) p.y - 10; y <= p.y + 10; y++) {
				// A 21 by 21 square around p; a blue channel below 128 counts as dark.
				if ((image.getRGB(x, y) & 0xff) < 128) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void doubleClickElsewhereAsksForFocusAndASingleClickDoesNothing() throws Exception {
		HivePlot plot = typedGraph().draw();
		CountDownLatch focus = PlotDriver.waitFor(plot, HivePlot.PROPERTY_CLICK_STATE, HivePlot.REQUEST_FOCUS_STATE);
		plot.dispatchEvent(mouse(plot, MouseEvent.MOUSE_CLICKED, new Point2D.Double(30, 370), 1));
		// The latch is read right after each dispatch: one click leaves it at 1, and a double
		// click brings it to 0.
		assertEquals(1, focus.getCount());
		plot.dispatchEvent(mouse(plot, MouseEvent.MOUSE_CLICKED, new Point2D.Double(30, 370), 2));
		assertEquals(0, focus.getCount());
	}

	@Test
	public void resizeRedrawsTheNodesForTheNewSize() throws Exception {
		HivePlot plot = typedGraph().draw();
		CountDownLatch drawn = PlotDriver.waitFor(plot, HivePlot.PROPERTY_DRAW_STATE, HivePlot.DONE_STATE);
		plot.setSize(2 * PlotDriver.SIZE, 2 * PlotDriver.SIZE);
		PlotDriver.await(drawn);
		BufferedImage image = PlotDriver.paint(plot);
		Point2D.Double h1 = PlotDriver.center(2, 1.0);
		// Doubling the size doubles every coordinate, so h1 moves to twice its old point and the
		// old point turns white.
		assertEquals(Color.BLACK, PlotDriver.pixel(image, new Point2D.Double(2 * h1.x, 2 * h1.y)));
		assertEquals(Color.WHITE, PlotDriver.pixel(image, h1));
	}

	@Test
	public void thumbnailIsTheScaledPlotWithNameAndPath() throws Exception {
		HivePlot plot = typedGraph().draw();
		plot.setGraphName("typed");
		PlotDriver.paint(plot);
		plot.updateThumbNail();
		assertEquals("typed", plot.getThumbNail().getText());
		assertEquals("test-graph", plot.getThumbNail().getToolTipText());
		ImageIcon icon = (ImageIcon) plot.getThumbNail().getIcon();
		assertEquals(HivePlot.THUMBNAIL_SIZE, icon.getIconWidth());
		assertEquals(HivePlot.THUMBNAIL_SIZE, icon.getIconHeight());
		BufferedImage thumbnail = (BufferedImage) icon.getImage();
		// a quarter of the size: h1 is a black node there too
		Point2D.Double h1 = PlotDriver.center(2, 1.0);
		// Coordinates are divided by 4 for the thumbnail, and the threshold of 160 allows for the
		// grey left by scaling.
		assertTrue((thumbnail.getRGB((int) Math.round(h1.x / 4), (int) Math.round(h1.y / 4)) & 0xff) < 160);
		// A pixel near the thumbnail's lower left corner, clear of any node or axis, stays white.
		assertEquals(Color.WHITE, new Color(thumbnail.getRGB(2, 98)));
	}

	@Test
	public void reversedBackgroundIsBlackWithWhiteAxesAndLabels() throws Exception {
		HivePlot plot = typedGraph().draw();
		plot.reverseBackground(true);
		BufferedImage image = PlotDriver.paint(plot);
		// Reversed, the background is black and the axis line that was black is now white.
		assertEquals(Color.BLACK, PlotDriver.pixel(image, new Point2D.Double(5, 5)));
		assertEquals(Color.WHITE, PlotDriver.pixel(image, new Point2D.Double(200, 60)));
		Point2D.Double axis1Label = new Point2D.Double(200, 200 - 0.4 * PlotDriver.SIZE - 10);
		// The axis 1 label 10 pixels past the tip now shows bright pixels.
		assertNotEquals(0, brightPixelsAround(image, axis1Label));

		plot.reverseBackground(false);
		image = PlotDriver.paint(plot);
		// Turning the reversal off brings back the white background and black axes.
		assertEquals(Color.WHITE, PlotDriver.pixel(image, new Point2D.Double(5, 5)));
		assertEquals(Color.BLACK, PlotDriver.pixel(image, new Point2D.Double(200, 60)));
	}

	static int brightPixelsAround(BufferedImage image, Point2D.Double p) {
		int count = 0;
		for (int x = (int) p.x - 10; x <= p.x + 10; x++) {
			for (int y = (int) p.y - 10; y <= p.y + 10; y++) {
				// Same square as darkPixelsAround, but counting pixels whose blue channel is above
				// 128.
				if ((image.getRGB(x, y) & 0xff) > 128) {
					count++;
				}
			}
		}
		return count;
	}
}
