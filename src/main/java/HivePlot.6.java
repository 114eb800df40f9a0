import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.SwingWorker;

/**
 * Swing component that places the nodes of three axes, any of which may be drawn twice as a cloned
 * pair, and lays out their labels.
 */
public final class HivePlot extends JComponent {

    // Node positions on each axis
    private HashMap<Node, Number> axis1_nodes_pos_ref = null;
    private HashMap<Node, Number> axis2_nodes_pos_ref = null;
    private HashMap<Node, Number> axis3_nodes_pos_ref = null;

    // Plottable length of an axis
    private double axis_length_plottable = -1;
    /**
     * The A points bound each axis; the B points bound its clone and are read only when the
     * matching axisNCloned flag is set.
     */
    private Point2D.Double axis1MinPointA, axis1MaxPointA,
            axis2MinPointA, axis2MaxPointA,
            axis3MinPointA, axis3MaxPointA,
            axis1MinPointB, axis1MaxPointB,
            axis2MinPointB, axis2MaxPointB,
            axis3MinPointB, axis3MaxPointB;

    private boolean axis1Cloned = false,
            axis2Cloned = false,
            axis3Cloned = false;

    /**
     * Per-node format rules. A node with no entry is drawn with the default colour, radius and
     * opacity and gets no label.
     */
    private HashMap<Node, FormatRuleProperties> nodesHighlightCanvasProperties = new HashMap<Node, FormatRuleProperties>();

    // Global min/max positions across all axes
    private Number minPosition = Double.POSITIVE_INFINITY; // A real number is always less than this, and vice-a-versa
    private Number maxPosition = Double.NEGATIVE_INFINITY;

    // Axis wise min/max positions
    private Number minPositionAxis1 = Double.POSITIVE_INFINITY;
    private Number maxPositionAxis1 = Double.NEGATIVE_INFINITY;
    private Number minPositionAxis2 = Double.POSITIVE_INFINITY;
    private Number maxPositionAxis2 = Double.NEGATIVE_INFINITY;
    private Number minPositionAxis3 = Double.POSITIVE_INFINITY;
    private Number maxPositionAxis3 = Double.NEGATIVE_INFINITY;

    // Stores node coordinate and shape representation after the draw process is complete
    private ArrayList<ShapeNamePair> allNodeShapes = new ArrayList<ShapeNamePair>();

    // Axes label parameters
    private int labelHorizontalArmMinX = 0;
    private int labelHorizontalArmMaxX = 0;
    private int labelVerticalArmMaxY = 0;
    private double firstThirdArmGap = 0.0;
    private double thirdArmLength = 0.0;
    private Font labelFont = null;

    private SettingsState settingsState = new SettingsState();

    /**
     * Per-node fraction along each axis, after log transform and binning but before reversal.
     * These maps are rebuilt on each draw of their axis.
     */
    private HashMap<Node, Double> axis1_node_percent_list = new HashMap<Node, Double>();
    private HashMap<Node, Double> axis2_node_percent_list = new HashMap<Node, Double>();
    private HashMap<Node, Double> axis3_node_percent_list = new HashMap<Node, Double>();

    /**
     * One pair per drawn node. Several pairs may refer to the same canvas when nodes overlap.
     */
    private class ShapeNamePair {
        NodeCanvasProperties ncp = null;
        String name = null;

        public ShapeNamePair(NodeCanvasProperties ncp, String name) {
            this.ncp = ncp;
            this.name = name;
        }
    }

    private class DrawerWorker extends SwingWorker<Void, Void> {
        /**
         * Shadows HivePlot.allNodeShapes; drawNodeShapes appends to this list, not the outer one.
         */
        private ArrayList<ShapeNamePair> allNodeShapes = null;

