import java.awt.Color;

/**
 * The colours a format rule names by number, as in color=2.
 */
public class MyColorPalette {

	private final Color[] colors;

	public MyColorPalette(Color... colors) {
		this.colors = colors;
	}

	/**
	 * The colour at index, wrapping past the end.
	 */
	public Color getColor(int index) {
		// floorMod keeps negative indexes in range: with two colours, -1 gives index 1. An empty
		// palette throws ArithmeticException.
		return colors[Math.floorMod(index, colors.length)];
	}
}
