import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import javax.swing.JComponent;

public final class HivePlot extends JComponent
{	
	
	private HashMap<Node, Number> axis1_nodes_pos = null;
	private HashMap<Node, Number> axis2_nodes_pos = null;
	private HashMap<Node, Number> axis3_nodes_pos = null;
	
	private HashMap<Node, Number> axis1_nodes_rank = null;
	private HashMap<Node, Number> axis2_nodes_rank = null;
	private HashMap<Node, Number> axis3_nodes_rank = null;
	
	/**
	 * These alias either the raw position maps or the rank maps. They are not copies.
	 */
	private HashMap<Node, Number> axis1_nodes_pos_ref = null;
	private HashMap<Node, Number> axis2_nodes_pos_ref = null;
	private HashMap<Node, Number> axis3_nodes_pos_ref = null;
	
	private boolean axis1Cloned = false;
	private boolean axis2Cloned = false;
	private boolean axis3Cloned = false;
	
	private HashMap<Edge, FormatRuleProperties> edgesHighlightCanvasProperties = new HashMap<Edge, FormatRuleProperties>();
	
	private HashMap<Node, FormatRuleProperties> nodesHighlightCanvasProperties = new HashMap<Node, FormatRuleProperties>();
	
	/**
	 * Min starts at +infinity and max at -infinity, so the first finite value replaces both.
	 */
	private Number minPosition = Double.POSITIVE_INFINITY;
	private Number maxPosition = Double.NEGATIVE_INFINITY;
	
	private Number minPositionAxis1 = Double.POSITIVE_INFINITY;
	private Number maxPositionAxis1 = Double.NEGATIVE_INFINITY;
	
	private Number minPositionAxis2 = Double.POSITIVE_INFINITY;
	private Number maxPositionAxis2 = Double.NEGATIVE_INFINITY;
	
	private Number minPositionAxis3 = Double.POSITIVE_INFINITY;
	private Number maxPositionAxis3 = Double.NEGATIVE_INFINITY;
	
	private double spanScaleAxis1 = 1.0;
	private double spanScaleAxis2 = 1.0;
	private double spanScaleAxis3 = 1.0;
	
	private String filePath = null;
	
	private SettingsState settingsState = new SettingsState();
	
	private HashSet<String> stringAttributes = new HashSet<String>();
	
	/**
	 * Returns the line numbers rejected by the format rules, or null when there are no rules.
	 */
	public HashMap<Integer, HashSet<Integer>> updateCoordinateAndAppearance(MyColorPalette highlightPalette)
	{
		// With a file loaded, positions are reassigned from the settings and ranks rebuilt before
		// the reference maps are chosen.
		if (filePath != null) {
			assignAxisAndPosition(settingsState);
			
			this.axis1_nodes_rank = rankNodes(this.axis1_nodes_pos);
			this.axis2_nodes_rank = rankNodes(this.axis2_nodes_pos);
			this.axis3_nodes_rank = rankNodes(this.axis3_nodes_pos);
		}
		
		// The reference maps must be chosen before collecting nodes and computing bounds, since
		// both read them.
		boolean rankorder = settingsState.rankOrderPos;
		if (rankorder) {
			axis1_nodes_pos_ref = axis1_nodes_rank;
			axis2_nodes_pos_ref = axis2_nodes_rank;
			axis3_nodes_pos_ref = axis3_nodes_rank;
		} else {
			axis1_nodes_pos_ref = axis1_nodes_pos;
			axis2_nodes_pos_ref = axis2_nodes_pos;
			axis3_nodes_pos_ref = axis3_nodes_pos;
		}
		
		// A node found on several axes is counted once.
		HashSet<Node> nodesWithCoords = new HashSet<Node>(axis1_nodes_pos_ref.size()+axis2_nodes_pos_ref.size()+axis3_nodes_pos_ref.size(), 1.0F);
		nodesWithCoords.addAll(axis1_nodes_pos_ref.keySet());
		nodesWithCoords.addAll(axis2_nodes_pos_ref.keySet());
		nodesWithCoords.addAll(axis3_nodes_pos_ref.keySet());
		
		HashMap<Integer, HashSet<Integer>> erroneousLineNumbers = null;
		
		// Blank rules clear all highlighting instead of keeping the previous highlights.
		if(settingsState.formatRules != null && settingsState.formatRules.trim().length() > 0)
		{
			FormatRulePropertiesFactory factory = new FormatRulePropertiesFactory(this.getGraph(), this.getNamesToNodesHashMap(), highlightPalette, nodesWithCoords);
			// Each rule is one line, so the error line numbers refer to this split.
			String[] regexLines = settingsState.formatRules.split("\n");
			erroneousLineNumbers = factory.validate(regexLines);
			edgesHighlightCanvasProperties = factory.getEdgesHighlightCanvasProperties();
			nodesHighlightCanvasProperties = factory.getNodesHighlightCanvasProperties();
		}
		else
		{
			edgesHighlightCanvasProperties = new HashMap<Edge, FormatRuleProperties>();
			nodesHighlightCanvasProperties = new HashMap<Node, FormatRuleProperties>();
		}
		
		updateAxesMinMax();
		
		return erroneousLineNumbers;
	}
	
