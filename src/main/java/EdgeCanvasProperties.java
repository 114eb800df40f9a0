/*
 * Holds drawing settings for one edge: its shape, colour, opacity and thickness, plus the depth
 * and priority that EdgeCanvasPropertiesComparator sorts by.
 */
import java.awt.Color;
import java.awt.Shape;

public class EdgeCanvasProperties {
	public Shape shape = null;
	public Color color = Color.GRAY;
	public float opacity = 1f;
	public int thickness = 1;
	public int depth = 0;
	public boolean useCustomOpacity = false;
	public boolean useCustomThickness = false;
	public int priority = 0;
	public boolean fill = false;
	
	public EdgeCanvasProperties(Shape shape, Color color, float opacity,  int thickness, int depth) {
		super();
		this.shape = shape;
		this.color = color;
		// Clamped to the 0 to 1 range, so 1.5 becomes 1.0 and -0.2 becomes 0.0; setOpacity applies
		// the same clamp.
		this.opacity = Math.max(0f, Math.min(1f, opacity));
		this.thickness = thickness;
		this.depth = depth;
	}
	
	public void useCustomThickness(boolean c) {
		useCustomThickness = c;
	}
	
	public void useCustomOpacity(boolean c) {
		useCustomOpacity = c;
	}
	
	public void setOpacity(float opacity) {
		this.opacity = Math.max(0f, Math.min(1f, opacity));
	}
}