        // Places the nodes of one axis and lays out their labels; returns the largest position fraction used
        private double drawNodeShapes(int axis, HashMap<Node, Point2D.Double> nameToPointMapA,
                                      HashMap<Node, Point2D.Double> nameToPointMapB,
                                      HashMap<Point2D.Double, NodeCanvasProperties> drawnNodePointToShapeMap,
                                      HashMap<Point2D.Double, Integer> nodesDrawn) {
            Set<Map.Entry<Node, Number>> axis_entries = null;
            double absoluteAxisMax = HivePlot.this.maxPosition.doubleValue();
            double absoluteAxisMin = HivePlot.this.minPosition.doubleValue();
            double axisMin = 0;
            double axisMax = 0;
            Point2D.Double axisMinPointA = null;
            Point2D.Double axisMinPointB = null;
            Point2D.Double axisMaxPointA = null;
            Point2D.Double axisMaxPointB = null;
            boolean axisCloned = false;
            boolean reverseOrder = false;
            boolean logTransform = false;
            boolean normalizePos = false;
            ArrayList<LabelDistributor.Label> labels = new ArrayList<LabelDistributor.Label>();
            HashMap<Node, Double> axis_node_percent_list = null;

            boolean binning = false;
            if (HivePlot.this.settingsState.binning != null) {
                binning = HivePlot.this.settingsState.binning;
            }
            int bins = 1;
            double binSize = 1;
            // Null or non-positive bin counts fall back to a single bin. With binning on and one
            // bin, every node sits at 0.5.
            if (HivePlot.this.settingsState.bins != null && HivePlot.this.settingsState.bins > 0) {
                bins = HivePlot.this.settingsState.bins;
                binSize = 1.0 / bins;
            }

            boolean rankOrder = false;
            if (HivePlot.this.settingsState.rankOrderPos != null && HivePlot.this.settingsState.rankOrderPos) rankOrder = true;

            switch (axis) {
                case 1:
                    axis_entries = HivePlot.this.axis1_nodes_pos_ref.entrySet();
                    axisMin = HivePlot.this.minPositionAxis1.doubleValue();
                    axisMax = HivePlot.this.maxPositionAxis1.doubleValue();
                    axisMinPointA = HivePlot.this.axis1MinPointA;
                    axisMinPointB = HivePlot.this.axis1MinPointB;
                    axisMaxPointA = HivePlot.this.axis1MaxPointA;
                    axisMaxPointB = HivePlot.this.axis1MaxPointB;
                    axisCloned = HivePlot.this.axis1Cloned;
                    // Log transform is ignored whenever rank ordering is on, whatever the per-axis
                    // setting says.
                    if (!rankOrder && HivePlot.this.settingsState.logTransformAxis1 != null) logTransform = HivePlot.this.settingsState.logTransformAxis1;
                    if (HivePlot.this.settingsState.reverseOrderAxis1 != null) reverseOrder = HivePlot.this.settingsState.reverseOrderAxis1;
                    if (HivePlot.this.settingsState.normalizePosAxis1 != null) normalizePos = HivePlot.this.settingsState.normalizePosAxis1;

                    // A fresh map replaces the previous one on every call, so fractions from
                    // earlier draws of this axis are discarded. Capacity equals the node count
                    // with load factor 1, so filling it never rehashes.
                    HivePlot.this.axis1_node_percent_list = new HashMap<Node, Double>(HivePlot.this.axis1_nodes_pos_ref.size(), 1);
                    axis_node_percent_list = HivePlot.this.axis1_node_percent_list;
                    break;
                case 2:
                    axis_entries = HivePlot.this.axis2_nodes_pos_ref.entrySet();
                    axisMin = HivePlot.this.minPositionAxis2.doubleValue();
                    axisMax = HivePlot.this.maxPositionAxis2.doubleValue();
                    axisMinPointA = HivePlot.this.axis2MinPointA;
                    axisMinPointB = HivePlot.this.axis2MinPointB;
                    axisMaxPointA = HivePlot.this.axis2MaxPointA;
                    axisMaxPointB = HivePlot.this.axis2MaxPointB;
                    axisCloned = HivePlot.this.axis2Cloned;
                    if (!rankOrder && HivePlot.this.settingsState.logTransformAxis2 != null) logTransform = HivePlot.this.settingsState.logTransformAxis2;
                    if (HivePlot.this.settingsState.reverseOrderAxis2 != null) reverseOrder = HivePlot.this.settingsState.reverseOrderAxis2;
                    if (HivePlot.this.settingsState.normalizePosAxis2 != null) normalizePos = HivePlot.this.settingsState.normalizePosAxis2;

                    HivePlot.this.axis2_node_percent_list = new HashMap<Node, Double>(HivePlot.this.axis2_nodes_pos_ref.size(), 1);
                    axis_node_percent_list = HivePlot.this.axis2_node_percent_list;
                    break;
                case 3:
                    axis_entries = HivePlot.this.axis3_nodes_pos_ref.entrySet();
                    axisMin = HivePlot.this.minPositionAxis3.doubleValue();
                    axisMax = HivePlot.this.maxPositionAxis3.doubleValue();
                    axisMinPointA = HivePlot.this.axis3MinPointA;
                    axisMinPointB = HivePlot.this.axis3MinPointB;
                    axisMaxPointA = HivePlot.this.axis3MaxPointA;
                    axisMaxPointB = HivePlot.this.axis3MaxPointB;
                    axisCloned = HivePlot.this.axis3Cloned;
                    if (!rankOrder && HivePlot.this.settingsState.logTransformAxis3 != null) logTransform = HivePlot.this.settingsState.logTransformAxis3;
                    if (HivePlot.this.settingsState.reverseOrderAxis3 != null) reverseOrder = HivePlot.this.settingsState.reverseOrderAxis3;
                    if (HivePlot.this.settingsState.normalizePosAxis3 != null) normalizePos = HivePlot.this.settingsState.normalizePosAxis3;

                    HivePlot.this.axis3_node_percent_list = new HashMap<Node, Double>(HivePlot.this.axis3_nodes_pos_ref.size(), 1);
                    axis_node_percent_list = HivePlot.this.axis3_node_percent_list;
                    break;
                default:
                    // An unknown axis number returns 0 and leaves all maps untouched.
                    System.out.println("Not axis 1/2/3!");
                    return 0;
            }

            double percentageOfAxisUsed = 0;
            for (Map.Entry e : axis_entries) {
                Node node = (Node)e.getKey();
                double pos = ((Number)e.getValue()).doubleValue();
                // Nodes with NaN or infinite positions are skipped entirely: no point, no percent
                // entry, no shape.
                if (!Double.isNaN(pos) && !Double.isInfinite(pos)) { // avoid NaNs & +/- Inf
                    Point2D.Double nodePointA = null;
                    Point2D.Double nodePointB = null;
                    double percentage = 0;
                    double global_max_min_difference = absoluteAxisMax - absoluteAxisMin;
                    // If every node on every axis has the same position, the global range is 0 and
                    // all fractions stay 0, unless normalizePos overrides them below.
                    if (global_max_min_difference != 0) {
                        percentage = (pos - absoluteAxisMin)/global_max_min_difference;
                    }
                    if (normalizePos) {
                        double max_min_difference = axisMax-axisMin;
                        if (max_min_difference > 0) {
                            percentage = (pos-axisMin)/max_min_difference;
                        }
                        else {
                            // All nodes share one position: center them on the axis
                            percentage = 0.5;
                        }
                    }
                    // The returned maximum is taken here, before the log transform, binning and
                    // reversal. It reflects the raw fraction, and is per-axis when normalizePos is
                    // set. It stays 0 when no node has a finite position.
                    if (percentage > percentageOfAxisUsed) percentageOfAxisUsed = percentage;

                    // Log transform axes
                    if (logTransform) {
                        // Maps a fraction in [0,1] back onto [0,1] as log10(1 + 99p) / 2,
                        // stretching the low end. Ends stay fixed: p=0 gives 0 and p=1 gives
                        // log10(100)/2 = 1. A midpoint p=0.5 moves up to log10(50.5)/2 ≈ 0.85.
                        percentage = Math.log10( (percentage*100) + 1 - percentage) / Math.log10(100);
                    }

                    // Move the node to the middle of its bin
                    if (binning) {
                        // Snaps the fraction to the centre of its bin, after any log transform.
                        // The min() keeps p=1 in the last bin rather than a bin past the end. With
                        // 4 bins (size 0.25), p=0.1 gives 0.125 and p=1.0 gives floor(4)=4,
                        // clamped to 3, so (3 + 0.5) * 0.25 = 0.875.
                        percentage = (Math.min(Math.floor(percentage / binSize), bins-1) + 0.5) * binSize;
                    }

                    // Distance along the axis from its min point
                    double percentWrtAxisLengthPlottable = 0;
                    if (reverseOrder) {
                        // Reversal measures from the other end. A fraction of 0.2 on a plottable
                        // length of 400 puts the node 320 along from the min point instead of 80.
                        percentWrtAxisLengthPlottable = (1 - percentage) * HivePlot.this.axis_length_plottable;
                    }
                    else {
                        percentWrtAxisLengthPlottable = (percentage) * HivePlot.this.axis_length_plottable;
                    }

                    // Stored value is after log transform and binning but before reversal. A
                    // reversed axis still records the unreversed fraction here.
                    axis_node_percent_list.put(node, percentage);

                    nodePointA = getPointBasedOnDistanceFromStartPoint(axisMinPointA, axisMaxPointA, percentWrtAxisLengthPlottable);
                    if (axisCloned) nodePointB = getPointBasedOnDistanceFromStartPoint(axisMinPointB, axisMaxPointB, percentWrtAxisLengthPlottable);

                    // Point maps and the percent list are filled before the visibility check. A
                    // hidden node still gets a position here, but it gets no shape and is not
                    // added to allNodeShapes.
                    nameToPointMapA.put(e.getKey(), nodePointA);
                    if (axisCloned) nameToPointMapB.put(e.getKey(), nodePointB);

                    FormatRuleProperties nodeHighlightCanvasProperties = HivePlot.this.nodesHighlightCanvasProperties.get(node);
                    // Only an explicit false hides a node; a null visible flag leaves it shown.
                    if (nodeHighlightCanvasProperties != null && nodeHighlightCanvasProperties.visible != null && (nodeHighlightCanvasProperties.visible == false)) {
                        continue;
                    }

                    Color color = new Color(HivePlot.this.settingsState.nodeColor);
                    int depth = 0;
                    // The setting is a percentage, so 50 becomes 0.5 here.
                    float opacity = HivePlot.this.settingsState.minNodeOpacity / 100.0f;
                    boolean useCustomOpacity = false;

                    Set<Point2D.Double> drawnNodeCoords = drawnNodePointToShapeMap.keySet();
                    NodeCanvasProperties nodeCanvas = null;
                    // Point2D equality is by coordinates, so nodes that land on the same point
                    // share one NodeCanvasProperties. The first node at a point creates it; later
                    // ones only count the overlap and may restyle it.
                    if (!drawnNodeCoords.contains(nodePointA)) {
                        int priority = 0;

                        // intValue() drops any fractional part of the radius setting before it is
                        // widened back to double.
                        double nodeRadius = HivePlot.this.settingsState.minNodeRadius.intValue();
                        boolean useCustomRadius = false;
                        if (nodeHighlightCanvasProperties != null) {
                            priority = nodeHighlightCanvasProperties.priority;
                            if (nodeHighlightCanvasProperties.rgb != null) {
                                color = nodeHighlightCanvasProperties.rgb;
                            }

                            depth = nodeHighlightCanvasProperties.depth;

                            if (nodeHighlightCanvasProperties.opacity != null) {
                                useCustomOpacity = true;
                                opacity = nodeHighlightCanvasProperties.opacity;
                            }

                            if (nodeHighlightCanvasProperties.size != null) {
                                nodeRadius = nodeHighlightCanvasProperties.size.intValue();
                                useCustomRadius = true;
                            }
                       }
                       int rank = HivePlot.this.getRank(node, axis);
                       nodeCanvas = new NodeCanvasProperties(nodePointA,
                                    nodeRadius, color, opacity, depth, rank, axis);
                       nodeCanvas.useCustomOpacity = useCustomOpacity;
                       nodeCanvas.useCustomRadius = useCustomRadius;
                       nodeCanvas.priority = priority;
                       drawnNodePointToShapeMap.put(nodePointA, nodeCanvas);
                       nodesDrawn.put(nodePointA, 0);
                       if (axisCloned) {
                           nodeCanvas.cloneCenter = nodePointB;
                           nodesDrawn.put(nodePointB, 0);
                           // The same canvas object is stored under both the original and the
                           // cloned point, so restyling one restyles both.
                           drawnNodePointToShapeMap.put(nodePointB, nodeCanvas); // Both points on axis
                       }

                       // Label added to label list here
                       if (nodeHighlightCanvasProperties != null && nodeHighlightCanvasProperties.label != null &&
                           (nodeHighlightCanvasProperties.label == true)) {
                           nodeCanvas.addNodeNameToLabel(node.name);
                           double position = 0;
                           double altPosition = 0;
                           double[] vRange, hRange;
                           switch (axis) {
                               case 1:
                                   vRange = getLabelsUsableRange(1, false);
                                   // On axis 1 both sides are vertical, so the primary and
                                   // alternate positions are the same offset from the top of the
                                   // range.
                                   position = nodePointA.y - vRange[0];
                                   altPosition = nodePointA.y - vRange[0];
                                   nodeCanvas.useVerticalLabel = false; // always horizontal
                                   break;
                               case 2:
                                   vRange = getLabelsUsableRange(2, false);
                                   hRange = getLabelsUsableRange(2, true);
                                   if (axisCloned) {
                                       position = nodePointA.y - vRange[0];
                                       // When axis 2 is cloned, the alternate (south) side is
                                       // measured from the clone's x. The primary (east) side uses
                                       // the original's y.
                                       altPosition = nodePointB.x - hRange[0];
                                   }
                                   else {
                                       position = nodePointA.y - vRange[0];
                                       altPosition = nodePointA.x - hRange[0];
                                   }
                                   nodeCanvas.useVerticalLabel = false;
                                   break;
                               case 3:
                                   vRange = getLabelsUsableRange(3, false);
                                   hRange = getLabelsUsableRange(3, true);
                                   if (axisCloned) {
                                       // When axis 3 is cloned, the primary (west) side is
                                       // measured from the clone's y. The alternate side is
                                       // measured leftwards from the right end of the horizontal
                                       // range.
                                       position = nodePointB.y - vRange[0];
                                       altPosition = hRange[1] - nodePointA.x;
                                   }
                                   else {
                                       position = nodePointA.y - vRange[0];
                                       altPosition = hRange[1] - nodePointA.x;
                                   }
                                   nodeCanvas.useVerticalLabel = false;
                                   break;
                               default: break;
                           }

                           labels.add(new LabelDistributor.Label(nodeCanvas, position, altPosition));
                       }
                    }
                    // A shape already exists at this point: count the overlap and apply higher-priority formatting
                    else {
                        nodeCanvas = drawnNodePointToShapeMap.get(nodePointA);
                        // Overlap count per point: 0 for the first node there, 1 once a second
                        // node lands on it, and so on. The cloned point keeps the same count.
                        int overlap = nodesDrawn.get(nodePointA) + 1;
                        nodesDrawn.put(nodePointA, overlap);
                        if (axisCloned) nodesDrawn.put(nodePointB, overlap);

                        // Only nodes with format rules can restyle a shared shape. The >= means a
                        // later node with equal priority overrides an earlier one, so iteration
                        // order of the map decides ties.
                        if (nodeHighlightCanvasProperties != null && nodeHighlightCanvasProperties.priority >= nodeCanvas.priority) {
                            nodeCanvas.priority = nodeHighlightCanvasProperties.priority;
                            if (nodeHighlightCanvasProperties.size != null) {
                                nodeCanvas.radius = nodeHighlightCanvasProperties.size.intValue();
                                nodeCanvas.useCustomRadius = true;
                            }
                            if (nodeHighlightCanvasProperties.rgb != null) {
                                nodeCanvas.fillColor = nodeHighlightCanvasProperties.rgb;
                            }
                            nodeCanvas.depth = nodeHighlightCanvasProperties.depth;

                            if (nodeHighlightCanvasProperties.opacity != null) {
                                nodeCanvas.setOpacity(nodeHighlightCanvasProperties.opacity);
                                nodeCanvas.useCustomOpacity = true;
                            }
                        }

                        // The name joins the shared shape's label; the label entry is created only once per shape
                        if (nodeHighlightCanvasProperties != null && nodeHighlightCanvasProperties.label != null &&
                            (nodeHighlightCanvasProperties.label == true)) {
                                nodeCanvas.addNodeNameToLabel(node.name);

                                boolean newLabel = true;
                                // A shared shape gets at most one Label entry, however many of its
                                // nodes ask for a label. The extra names are appended to the
                                // shape's label text instead.
                                for (LabelDistributor.Label l : labels) {
                                    if (l.nodeCanvas.equals(nodeCanvas)) {
                                        newLabel = false;
                                        break;
                                    }
                                }

                                if (newLabel) {
                                    double position = 0;
                                    double altPosition = 0;
                                    double[] vRange, hRange;
                                    switch (axis) {
                                        case 1:
                                            vRange = getLabelsUsableRange(1, false);
                                            position = nodePointA.y - vRange[0];
                                            altPosition = nodePointA.y - vRange[0];
                                            nodeCanvas.useVerticalLabel = false; // always horizontal
                                            break;
                                        case 2:
                                            vRange = getLabelsUsableRange(2, false);
                                            hRange = getLabelsUsableRange(2, true);
                                            if (axisCloned) {
                                                position = nodePointA.y - vRange[0];
                                                altPosition = nodePointB.x - hRange[0];
                                            } else {
                                                position = nodePointA.y - vRange[0];
                                                altPosition = nodePointA.x - hRange[0];
                                            }
                                            nodeCanvas.useVerticalLabel = false;
                                            break;
                                        case 3:
                                            vRange = getLabelsUsableRange(3, false);
                                            hRange = getLabelsUsableRange(3, true);
                                            if (axisCloned) {
                                                position = nodePointB.y - vRange[0];
                                                altPosition = hRange[1] - nodePointA.x;
                                            } else {
                                                position = nodePointA.y - vRange[0];
                                                altPosition = hRange[1] - nodePointA.x;
                                            }
                                            nodeCanvas.useVerticalLabel = false;
                                            break;
                                        default:
                                            break;
                                    }

                                    labels.add(new LabelDistributor.Label(nodeCanvas, position, altPosition));
                                }
                        }
                    }
                    // Keep every node's shape for later lookup
                    allNodeShapes.add(new ShapeNamePair(nodeCanvas, node.name));
                }
            }

            if (!labels.isEmpty()) {
                // Labels are sorted before being handed to the distributor; its spacing works on
                // this order.
                Collections.sort(labels, Calculator.LABEL_COMPARATOR);
                double[] vRange = getLabelsUsableRange(axis, false);
                double[] hRange = getLabelsUsableRange(axis, true); // Not required for axis!=2||3
                double usableHeightPrimary = vRange[1] - vRange[0];
                double usableHeightAlternate = 0;
                FontMetrics thisFontMetrics = null;
                // Falls back to the component's own font when no label font has been set.
                if (HivePlot.this.labelFont == null) {
                    thisFontMetrics = HivePlot.this.getFontMetrics(HivePlot.this.getFont());
                }
                else {
                    thisFontMetrics = HivePlot.this.getFontMetrics(HivePlot.this.labelFont);
                }
                LabelDistributor.LabelList labelList;
                switch (axis) {
                    case 1:
                        usableHeightAlternate = usableHeightPrimary;
                        // Axis 1 has labels on two vertical sides, so both sides get the same
                        // usable height.
                        labelList = LabelDistributor.repositionLabels(Integer.toString(axis), labels, thisFontMetrics.getHeight(), usableHeightPrimary, usableHeightAlternate);
                        // Labels drawn with primaryPosition get pushed to east, those with altPosition get pushed west
                        for (LabelDistributor.Label label : labelList.primarySide) {
                            NodeCanvasProperties nodeCanvas = label.nodeCanvas;
                            Point2D nodeCenter = null;
                            // On axis 1 the east labels hang off the clone when there is one. The
                            // west labels always use the original centre.
                            if (axisCloned) nodeCenter = nodeCanvas.cloneCenter;
                            else nodeCenter = nodeCanvas.center;
                            double armEndPointX = HivePlot.this.labelHorizontalArmMaxX;
                            double armEndPointY = label.position + vRange[0];
                            Path2D.Double arm = new Path2D.Double();
                            arm.moveTo(nodeCenter.getX(), nodeCenter.getY());
                            arm.lineTo(armEndPointX, nodeCenter.getY());
                            // The arm runs horizontally from the node to the arm x, then slants
                            // across the gap to the label's assigned y, then runs a fixed length
                            // to the label.
                            arm.lineTo(armEndPointX + HivePlot.this.firstThirdArmGap, armEndPointY);
                            arm.lineTo(armEndPointX + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength, armEndPointY);
                            nodeCanvas.labelArm = arm;
                            nodeCanvas.useVerticalLabel = false;
                            // The label starts one pixel past the end of the arm.
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength + 1, armEndPointY);
                        }
                        // arm: a line drawn from the node to its label
                        for (LabelDistributor.Label label : labelList.alternateSide) {
                            NodeCanvasProperties nodeCanvas = label.nodeCanvas;
                            Point2D nodeCenter = nodeCanvas.center;
                            double armEndPointX = HivePlot.this.labelHorizontalArmMinX;
                            double armEndPointY = label.altPosition + vRange[0];
                            Path2D.Double arm = new Path2D.Double();
                            arm.moveTo(nodeCenter.getX(), nodeCenter.getY());
                            arm.lineTo(armEndPointX, nodeCenter.getY());
                            arm.lineTo(armEndPointX - HivePlot.this.firstThirdArmGap, armEndPointY);
                            arm.lineTo(armEndPointX - HivePlot.this.firstThirdArmGap - HivePlot.this.thirdArmLength, armEndPointY);
                            nodeCanvas.labelArm = arm;
                            nodeCanvas.useVerticalLabel = false;
                            // West-side text is shifted left by its own width so it ends at the
                            // arm. With arm x 100, gap 10, arm length 20 and text width 40, the
                            // origin x is 100 - 10 - 20 - 1 - 40 = 29.
                            double shift = thisFontMetrics.stringWidth(nodeCanvas.getLabelString());
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX - HivePlot.this.firstThirdArmGap - HivePlot.this.thirdArmLength - 1 - shift, armEndPointY);
                        }
                        break;
                    case 2:
                        usableHeightAlternate = hRange[1] - hRange[0];
                        labelList = LabelDistributor.repositionLabels(Integer.toString(axis), labels, thisFontMetrics.getHeight(), usableHeightPrimary, usableHeightAlternate);
                        // Labels drawn with primaryPosition get pushed to east, those with altPosition get pushed south
                        for (LabelDistributor.Label label : labelList.primarySide) {
                            NodeCanvasProperties nodeCanvas = label.nodeCanvas;
                            Point2D nodeCenter = nodeCanvas.center;
                            double armEndPointX = HivePlot.this.labelHorizontalArmMaxX;
                            double armEndPointY = label.position + vRange[0];
                            Path2D.Double arm = new Path2D.Double();
                            arm.moveTo(nodeCenter.getX(), nodeCenter.getY());
                            arm.lineTo(armEndPointX, nodeCenter.getY());
                            arm.lineTo(armEndPointX + HivePlot.this.firstThirdArmGap, armEndPointY);
                            arm.lineTo(armEndPointX + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength, armEndPointY);
                            nodeCanvas.labelArm = arm;
                            nodeCanvas.useVerticalLabel = false;
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength + 1, armEndPointY);
                        }
                        for (LabelDistributor.Label label : labelList.alternateSide) {
                            NodeCanvasProperties nodeCanvas = label.nodeCanvas;
                            Point2D nodeCenter = null;
                            // On axis 2 the south labels hang off the clone when there is one,
                            // matching the clone-based alternate position computed above.
                            if (axisCloned) nodeCenter = nodeCanvas.cloneCenter;
                            else nodeCenter = nodeCanvas.center;
                            double armEndPointX = label.altPosition + hRange[0];
                            double armEndPointY = HivePlot.this.labelVerticalArmMaxY;
                            Path2D.Double arm = new Path2D.Double();
                            arm.moveTo(nodeCenter.getX(), nodeCenter.getY());
                            // Vertical arm: straight down to the shared arm y, across the gap to
                            // the label's assigned x, then a fixed length further down.
                            arm.lineTo(nodeCenter.getX(), armEndPointY);
                            arm.lineTo(armEndPointX, armEndPointY + HivePlot.this.firstThirdArmGap);
                            arm.lineTo(armEndPointX, armEndPointY + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength);
                            nodeCanvas.labelArm = arm;
                            nodeCanvas.useVerticalLabel = true;
                            // Vertical label: origin just below the end of the arm
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX, armEndPointY + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength + 1);
                        }
                        break;
                    case 3:
                        usableHeightAlternate = hRange[1] - hRange[0];
                        labelList = LabelDistributor.repositionLabels(Integer.toString(axis), labels, thisFontMetrics.getHeight(), usableHeightPrimary, usableHeightAlternate);
                        // Labels drawn with primaryPosition get pushed to west, those with altPosition get pushed south
                        for (LabelDistributor.Label label : labelList.primarySide) {
                            NodeCanvasProperties nodeCanvas = label.nodeCanvas;
                            Point2D nodeCenter = null;
                            // On axis 3 the west labels hang off the clone when there is one,
                            // matching the clone-based position computed above.
                            if (axisCloned) nodeCenter = nodeCanvas.cloneCenter;
                            else nodeCenter = nodeCanvas.center;
                            double armEndPointX = HivePlot.this.labelHorizontalArmMinX;
                            double armEndPointY = label.position + vRange[0];
                            Path2D.Double arm = new Path2D.Double();
                            arm.moveTo(nodeCenter.getX(), nodeCenter.getY());
                            arm.lineTo(armEndPointX, nodeCenter.getY());
                            arm.lineTo(armEndPointX - HivePlot.this.firstThirdArmGap, armEndPointY);
                            arm.lineTo(armEndPointX - HivePlot.this.firstThirdArmGap - HivePlot.this.thirdArmLength, armEndPointY);
                            nodeCanvas.labelArm = arm;
                            nodeCanvas.useVerticalLabel = false;
                            double shift = thisFontMetrics.stringWidth(nodeCanvas.getLabelString());
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX - HivePlot.this.firstThirdArmGap - HivePlot.this.thirdArmLength - 1 - shift, armEndPointY);
                        }
                        for (LabelDistributor.Label label : labelList.alternateSide) {
                            NodeCanvasProperties nodeCanvas = label.nodeCanvas;
                            Point2D nodeCenter = nodeCanvas.center;
                            // Alternate positions on axis 3 are measured leftwards from the right
                            // end of the range, so they are mirrored back here.
                            double armEndPointX = hRange[1] - label.altPosition;
                            double armEndPointY = HivePlot.this.labelVerticalArmMaxY;
                            Path2D.Double arm = new Path2D.Double();
                            arm.moveTo(nodeCenter.getX(), nodeCenter.getY());
                            arm.lineTo(nodeCenter.getX(), armEndPointY);
                            arm.lineTo(armEndPointX, armEndPointY + HivePlot.this.firstThirdArmGap);
                            arm.lineTo(armEndPointX, armEndPointY + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength);
                            nodeCanvas.labelArm = arm;
                            nodeCanvas.useVerticalLabel = true;
                            // Vertical label: origin just below the end of the arm
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX, armEndPointY + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength + 1);
                        }
                        break;
                }
            }

            return percentageOfAxisUsed;
        }
    }

}