	private void updateAxesMinMax()
	{
		
		// Reset first so bounds from earlier data or settings cannot carry over.
		this.minPosition = Double.POSITIVE_INFINITY;
		this.maxPosition = Double.NEGATIVE_INFINITY;
		
		this.minPositionAxis1 = Double.POSITIVE_INFINITY;
		this.maxPositionAxis1 = Double.NEGATIVE_INFINITY;
		
		this.minPositionAxis2 = Double.POSITIVE_INFINITY;
		this.maxPositionAxis2 = Double.NEGATIVE_INFINITY;
		
		this.minPositionAxis3 = Double.POSITIVE_INFINITY;
		this.maxPositionAxis3 = Double.NEGATIVE_INFINITY;
		
		// User thresholds count only for raw, non-normalized numeric positions. A blank or
		// unparsable value leaves the infinite default, so that bound comes from the data.
		if (settingsState.rankOrderPos == null || !settingsState.rankOrderPos) {
			if ((settingsState.normalizePosAxis1 == null || !settingsState.normalizePosAxis1) && !stringAttributes.contains(settingsState.axis_1_pos_var)) {
				if (settingsState.autoA1Min != null && !settingsState.autoA1Min && settingsState.a1Min != null) {
					String threshold = settingsState.a1Min.trim();
					if (!threshold.isEmpty()) {
						try {
							minPositionAxis1 = Double.parseDouble(threshold);
						} catch(Exception e) {
							System.out.println(e.getMessage());
						}
					}
				}
				
				if (settingsState.autoA1Max != null && !settingsState.autoA1Max && settingsState.a1Max != null) {
					String threshold = settingsState.a1Max.trim();
					if (!threshold.isEmpty()) {
						try {
							maxPositionAxis1 = Double.parseDouble(threshold);
						} catch(Exception e) {
							System.out.println(e.getMessage());
						}
					}
				}
			}
			
			if ((settingsState.normalizePosAxis2 == null || !settingsState.normalizePosAxis2) && !stringAttributes.contains(settingsState.axis_2_pos_var)) {
				if (settingsState.autoA2Min != null && !settingsState.autoA2Min && settingsState.a2Min != null) {
					String threshold = settingsState.a2Min.trim();
					if (!threshold.isEmpty()) {
						try {
							minPositionAxis2 = Double.parseDouble(threshold);
						} catch(Exception e) {
							System.out.println(e.getMessage());
						}
					}
				}
				
				if (settingsState.autoA2Max != null && !settingsState.autoA2Max && settingsState.a2Max != null) {
					String threshold = settingsState.a2Max.trim();
					if (!threshold.isEmpty()) {
						try {
							maxPositionAxis2 = Double.parseDouble(threshold);
						} catch(Exception e) {
							System.out.println(e.getMessage());
						}
					}
				}
			}
			
			if ((settingsState.normalizePosAxis3 == null || !settingsState.normalizePosAxis3) && !stringAttributes.contains(settingsState.axis_3_pos_var)) {
				if (settingsState.autoA3Min != null && !settingsState.autoA3Min && settingsState.a3Min != null) {
					String threshold = settingsState.a3Min.trim();
					if (!threshold.isEmpty()) {
						try {
							minPositionAxis3 = Double.parseDouble(threshold);
						} catch(Exception e) {
							System.out.println(e.getMessage());
						}
					}
				}
				
				if (settingsState.autoA3Max != null && !settingsState.autoA3Max && settingsState.a3Max != null) {
					String threshold = settingsState.a3Max.trim();
					if (!threshold.isEmpty()) {
						try {
							maxPositionAxis3 = Double.parseDouble(threshold);
						} catch(Exception e) {
							System.out.println(e.getMessage());
						}
					}
				}
			}
		}
		
		// Thresholds can only widen an axis. A node outside a user bound moves the bound, so nodes
		// are never clipped. NaN and infinite positions are skipped. If an axis has no finite
		// values and no threshold, it keeps min at +infinity and max at -infinity.
		for (Number pos : axis1_nodes_pos_ref.values()) {
			double posDouble = pos.doubleValue();
			if (!Double.isNaN(posDouble) && !Double.isInfinite(posDouble)) {
				if (Double.compare(posDouble, maxPositionAxis1.doubleValue()) > 0) {
					maxPositionAxis1 = posDouble;
				}

				if (Double.compare(posDouble, minPositionAxis1.doubleValue()) < 0) {
					minPositionAxis1 = posDouble;
				}
			}
		}
		
		for (Number pos : axis2_nodes_pos_ref.values()) {
			double posDouble = pos.doubleValue();
			if (!Double.isNaN(posDouble) && !Double.isInfinite(posDouble)) {
				if (Double.compare(posDouble, maxPositionAxis2.doubleValue()) > 0) {
					maxPositionAxis2 = posDouble;
				}
				
				if (Double.compare(posDouble, minPositionAxis2.doubleValue()) < 0) {
					minPositionAxis2 = posDouble;
				}
			}
		}
		
		for (Number pos : axis3_nodes_pos_ref.values()) {
			double posDouble = pos.doubleValue();
			if (!Double.isNaN(posDouble) && !Double.isInfinite(posDouble)) {
				if (Double.compare(posDouble, maxPositionAxis3.doubleValue()) > 0) {
					maxPositionAxis3 = posDouble;
				}
				
				if (Double.compare(posDouble, minPositionAxis3.doubleValue()) < 0) {
					minPositionAxis3 = posDouble;
				}
			}
		}
		
		// Combined bounds across all axes. Non-normalized axes use these to share one scale.
		minPosition = Math.min(Math.min(minPositionAxis1.doubleValue(), minPositionAxis2.doubleValue()), minPositionAxis3.doubleValue());
		maxPosition = Math.max(Math.max(maxPositionAxis1.doubleValue(), maxPositionAxis2.doubleValue()), maxPositionAxis3.doubleValue());
		
		// widen the axis bounds so that the spans of the nodes fit on each axis
		if (settingsState.edgeType != null && settingsState.edgeType.intValue() == 3)
		{
			// A normalized axis measures spans against its own range. Other axes use the range
			// over all three axes, taken before any widening.
			double axis1_range = 0.0;
			double axis2_range = 0.0;
			double axis3_range = 0.0;
			
			if (settingsState.normalizePosAxis1 != null && settingsState.normalizePosAxis1) {
				axis1_range = Math.abs(maxPositionAxis1.doubleValue() - minPositionAxis1.doubleValue());
			} else {
				double range = Math.abs(maxPosition.doubleValue() - minPosition.doubleValue());
				axis1_range = range;
			}
			
			if (settingsState.normalizePosAxis2 != null && settingsState.normalizePosAxis2) {
				axis2_range = Math.abs(maxPositionAxis2.doubleValue() - minPositionAxis2.doubleValue());
			} else {
				double range = Math.abs(maxPosition.doubleValue() - minPosition.doubleValue());
				axis2_range = range;
			}
			
			if (settingsState.normalizePosAxis3 != null && settingsState.normalizePosAxis3) {
				axis3_range = Math.abs(maxPositionAxis3.doubleValue() - minPositionAxis3.doubleValue());
			} else {
				double range = Math.abs(maxPosition.doubleValue() - minPosition.doubleValue());
				axis3_range = range;
			}
			
			if (axis1_range > 0.0)
			{
				Node minNode = null;
				Node maxNode = null;
				
				Double minPos = null;
				Double maxPos = null;
				
				Double absoluteRange = null;

				// Bounds here already hold the finite extremes, so a node is recorded only if its
				// span reaches strictly past the current bound.
				for (Map.Entry<Node,Number> entry : axis1_nodes_pos_ref.entrySet()) {
					Node node = entry.getKey();
					double pos = entry.getValue().doubleValue();
					Double span = node.getRelativeSpan();
					
					if (span != null)
					{
						// A span is a fraction of the axis range, so 0.2 on a range of 10 reaches
						// 1 unit to each side of the node.
						double halfSpan = (span * axis1_range) / 2.0;
						double spanUpperLimit = pos + halfSpan;
						double spanLowerLimit = pos - halfSpan;
						
						if (spanUpperLimit > maxPositionAxis1.doubleValue()) {
							maxPositionAxis1 = spanUpperLimit;
							maxNode = node;
							maxPos = pos;
						}
						
						if (spanLowerLimit < minPositionAxis1.doubleValue()) {
							minPositionAxis1 = spanLowerLimit;
							minNode = node;
							minPos = pos;
						}
					}
				}
				
				if (minNode != null && maxNode != null)
				{
					double minSpan = minNode.getRelativeSpan();
					double maxSpan = maxNode.getRelativeSpan();
					
					// Solve for the axis length R that fits both end spans exactly. R must equal
					// (maxPos + maxSpan*R/2) - (minPos - minSpan*R/2), so R = (maxPos - minPos) /
					// (1 - (minSpan+maxSpan)/2). Example: positions 0 and 8 with spans 0.2 give R
					// = 8/0.8 = 10 and bounds -1..9.
					absoluteRange = (maxPos - minPos) / (1.0 - ((minSpan + maxSpan) / 2.0));
					
					if (absoluteRange > 0.0)
					{
						minPositionAxis1 = minPos - ((minSpan * absoluteRange) / 2.0);
						maxPositionAxis1 = maxPos + ((maxSpan * absoluteRange) / 2.0);
					}
				}
				
				// When no fitting length exists, the bounds keep the widening from the loop, and
				// the spans are scaled down by this ratio instead so they still fit.
				if (absoluteRange == null || absoluteRange.doubleValue() <= 0.0)
				{
					spanScaleAxis1 = axis1_range / (maxPositionAxis1.doubleValue() - minPositionAxis1.doubleValue());
				} else {
					spanScaleAxis1 = 1.0;
				}
			}
			
			if (axis2_range > 0.0)
			{
				Node minNode = null;
				Node maxNode = null;
				
				Double minPos = null;
				Double maxPos = null;
				
				Double absoluteRange = null;

				for (Map.Entry<Node,Number> entry : axis2_nodes_pos_ref.entrySet()) {
					Node node = entry.getKey();
					double pos = entry.getValue().doubleValue();
					Double span = node.getRelativeSpan();
					
					if (span != null)
					{
						double halfSpan = (span * axis2_range) / 2.0;
						double spanUpperLimit = pos + halfSpan;
						double spanLowerLimit = pos - halfSpan;
						
						if (spanUpperLimit > maxPositionAxis2.doubleValue()) {
							maxPositionAxis2 = spanUpperLimit;
							maxNode = node;
							maxPos = pos;
						}
						
						if (spanLowerLimit < minPositionAxis2.doubleValue()) {
							minPositionAxis2 = spanLowerLimit;
							minNode = node;
							minPos = pos;
						}
					}
				}
				
				if (minNode != null && maxNode != null)
				{
					double minSpan = minNode.getRelativeSpan();
					double maxSpan = maxNode.getRelativeSpan();
					
					absoluteRange = (maxPos - minPos) / (1.0 - ((minSpan + maxSpan) / 2.0));
					
					if (absoluteRange > 0.0)
					{
						minPositionAxis2 = minPos - ((minSpan * absoluteRange) / 2.0);
						maxPositionAxis2 = maxPos + ((maxSpan * absoluteRange) / 2.0);
					}
				}
				
				if (absoluteRange == null || absoluteRange.doubleValue() <= 0.0)
				{
					spanScaleAxis2 = axis2_range / (maxPositionAxis2.doubleValue() - minPositionAxis2.doubleValue());
				} else {
					spanScaleAxis2 = 1.0;
				}
			}
			
			if (axis3_range > 0.0)
			{
				Node minNode = null;
				Node maxNode = null;
				
				Double minPos = null;
				Double maxPos = null;
				
				Double absoluteRange = null;

				for (Map.Entry<Node,Number> entry : axis3_nodes_pos_ref.entrySet()) {
					Node node = entry.getKey();
					double pos = entry.getValue().doubleValue();
					Double span = node.getRelativeSpan();
					
					if (span != null)
					{
						double halfSpan = (span * axis3_range) / 2.0;
						double spanUpperLimit = pos + halfSpan;
						double spanLowerLimit = pos - halfSpan;
						
						if (spanUpperLimit > maxPositionAxis3.doubleValue()) {
							maxPositionAxis3 = spanUpperLimit;
							maxNode = node;
							maxPos = pos;
						}
						
						if (spanLowerLimit < minPositionAxis3.doubleValue()) {
							minPositionAxis3 = spanLowerLimit;
							minNode = node;
							minPos = pos;
						}
					}
				}
				
				if (minNode != null && maxNode != null)
				{
					double minSpan = minNode.getRelativeSpan();
					double maxSpan = maxNode.getRelativeSpan();
					
					absoluteRange = (maxPos - minPos) / (1.0 - ((minSpan + maxSpan) / 2.0));
					
					if (absoluteRange > 0.0)
					{
						minPositionAxis3 = minPos - ((minSpan * absoluteRange) / 2.0);
						maxPositionAxis3 = maxPos + ((maxSpan * absoluteRange) / 2.0);
					}
				}
				
				if (absoluteRange == null || absoluteRange.doubleValue() <= 0.0)
				{
					spanScaleAxis3 = axis3_range / (maxPositionAxis3.doubleValue() - minPositionAxis3.doubleValue());
				} else {
					spanScaleAxis3 = 1.0;
				}
			}
			
			// Recompute after widening so the combined bounds include the spans.
			minPosition = Math.min(Math.min(minPositionAxis1.doubleValue(), minPositionAxis2.doubleValue()), minPositionAxis3.doubleValue());
			maxPosition = Math.max(Math.max(maxPositionAxis1.doubleValue(), maxPositionAxis2.doubleValue()), maxPositionAxis3.doubleValue());
		}
	}
	
