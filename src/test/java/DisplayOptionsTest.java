/*
 * Draws the typed graph of HivePlotDrawTest under different position settings and checks each
 * axis's relative positions. For a reversed axis it also checks the painted pixels. The degrees
 * listed below, spread over the shared range 1..4, are the starting point of every expected value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.junit.Test;

/**
 * Rank order, normalisation, log transform, binning and reversal of the node positions.
 */
public class DisplayOptionsTest {

	// degrees: s1 2, s2 1 on axis 1; h1 4, h2 2 on axis 2; t1 2, t2 1 on axis 3
	static double position(HashMap<Node, Double> relative, PlotDriver d, String name) {
		// Finds the drawn Node by name through the driver, then looks up its relative position; a
		// node without a position makes the unboxing throw.
		return relative.get(d.nodes.get(name));
	}

	@Test
	public void normalisationLogTransformAndBinningWorkPerAxis() throws Exception {
		PlotDriver d = HivePlotDrawTest.typedGraph();
		d.settings.normalizePosAxis1 = true;
		d.settings.logTransformAxis2 = true;
		d.settings.binning = true;
		d.settings.bins = 4;
		HivePlot plot = d.draw();
		HashMap<Node, Double> axis1 = plot.getRelativeNodePositionsOnAxis1();
		HashMap<Node, Double> axis2 = plot.getRelativeNodePositionsOnAxis2();
		HashMap<Node, Double> axis3 = plot.getRelativeNodePositionsOnAxis3();
		// axis 1 spans its own range 1..2; the others share the range 1..4 of all axes
		double log = Math.log10(1 + 99.0 / 3) / 2;
		// Four bins put each position at the middle of its quarter. s1, normalised to 1, lands in
		// the top bin at 0.875, s2 at 0 lands at 0.125, and h2 at 0.766 shares the top bin with
		// h1.
		assertEquals(0.875, position(axis1, d, "s1"), 1e-9);
		assertEquals(0.125, position(axis1, d, "s2"), 1e-9);
		assertEquals(Math.floor(log * 4) / 4 + 0.125, position(axis2, d, "h2"), 1e-9);
		assertEquals(0.875, position(axis2, d, "h1"), 1e-9);
		// t1 at 1/3 falls into the second quarter: 0.25 + 0.125.
		assertEquals(0.375, position(axis3, d, "t1"), 1e-9);
		assertEquals(0.125, position(axis3, d, "t2"), 1e-9);

		d = HivePlotDrawTest.typedGraph();
		d.settings.normalizePosAxis1 = true;
		d.settings.logTransformAxis2 = true;
		plot = d.draw();
		assertEquals(1.0, position(plot.getRelativeNodePositionsOnAxis1(), d, "s1"), 1e-9);
		assertEquals(log, position(plot.getRelativeNodePositionsOnAxis2(), d, "h2"), 1e-9);
		// Without binning, t1 keeps the plain (2 − 1) / 3.
		assertEquals(1.0 / 3, position(plot.getRelativeNodePositionsOnAxis3(), d, "t1"), 1e-9);
	}

	@Test
	public void rankOrderPlacesNodesByRankAndIgnoresTheLogTransform() throws Exception {
		PlotDriver d = HivePlotDrawTest.typedGraph();
		// s3 adds a third node to axis 1 and raises h2 to degree 3.
		d.edge("s3>h2"); // s3 ties with s2 at degree 1: the smaller name takes the smaller rank
		d.settings.rankOrderPos = true;
		d.settings.logTransformAxis1 = true;
		HivePlot plot = d.draw();
		HashMap<Node, Double> axis1 = plot.getRelativeNodePositionsOnAxis1();
		// The three nodes of axis 1 take 0, 0.5 and 1 by rank, and the log transform of axis 1
		// leaves them as they are.
		assertEquals(0.0, position(axis1, d, "s2"), 1e-9);
		assertEquals(0.5, position(axis1, d, "s3"), 1e-9);
		assertEquals(1.0, position(axis1, d, "s1"), 1e-9);
		assertEquals(0.0, position(plot.getRelativeNodePositionsOnAxis2(), d, "h2"), 1e-9);
		assertEquals(0.5, position(plot.getRelativeNodePositionsOnAxis2(), d, "h1"), 1e-9);
	}

	@Test
	public void reversedAxisDrawsItsNodesFromTheOtherEnd() throws Exception {
		PlotDriver d = HivePlotDrawTest.typedGraph();
		d.settings.reverseOrderAxis2 = true;
		HivePlot plot = d.draw();
		// The relative position of h1 stays 1 and only the drawing flips. h1 is painted at
		// fraction 0, h2 at 1/3 is painted at 2/3, fraction 1 stays empty, and axis 3 is
		// unaffected.
		assertEquals(1.0, position(plot.getRelativeNodePositionsOnAxis2(), d, "h1"), 1e-9);
		BufferedImage image = PlotDriver.paint(plot);
		assertEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(2, 0.0)));
		assertEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(2, 2.0 / 3)));
		assertNotEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(2, 1.0)));
		assertEquals(Color.BLACK, PlotDriver.pixel(image, PlotDriver.center(3, 0.0)));
	}
}
