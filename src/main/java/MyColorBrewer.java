import java.awt.Color;

public final class MyColorBrewer {

	/**
	 * Per channel, opacity of the way from background to color.
	 */
	public static Color mix(Color background, Color color, float opacity) {
		return new Color(
				mix(background.getRed(), color.getRed(), opacity),
				mix(background.getGreen(), color.getGreen(), opacity),
				mix(background.getBlue(), color.getBlue(), opacity));
	}

	private static int mix(int background, int color, float opacity) {
		// Opacity 0 gives the background and 1 gives the colour. For example, 0 and 200 at 0.25
		// give 50.
		return Math.round(background + (color - background) * opacity);
	}
}