	public void setNodePositions(HashMap<Node, Number> axis1_nodes_pos, HashMap<Node, Number> axis2_nodes_pos, HashMap<Node, Number> axis3_nodes_pos)
	{
		// Ranks come from the caller's maps, which are then stored by reference, not copied.
		this.axis1_nodes_rank = rankNodes(axis1_nodes_pos);
		this.axis2_nodes_rank = rankNodes(axis2_nodes_pos);
		this.axis3_nodes_rank = rankNodes(axis3_nodes_pos);
		
		this.axis1_nodes_pos = axis1_nodes_pos;
		this.axis2_nodes_pos = axis2_nodes_pos;
		this.axis3_nodes_pos = axis3_nodes_pos;
		
		// Raw positions are used here whatever the rank-order setting is.
		axis1_nodes_pos_ref = axis1_nodes_pos;
		axis2_nodes_pos_ref = axis2_nodes_pos;
		axis3_nodes_pos_ref = axis3_nodes_pos;
		// The bounds must be computed before the settings below are filled from them.
		updateAxesMinMax();
		
		// An auto bound, or an empty text field, is overwritten with the computed bound so the
		// settings show the value in use.
		if ((settingsState.autoA1Min != null && settingsState.autoA1Min) || (settingsState.a1Min != null && settingsState.a1Min.isEmpty())) {
			settingsState.a1Min = minPositionAxis1.toString();
		}
		if ((settingsState.autoA1Max != null && settingsState.autoA1Max) || (settingsState.a1Max != null && settingsState.a1Max.isEmpty())) {
			settingsState.a1Max = maxPositionAxis1.toString();
		}
		
		if ((settingsState.autoA2Min != null && settingsState.autoA2Min) || (settingsState.a2Min != null && settingsState.a2Min.isEmpty())) {
			settingsState.a2Min = minPositionAxis2.toString();
		}
		if ((settingsState.autoA2Max != null && settingsState.autoA2Max) || (settingsState.a2Max != null && settingsState.a2Max.isEmpty())) {
			settingsState.a2Max = maxPositionAxis2.toString();
		}
		
		if ((settingsState.autoA3Min != null && settingsState.autoA3Min) || (settingsState.a3Min != null && settingsState.a3Min.isEmpty())) {
			settingsState.a3Min = minPositionAxis3.toString();
		}
		if ((settingsState.autoA3Max != null && settingsState.autoA3Max) || (settingsState.a3Max != null && settingsState.a3Max.isEmpty())) {
			settingsState.a3Max = maxPositionAxis3.toString();
		}
	}
	
