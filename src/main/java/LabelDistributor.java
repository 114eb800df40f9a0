import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Spreads the labels of one axis over its two sides so that they do not overlap.
 */
public final class LabelDistributor {

	public static class Label {
		public NodeCanvasProperties nodeCanvas = null;
		public double position = 0; // coordinate on the primary side
		public double altPosition = 0; // coordinate on the alternate side

		public Label(NodeCanvasProperties nodeCanvas, double position, double altPosition) {
			this.nodeCanvas = nodeCanvas;
			this.position = position;
			this.altPosition = altPosition;
		}
	}

	public static class LabelList {
		public ArrayList<Label> primarySide = new ArrayList<Label>();
		public ArrayList<Label> alternateSide = new ArrayList<Label>();
	}

	/**
	 * Puts the labels, sorted by position, on the primary side when they all fit there, and
	 * otherwise every second one on the alternate side. On each side the labels keep their order
	 * and are moved as little as needed to stand at least labelHeight apart within 0 and the
	 * usable height; where a side is too short, the spacing wins.
	 */
	static LabelList repositionLabels(String axisName, ArrayList<Label> labels, int labelHeight,
			double usableHeightPrimary, double usableHeightAlternate) {
		LabelList labelList = new LabelList();
		// For example, 10 labels of height 12 need 120 units.
		if ((double) labels.size() * labelHeight <= usableHeightPrimary) {
			labelList.primarySide.addAll(labels);
		} else {
			// The labels must arrive sorted by position; only the alternate side is sorted again,
			// by altPosition.
			for (int i = 0; i < labels.size(); i++) {
				if (i % 2 == 0) {
					labelList.primarySide.add(labels.get(i));
				} else {
					labelList.alternateSide.add(labels.get(i));
				}
			}
			Collections.sort(labelList.alternateSide, new Comparator<Label>() {
				@Override
				public int compare(Label label1, Label label2) {
					return Double.compare(label1.altPosition, label2.altPosition);
				}
			});
		}

		spread(axisName, labelList.primarySide, false, labelHeight, usableHeightPrimary);
		spread(axisName, labelList.alternateSide, true, labelHeight, usableHeightAlternate);
		return labelList;
	}

	/**
	 * Moves the position (or altPosition) of each label as little as needed.
	 */
	private static void spread(String axisName, ArrayList<Label> side, boolean alternate, int labelHeight, double usableHeight) {
		if ((double) side.size() * labelHeight > usableHeight) {
			// This only warns. The labels are still placed, and some fall outside the range.
			System.out.println("Axis " + axisName + ": not enough room for " + side.size() + " labels.");
		}
		// forward: push each label past the one before it, and into the range
		double previous = Double.NEGATIVE_INFINITY;
		for (Label label : side) {
			// For example, positions 0, 5 and 30 with height 12 become 0, 12 and 30.
			previous = Math.max(alternate ? label.altPosition : label.position, Math.max(0, previous + labelHeight));
			setPosition(label, alternate, previous);
		}
		// back: pull the labels under the limit, keeping the spacing
		double next = Double.POSITIVE_INFINITY;
		for (int i = side.size() - 1; i >= 0; i--) {
			Label label = side.get(i);
			// Continuing that example with a usable height of 20: 30 becomes 20, 12 becomes 8, and
			// 0 becomes -4. The spacing is kept and the range is not.
			next = Math.min(alternate ? label.altPosition : label.position, Math.min(usableHeight, next - labelHeight));
			setPosition(label, alternate, next);
		}
	}

	private static void setPosition(Label label, boolean alternate, double position) {
		if (alternate) {
			label.altPosition = position;
		} else {
			label.position = position;
		}
	}
}
