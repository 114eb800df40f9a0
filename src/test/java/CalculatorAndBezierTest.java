/*
 * Checks four static helpers only by their results. Calculator lays out tiles and strips quotes.
 * Bezier builds a curve and a ribbon, and these are measured through the current point, the bounds
 * and the containment of the Path2D that comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/**
 * The public helpers that the plot's callers use directly.
 */
public class CalculatorAndBezierTest {

	@Test
	public void layoutTilesPicksTheMostSquareTiles() {
		// Dimension is read as columns by rows, and every case gives square cells: 400/2 by 400/2,
		// 800/4 by 200/1, 100/1 by 300/3, and 600/3 by 400/2 for five tiles, which leaves one cell
		// empty.
		assertEquals(new Dimension(2, 2), Calculator.layoutTiles(400, 400, 4));
		assertEquals(new Dimension(4, 1), Calculator.layoutTiles(800, 200, 4));
		assertEquals(new Dimension(1, 3), Calculator.layoutTiles(100, 300, 3));
		assertEquals(new Dimension(3, 2), Calculator.layoutTiles(600, 400, 5));
	}

	@Test
	public void unquoteTakesOffOnePairOfDoubleQuotes() {
		assertEquals("a b", Calculator.unquote("\"a b\""));
		assertEquals("", Calculator.unquote("\"\""));
		// A lone quote, or a quote only at the end, is not an enclosing pair, so the string comes
		// back unchanged; with doubled quotes only the outer pair goes.
		assertEquals("\"", Calculator.unquote("\""));
		assertEquals("a\"", Calculator.unquote("a\""));
		assertEquals("\"x\"", Calculator.unquote("\"\"x\"\""));
		assertNull(Calculator.unquote(null));
	}

	@Test
	public void drawCurveFollowsTheBezierCurveOfItsPoints() {
		Path2D.Double path = Bezier.drawCurve(new Point2D.Double[] {
				new Point2D.Double(0, 0), new Point2D.Double(50, 100), new Point2D.Double(100, 0)});
		assertEquals(new Point2D.Double(100, 0), path.getCurrentPoint());
		Rectangle2D bounds = path.getBounds2D();
		assertEquals(0, bounds.getMinX(), 1e-9);
		assertEquals(100, bounds.getMaxX(), 1e-9);
		// For the quadratic through (0,0), (50,100) and (100,0), the y value at t = 0.5 is 0.25·0
		// + 0.5·100 + 0.25·0 = 50, well below the control point.
		assertEquals(50, bounds.getMaxY(), 1e-6); // the top of the curve, at t = 0.5
	}

	@Test
	public void drawRibbonEnclosesTheAreaBetweenItsTwoCurves() {
		Path2D.Double ribbon = Bezier.drawRibbon(
				new Point2D.Double[] {new Point2D.Double(0, 0), new Point2D.Double(50, 40), new Point2D.Double(100, 0)},
				new Point2D.Double[] {new Point2D.Double(0, 10), new Point2D.Double(50, 50), new Point2D.Double(100, 10)});
		// At x = 50 the lower curve reaches 0.5·40 = 20 and the upper one 0.25·10 + 0.5·50 +
		// 0.25·10 = 30, so 25 is inside, 15 is below and 35 is above.
		assertTrue(ribbon.contains(50, 25));
		assertFalse(ribbon.contains(50, 15));
		assertFalse(ribbon.contains(50, 35));
		assertEquals(new Rectangle2D.Double(0, 0, 100, 30), ribbon.getBounds2D());
	}
}
