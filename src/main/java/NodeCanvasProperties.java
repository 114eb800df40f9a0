/*
 * Holds the drawing state of one node: its place and size, colour and opacity, axis and rank, and
 * the names its label shows.
 */
import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public class NodeCanvasProperties {
	public Point2D.Double center = null;
	public Point2D.Double cloneCenter = null;
	public double radius = 0;
	public Color fillColor = Color.BLACK;
	public float opacity = 1f;
	public int depth = 0;
	public int priority = 0;
	public int rank = 0;
	public int axis = 0;
	public boolean useCustomOpacity = false;
	public boolean useCustomRadius = false;
	public boolean useVerticalLabel = false;
	public Area shapeArea = null;
	public Area cloneShapeArea = null;
	public Path2D.Double labelArm = null;
	public Point2D.Double labelOrigin = null;
	public ArrayList<String> nodeNamesForLabel = new ArrayList<String>();

	public NodeCanvasProperties(Point2D.Double center, double radius, Color fillColor, float opacity, int depth, int rank, int axis) {
		super();
		this.center = center;
		this.radius = radius;
		this.fillColor = fillColor;
		// Opacity is clamped into 0..1, e.g. 1.4 becomes 1 and -0.2 becomes 0, here and in
		// setOpacity.
		this.opacity = Math.max(0f, Math.min(1f, opacity));
		this.depth = depth;
		this.rank = rank;
		this.axis = axis;
	}

	public void setOpacity(float opacity) {
		this.opacity = Math.max(0f, Math.min(1f, opacity));
	}

	/**
	 * Names are kept once each, in the order added; getLabelString joins them, e.g. a, b, and
	 * gives an empty string when none were added.
	 */
	public void addNodeNameToLabel(String name) {
		if (!nodeNamesForLabel.contains(name)) {
			nodeNamesForLabel.add(name);
		}
	}

	public String getLabelString() {
		return String.join(", ", nodeNamesForLabel);
	}
}