	/**
	 * ranks nodes by their positions, returns position of nodes in a sequential list.
	 * @param nodes_pos_map <node, axis_position>
	 * @return <node, rank>, ranks starting at 1
	 */
	private HashMap<Node, Number> rankNodes(HashMap<Node, Number> nodes_pos_map)
	{	
		// sort positions in ascending order
		Collection<Number> positions = nodes_pos_map.values();
		// Ranks must be recomputed whenever the positions change, because they are kept as a
		// separate map.
		ArrayList<Node> nodes = new ArrayList<Node>(nodes_pos_map.keySet());
		int numNodes = nodes.size();
		ArrayList<Number> positions_sorted = new ArrayList<Number>(positions);
		Collections.sort(positions_sorted, Calculator.NUMBER_COMPARATOR);
		
		// rank each node
		HashMap<Node, Number> node_rank_map = new HashMap<Node, Number>(numNodes, 1.0f);
		HashSet<Integer> sortedArrayIndexUsed = new HashSet<Integer>(numNodes, 1.0f);
		
		// sort alphabetically so that the node with smaller name takes smaller rank when they tie  
		Collections.sort(nodes,Calculator.NODE_NAME_COMPARATOR);
		
		for (Node node : nodes) {
			Number pos = nodes_pos_map.get(node);
			
            // Tied positions match the same sorted value, so each tie takes the next rank not yet
            // used. Example: a=5, b=2, c=5 gives b=1, a=2, c=3. The scan is quadratic in the node
            // count.
            for (int i = 0; i < numNodes; i++) {
                if (positions_sorted.get(i).equals(pos)) {
                    int rank = i + 1;
                    if (! sortedArrayIndexUsed.contains(rank)) {
                    	node_rank_map.put(node, (Number) rank);
                    	sortedArrayIndexUsed.add(rank);
                        break;
                    }
                }
            }
        }
		return node_rank_map;
	}
		
	private int getAxis(Node node) {
		// The first matching axis wins when a node is in more than one map. Returns -1 when it is
		// in none.
		if (axis1_nodes_pos_ref.containsKey(node)) {
			return 1;
		} else if (axis2_nodes_pos_ref.containsKey(node)) {
			return 2;
		} else if (axis3_nodes_pos_ref.containsKey(node)) {
			return 3;
		} else {
			return -1;
		}
	}
	
	/**
	 * The origin is the center, but Ellipse2D takes the top-left corner. Example: radius 3 at
	 * (10,10) gives the frame (7,7,6,6).
	 */
	private Ellipse2D.Double makeCircle(Point2D.Double origin, double radius) {
		double diameter = 2 * radius;
		return new Ellipse2D.Double(
				origin.x - radius, origin.y - radius, diameter, diameter);
	}
	
	/**
	 * Any other value, including -1 from getAxis, counts as not cloned.
	 */
	private boolean isAxisCloned(int axis) {
		switch (axis) {
		case 1:
			return axis1Cloned;
		case 2:
			return axis2Cloned;
		case 3:
			return axis3Cloned;
		}
		return false;
	}

}
