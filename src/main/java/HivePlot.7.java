import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.graph.util.Pair;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.SwingWorker;

/**
 * A scientific JComponent for making Hive Plots.
 */
public final class HivePlot extends JComponent {

    private HashMap<Node, Number> axis1_nodes_pos_ref = null;
    private HashMap<Node, Number> axis2_nodes_pos_ref = null;
    private HashMap<Node, Number> axis3_nodes_pos_ref = null;
    private Point2D.Double origin = null;
    private double axis_length_plottable = -1;
    private boolean axis1Cloned = false;
    private boolean axis2Cloned = false;
    private boolean axis3Cloned = false;
    private HashMap<Edge, FormatRuleProperties> edgesHighlightCanvasProperties = new HashMap<Edge, FormatRuleProperties>();
    private double spanScaleAxis1 = 1.0d;
    private double spanScaleAxis2 = 1.0d;
    private double spanScaleAxis3 = 1.0d;
    private Graph<Node, Edge> graph = null;
    private ArrayList<ShapeNamePair> allNodeShapes = new ArrayList<ShapeNamePair>();
    private ArrayList<Shape> axesShapes = new ArrayList<Shape>();
    private StuffToPaint stuffToPaint = null;
    private double percentageOfAxis1Used = 1.0d;
    private double percentageOfAxis2Used = 1.0d;
    private double percentageOfAxis3Used = 1.0d;
    private SettingsState settingsState = new SettingsState();

    /**
     * Edge and node paint properties, sorted and ready to paint, built by one DrawerWorker run.
     */
    private class StuffToPaint {

        public ArrayList<EdgeCanvasProperties> edgeShapesDrawn = null;
        public ArrayList<NodeCanvasProperties> nodeShapesDrawn = null;

        public StuffToPaint(ArrayList<EdgeCanvasProperties> edgeShapesDrawn,
                ArrayList<NodeCanvasProperties> nodeShapesDrawn) {
            this.edgeShapesDrawn = edgeShapesDrawn;
            this.nodeShapesDrawn = nodeShapesDrawn;
        }
    }

    /**
     * Unordered pair of end points, used as the key for merging edges that share the same line.
     */
    private class Point2DPair {

        private Point2D pt_a = null;
        private Point2D pt_b = null;

        public Point2DPair(Point2D pt_a, Point2D pt_b) {
            this.pt_a = pt_a;
            this.pt_b = pt_b;
        }

        @Override
        public boolean equals(Object anotherPair) {
            if (anotherPair instanceof Point2DPair) {
                Point2DPair pair = (Point2DPair) anotherPair;
                // Equality ignores order, so an edge from P to Q and one from Q to P map to the
                // same key and share one drawn shape when overlaps are merged.
                return (pt_a.equals(pair.pt_a) && pt_b.equals(pair.pt_b))
                        || (pt_a.equals(pair.pt_b) && pt_b.equals(pair.pt_a));
            } else {
                return super.equals(anotherPair);
            }
        }

        @Override
        public int hashCode() {
            // order-independent, since equals treats (a, b) and (b, a) as the same pair
            int hash = 3;
            hash = 97 * hash + ((this.pt_a != null ? this.pt_a.hashCode() : 0)
                    ^ (this.pt_b != null ? this.pt_b.hashCode() : 0));
            return hash;
        }
    }

    /**
     * Background task that turns the three axis node maps and the graph edges into sorted node and
     * edge paint lists. It reports progress from 0 to 100 and a DRAW_STATE property, then asks for
     * a repaint.
     */
    private class DrawerWorker extends SwingWorker<Void, Void> {

        private ArrayList<ShapeNamePair> allNodeShapes = null;

        @Override
        protected Void doInBackground() throws Exception {
            allNodeShapes = new ArrayList<ShapeNamePair>();
            // Cleared first, so until this run finishes there is nothing from an earlier run to
            // paint.
            stuffToPaint = null;
            ArrayList<EdgeCanvasProperties> edgeCanvasPropertiesDrawn = new ArrayList<EdgeCanvasProperties>();
            ArrayList<NodeCanvasProperties> nodeCanvasPropertiesDrawn = null;
            // Returns only when no axis holds any node; stuffToPaint was cleared above and stays
            // null in that case.
            if (axis1_nodes_pos_ref == null || axis1_nodes_pos_ref.isEmpty()) {
                if (axis2_nodes_pos_ref == null || axis2_nodes_pos_ref.isEmpty()) {
                    if (axis3_nodes_pos_ref == null || axis3_nodes_pos_ref.isEmpty()) {
                        return null;
                    }
                }
            }
            //draw the nodes first
            String lastState = null;
            String currentState = "Drawing nodes...";
            // The old value is null and differs from the new one, so listeners always get this
            // state change.
            firePropertyChange("DRAW_STATE", lastState, currentState);

            Set<Map.Entry<Node, Number>> axis1_entries = axis1_nodes_pos_ref.entrySet();
            Set<Map.Entry<Node, Number>> axis2_entries = axis2_nodes_pos_ref.entrySet();
            Set<Map.Entry<Node, Number>> axis3_entries = axis3_nodes_pos_ref.entrySet();
            final int numNodesInAxis1 = axis1_entries.size();
            final int numNodesInAxis2 = axis2_entries.size();
            final int numNodesInAxis3 = axis3_entries.size();
            final int totalNumNodes = numNodesInAxis1 + numNodesInAxis2 + numNodesInAxis3;
            Collection<Edge> edges = graph.getEdges();
            final int numEdges = edges.size();
            final int totalShapesToDraw = totalNumNodes + numEdges; //1 shape per node and 1 shape per edge
            // At least 1, so the edge loop below always makes progress, e.g. 250 shapes give 2,
            // while 50 shapes give 0, which is raised to 1.
            final int onePercentNumShapes = Math.max(totalShapesToDraw / 100, 1);
            int totalShapesDrawn = 0;
            setProgress(0);
            //build the map of names to points
            //In some cases, each node will have 2 Point2D (if one axis was cloned)
            final HashMap<Node, Point2D.Double> nameToPointMapA = new HashMap<Node, Point2D.Double>(totalNumNodes, 1); //no re-size needed
            final HashMap<Node, Point2D.Double> nameToPointMapB = new HashMap<Node, Point2D.Double>(totalNumNodes, 1); //no re-size needed
            // Each node on a cloned axis is drawn twice, e.g. 10, 5 and 5 nodes with axis 1 cloned
            // give 30 points, which sizes the maps below without rehashing.
            int totalNodeShapesDrawn = totalNumNodes;
            //calculate the number of nodes that will actually be drawn ...
            if (axis1Cloned) {
                totalNodeShapesDrawn += numNodesInAxis1;
            }
            if (axis2Cloned) {
                totalNodeShapesDrawn += numNodesInAxis2;
            }
            if (axis3Cloned) {
                totalNodeShapesDrawn += numNodesInAxis3;
            }
            //Reverse Map: Point2D to node count drawn
            final HashMap<Point2D.Double, Integer> nodesDrawn = new HashMap<Point2D.Double, Integer>(totalNodeShapesDrawn, 1);
            final HashMap<Point2D.Double, NodeCanvasProperties> drawnPointToNodeCanvasPropertiesMap = new HashMap<Point2D.Double, NodeCanvasProperties>(totalNodeShapesDrawn, 1); //no re-sizing needed
            percentageOfAxis1Used = drawNodeShapes(1, nameToPointMapA, nameToPointMapB, drawnPointToNodeCanvasPropertiesMap, nodesDrawn);
            totalShapesDrawn += numNodesInAxis1;
            if (totalShapesToDraw > 0) {
                // Integer percentage of shapes handled so far, e.g. 30 of 120 gives 25; the guard
                // avoids dividing by zero when there is nothing to draw.
                setProgress(100 * totalShapesDrawn / totalShapesToDraw);
            }
            percentageOfAxis2Used = drawNodeShapes(2, nameToPointMapA, nameToPointMapB, drawnPointToNodeCanvasPropertiesMap, nodesDrawn);
            totalShapesDrawn += numNodesInAxis2;
            if (totalShapesToDraw > 0) {
                setProgress(100 * totalShapesDrawn / totalShapesToDraw);
            }
            percentageOfAxis3Used = drawNodeShapes(3, nameToPointMapA, nameToPointMapB, drawnPointToNodeCanvasPropertiesMap, nodesDrawn);
            //determine maximum overlap
            int maxNodeOverlaps = 0;
            Collection<Integer> numNodeOverlaps = nodesDrawn.values();
            for (int overlaps : numNodeOverlaps) {
                if (overlaps > maxNodeOverlaps) {
                    maxNodeOverlaps = overlaps;
                }
            }
            if (maxNodeOverlaps > 0) {
                //scale opacity and radius of overlapping nodes
                boolean normalizeNodeOpacity = settingsState.normalizeNodeOpacity;
                boolean autoSize = settingsState.autoSize;
                // The minimum opacity setting is a percentage. With normalization, e.g. a minimum
                // of 20 and at most 4 overlaps, the step is 0.2, so the most overlapped node
                // reaches 1.0. Without it the step equals the minimum, giving 0.2 times (1 plus
                // the overlap count).
                float opacityIncrement = (float) settingsState.minNodeOpacity.intValue() / 100.0f;
                if (normalizeNodeOpacity) {
                    opacityIncrement = (1.0f - opacityIncrement) / maxNodeOverlaps;
                }
                // Worked example: radius 3 to 11 with at most 4 overlaps gives a step of 2, so a
                // node with 2 overlaps gets radius 7.
                double radiusIncrement = (double) (settingsState.maxNodeRadius.intValue() - settingsState.minNodeRadius.intValue()) / maxNodeOverlaps;
                Set<Map.Entry<Point2D.Double, NodeCanvasProperties>> entries = drawnPointToNodeCanvasPropertiesMap.entrySet();
                for (Map.Entry<Point2D.Double, NodeCanvasProperties> e : entries) {
                    Point2D.Double point = e.getKey();
                    NodeCanvasProperties ncp = e.getValue();
                    // Every point in drawnPointToNodeCanvasPropertiesMap must also be in
                    // nodesDrawn, or unboxing this count throws.
                    int numOverlap = nodesDrawn.get(point);
                    // Nodes with a custom opacity or radius keep it and are left out of overlap
                    // scaling.
                    if (!ncp.useCustomOpacity) {
                        ncp.setOpacity((((float) settingsState.minNodeOpacity.intValue() / 100.0f) + ((float) numOverlap) * opacityIncrement));
                    }
                    if (autoSize && !ncp.useCustomRadius) {
                        ncp.radius = settingsState.minNodeRadius.intValue() + (((float) numOverlap) * radiusIncrement);
                    }
                }

            }
            // Copied after overlap scaling; the list holds the same objects that were just
            // adjusted.
            nodeCanvasPropertiesDrawn = new ArrayList(drawnPointToNodeCanvasPropertiesMap.values());
            // Axis 3 progress is reported only after the overlap scaling is done.
            totalShapesDrawn += numNodesInAxis3;
            if (totalShapesToDraw > 0) {
                setProgress(100 * totalShapesDrawn / totalShapesToDraw);
            }
            //set the current operation
            lastState = currentState;
            currentState = "Drawing edges...";
            firePropertyChange("DRAW_STATE", lastState, currentState);
            //count how many source-target pairs overlap (lay on the same line)
            HashMap<Point2DPair, Integer> curvesDrawn = new HashMap<Point2DPair, Integer>(numEdges, 1);
            HashMap<Point2DPair, EdgeCanvasProperties> drawnPointPairToEdgeCanvasPropertiesMap = new HashMap<Point2DPair, EdgeCanvasProperties>(numEdges, 1);
            int counter = onePercentNumShapes;
            for (Edge e : edges) {
                // The counter ticks for every edge, including hidden or skipped ones, and moves
                // progress forward once per onePercentNumShapes edges.
                if (--counter <= 0) {
                    totalShapesDrawn += onePercentNumShapes;
                    counter = onePercentNumShapes;
                    if (totalShapesToDraw > 0) {
                        setProgress(100 * totalShapesDrawn / totalShapesToDraw);
                    }
                }
                FormatRuleProperties edgeHighlightCanvasProperties = edgesHighlightCanvasProperties.get(e);
                // An edge is hidden only when a rule sets visible to false; a missing rule or a
                // null flag leaves it shown.
                if (edgeHighlightCanvasProperties != null && edgeHighlightCanvasProperties.visible != null) {
                    if (!edgeHighlightCanvasProperties.visible) {
                        continue;
                    }
                }
                Node source = null;
                Node dest = null;
                EdgeType edgeType = graph.getEdgeType(e);
                // JUNG's EdgeType has only these two values, so one branch always sets both
                // endpoints.
                if (edgeType.equals(EdgeType.DIRECTED)) {
                    source = graph.getSource(e);
                    dest = graph.getDest(e);
                } else if (edgeType.equals(EdgeType.UNDIRECTED)) {
                    Pair<Node> endpoints = graph.getEndpoints(e);
                    source = endpoints.getFirst();
                    dest = endpoints.getSecond();
                }
                //fetch the axis associated with each node ...
                int sourceAxis = getAxis(source);
                int destAxis = getAxis(dest);
                int direction = getDirection(sourceAxis, destAxis);
                boolean sourceAxisCloned = isAxisCloned(sourceAxis);
                boolean destAxisCloned = isAxisCloned(destAxis);
                Point2D.Double sourcePointA = nameToPointMapA.get(source);
                Point2D.Double destPointA = nameToPointMapA.get(dest);
                // Edges with an endpoint that has no point in map A are skipped entirely.
                if (sourcePointA != null && destPointA != null) {
                    Point2D.Double sourcePointB = null;
                    Point2D.Double destPointB = null;
                    if (nameToPointMapB != null) {
                        sourcePointB = nameToPointMapB.get(source);
                        destPointB = nameToPointMapB.get(dest);
                    }
                    Point2D.Double source_to_draw = null;
                    Point2D.Double dest_to_draw = null;
                    // With neither axis cloned, an edge whose ends share an axis leaves both draw
                    // points null and is not drawn.
                    if (!sourceAxisCloned && !destAxisCloned) {
                        //is it an intra-axis line?
                        if (sourceAxis != destAxis) {
                            source_to_draw = sourcePointA;
                            dest_to_draw = destPointA;
                        }
                    } else if (sourceAxisCloned && !destAxisCloned) {
                        //check all possible source_to_draw and dest_to_draw
                        //get whichever line is shorter
                        double d_sourceA_destA = Point2D.distance(sourcePointA.x, sourcePointA.y, destPointA.x, destPointA.y);
                        double d_sourceB_destA = Point2D.distance(sourcePointB.x, sourcePointB.y, destPointA.x, destPointA.y);
                        if (Double.compare(d_sourceA_destA, d_sourceB_destA) > 0) {
                            source_to_draw = sourcePointB;
                            dest_to_draw = destPointA;
                        } else {
                            source_to_draw = sourcePointA;
                            dest_to_draw = destPointA;
                        }
                    } else if (!sourceAxisCloned && destAxisCloned) {
                        double d_sourceA_destA = Point2D.distance(sourcePointA.x, sourcePointA.y, destPointA.x, destPointA.y);
                        double d_sourceA_destB = Point2D.distance(sourcePointA.x, sourcePointA.y, destPointB.x, destPointB.y);
                        if (Double.compare(d_sourceA_destA, d_sourceA_destB) > 0) {
                            source_to_draw = sourcePointA;
                            dest_to_draw = destPointB;
                        } else {
                            source_to_draw = sourcePointA;
                            dest_to_draw = destPointA;
                        }
                    } else if (sourceAxisCloned && destAxisCloned) {
                        if (sourceAxis != destAxis) {
                            double d_sourceA_destB = Point2D.distance(sourcePointA.x, sourcePointA.y, destPointB.x, destPointB.y);
                            double d_sourceB_destA = Point2D.distance(sourcePointB.x, sourcePointB.y, destPointA.x, destPointA.y);
                            if (Double.compare(d_sourceA_destB, d_sourceB_destA) > 0) {
                                source_to_draw = sourcePointB;
                                dest_to_draw = destPointA;
                            } else {
                                source_to_draw = sourcePointA;
                                dest_to_draw = destPointB;
                            }
                        } else {
                            source_to_draw = sourcePointA;
                            dest_to_draw = destPointB;
                        }
                    }
                    if (source_to_draw != null && dest_to_draw != null) {
                        //at this point lets store the curves which will be drawn and how many times.
                        //check to see if these source and target points have already been used ...
                        if (settingsState.edgeType.intValue() == 2) // every edge gets its own curve, overlaps are not merged
                        {
                            Shape edgeShape = drawCubicCurve(origin, source_to_draw, dest_to_draw, curvesDrawn, direction, sourceAxis == destAxis);
                            if (edgeShape != null) {
                                float opacity = (float) settingsState.minEdgeOpacity.intValue() / 100.0f;
                                int thickness = settingsState.minEdgeThickness;
                                int depth = 0;
                                Color color = new Color(settingsState.edgeColor.intValue());
                                boolean customOpacity = false;
                                boolean customThickness = false;
                                int priority = 0;
                                if (edgeHighlightCanvasProperties != null) {
                                    if (edgeHighlightCanvasProperties.thickness != null) {
                                        customThickness = true;
                                        thickness = edgeHighlightCanvasProperties.thickness;
                                    }
                                    depth = edgeHighlightCanvasProperties.depth;
                                    if (edgeHighlightCanvasProperties.rgb != null) {
                                        color = edgeHighlightCanvasProperties.rgb;
                                    }
                                    if (edgeHighlightCanvasProperties.opacity != null) {
                                        customOpacity = true;
                                        opacity = edgeHighlightCanvasProperties.opacity;
                                    }
                                    priority = edgeHighlightCanvasProperties.priority;
                                }
                                EdgeCanvasProperties ecp = new EdgeCanvasProperties(edgeShape, color, opacity, thickness, depth);
                                ecp.useCustomOpacity(customOpacity);
                                ecp.useCustomThickness(customThickness);
                                ecp.priority = priority;
                                edgeCanvasPropertiesDrawn.add(ecp);
                            }
                        } else {
                            // Edges whose chosen endpoints coincide, in either direction, are
                            // merged into the first one's shape rather than drawn again; only the
                            // overlap count and style change.
                            Point2DPair pair = new Point2DPair(source_to_draw, dest_to_draw);
                            EdgeCanvasProperties edgeCanvas = drawnPointPairToEdgeCanvasPropertiesMap.get(pair);
                            if (edgeCanvas != null) {
                                // This unboxes the count for a pair already seen, so it relies on
                                // drawCubicCurve or drawCubicRibbon having recorded the pair in
                                // curvesDrawn when its shape was first made; this loop never
                                // inserts a count itself.
                                curvesDrawn.put(pair, curvesDrawn.get(pair) + 1);
                                // A later edge with equal or higher priority restyles the shared
                                // shape, so on a priority tie the edge visited last wins.
                                if (edgeHighlightCanvasProperties != null && edgeHighlightCanvasProperties.priority >= edgeCanvas.priority) {
                                    //override the properties ...
                                    edgeCanvas.priority = edgeHighlightCanvasProperties.priority;
                                    if (edgeHighlightCanvasProperties.rgb != null) {
                                        edgeCanvas.color = edgeHighlightCanvasProperties.rgb;
                                    }
                                    edgeCanvas.depth = edgeHighlightCanvasProperties.depth;
                                    if (edgeHighlightCanvasProperties.thickness != null) {
                                        edgeCanvas.thickness = edgeHighlightCanvasProperties.thickness;
                                        edgeCanvas.useCustomThickness(true);
                                    }
                                    if (edgeHighlightCanvasProperties.opacity != null) {
                                        edgeCanvas.setOpacity(edgeHighlightCanvasProperties.opacity);
                                        edgeCanvas.useCustomOpacity(true);
                                    } else {
                                        // Without a custom opacity, each merged edge adds the base
                                        // opacity once, e.g. a minimum of 10 gives 0.1 per edge,
                                        // so three merged edges reach 0.3 before any
                                        // normalization.
                                        edgeCanvas.setOpacity(edgeCanvas.opacity + ((float) settingsState.minEdgeOpacity.intValue() / 100.0f)); //base opacity
                                    }
                                } else {
                                    edgeCanvas.setOpacity(edgeCanvas.opacity + ((float) settingsState.minEdgeOpacity.intValue() / 100.0f)); //base opacity
                                }
                            } else {
                                Shape edgeShape = null;
                                boolean fillEdgeShape = false;
                                // Ribbons need a positive relative span at both ends; otherwise
                                // the edge falls back to an unfilled curve.
                                if (settingsState.edgeType.intValue() == 3) // ribbons
                                {
                                    Double source_span = ((Node) source).getRelativeSpan();
                                    Double dest_span = ((Node) dest).getRelativeSpan();
                                    if (source_span != null && source_span > 0 && dest_span != null && dest_span > 0) {
                                        double sourceSpanScale = 1.0d;
                                        double destSpanScale = 1.0d;
                                        // An axis outside 1 to 3 keeps a span scale of 1.0.
                                        switch (sourceAxis) {
                                            case 1:
                                                sourceSpanScale = spanScaleAxis1;
                                                break;
                                            case 2:
                                                sourceSpanScale = spanScaleAxis2;
                                                break;
                                            case 3:
                                                sourceSpanScale = spanScaleAxis3;
                                                break;
                                        }
                                        switch (destAxis) {
                                            case 1:
                                                destSpanScale = spanScaleAxis1;
                                                break;
                                            case 2:
                                                destSpanScale = spanScaleAxis2;
                                                break;
                                            case 3:
                                                destSpanScale = spanScaleAxis3;
                                                break;
                                        }
                                        // Ribbon width at each end is span times plottable axis
                                        // length times the axis scale, e.g. 0.1 times 400 times
                                        // 1.0 gives 40.
                                        edgeShape = drawCubicRibbon(origin, source_to_draw, dest_to_draw, source_span * axis_length_plottable * sourceSpanScale, dest_span * axis_length_plottable * destSpanScale, curvesDrawn, direction, sourceAxis == destAxis);

                                        fillEdgeShape = true;
                                    } else {
                                        edgeShape = drawCubicCurve(origin, source_to_draw, dest_to_draw, curvesDrawn, direction, sourceAxis == destAxis);
                                    }
                                } else {
                                    edgeShape = drawCubicCurve(origin, source_to_draw, dest_to_draw, curvesDrawn, direction, sourceAxis == destAxis);
                                }
                                if (edgeShape != null) {
                                    float opacity = (float) settingsState.minEdgeOpacity.intValue() / 100.0f;
                                    int thickness = (int) settingsState.minEdgeThickness;
                                    Color color = new Color(settingsState.edgeColor.intValue());
                                    int depth = 0;
                                    boolean customOpacity = false;
                                    boolean customThickness = false;
                                    int priority = 0;
                                    if (edgeHighlightCanvasProperties != null) {
                                        priority = edgeHighlightCanvasProperties.priority;
                                        if (edgeHighlightCanvasProperties.rgb != null) {
                                            color = edgeHighlightCanvasProperties.rgb;
                                        }
                                        depth = edgeHighlightCanvasProperties.depth;
                                        if (edgeHighlightCanvasProperties.thickness != null) {
                                            thickness = edgeHighlightCanvasProperties.thickness;
                                            customThickness = true;
                                        }
                                        if (edgeHighlightCanvasProperties.opacity != null) {
                                            opacity = edgeHighlightCanvasProperties.opacity;
                                            customOpacity = true;
                                        }
                                    }
                                    edgeCanvas = new EdgeCanvasProperties(edgeShape, color, opacity, thickness, depth);
                                    edgeCanvas.priority = priority;
                                    edgeCanvas.fill = fillEdgeShape;
                                    edgeCanvas.useCustomOpacity(customOpacity);
                                    edgeCanvas.useCustomThickness(customThickness);
                                    edgeCanvasPropertiesDrawn.add(edgeCanvas);
                                    // Only pairs that produced a shape are stored, so if drawing
                                    // returns null, the next edge with the same endpoints tries
                                    // again.
                                    drawnPointPairToEdgeCanvasPropertiesMap.put(pair, edgeCanvas);
                                }
                            }
                        }
                    }
                }
            }
            //now correct opacity and thickness based on number of edge overlaps,
            //unless every edge got its own curve
            if (settingsState.edgeType.intValue() != 2) {
                if (settingsState.normalizeEdgeOpacity || settingsState.normalizeEdgeThickness) {
                    int maxEdgeOverlaps = 0;
                    Collection<Integer> numOverlaps = curvesDrawn.values();
                    for (int overlaps : numOverlaps) {
                        if (overlaps > maxEdgeOverlaps) {
                            maxEdgeOverlaps = overlaps;
                        }
                    }
                    if (maxEdgeOverlaps > 0) {
                        if (settingsState.normalizeEdgeOpacity) {
                            float minOpacityAsPercent = (float) settingsState.minEdgeOpacity.intValue() / 100.0f;
                            // Worked example: a minimum of 10 and at most 9 overlaps give a step
                            // of 0.1, so the most overlapped pair reaches full opacity. Values set
                            // above without a custom opacity are replaced here.
                            float opacityIncrementPerOverlap = (1.0f - minOpacityAsPercent) / maxEdgeOverlaps;
                            Set<Map.Entry<Point2DPair, EdgeCanvasProperties>> entries = drawnPointPairToEdgeCanvasPropertiesMap.entrySet();
                            for (Map.Entry<Point2DPair, EdgeCanvasProperties> e : entries) {
                                Point2DPair pointPair = e.getKey();
                                EdgeCanvasProperties ecp = e.getValue();
                                if (!(ecp.useCustomOpacity)) {
                                    float numOverlap = curvesDrawn.get(pointPair);
                                    ecp.setOpacity(minOpacityAsPercent + (numOverlap * opacityIncrementPerOverlap));
                                }
                            }

                        }
                        if (settingsState.normalizeEdgeThickness) {
                            int minThickness = settingsState.minEdgeThickness;
                            // Worked example: thickness 1 to 5 with at most 4 overlaps gives a
                            // step of 1, so a pair with 2 overlaps is drawn 3 thick after
                            // rounding.
                            float thicknessIncrement = (float) (settingsState.maxEdgeThickness.intValue() - minThickness) / maxEdgeOverlaps;
                            Set<Map.Entry<Point2DPair, EdgeCanvasProperties>> entries = drawnPointPairToEdgeCanvasPropertiesMap.entrySet();
                            for (Map.Entry<Point2DPair, EdgeCanvasProperties> e : entries) {
                                Point2DPair pointPair = e.getKey();
                                EdgeCanvasProperties ecp = e.getValue();
                                if (!(ecp.useCustomThickness)) {
                                    float numOverlap = curvesDrawn.get(pointPair);
                                    ecp.thickness = minThickness + Math.round((numOverlap * thicknessIncrement));
                                }
                            }
                        }
                    }
                } else //don't normalize anything, just get the points
                {
                    // Each created shape was added to both the list and the map, so this holds the
                    // same objects; the sort below sets the final order.
                    edgeCanvasPropertiesDrawn = new ArrayList(drawnPointPairToEdgeCanvasPropertiesMap.values());
                }
            }

            // Shapes are painted in comparator order, so priority or depth rules live in these
            // comparators.
            Collections.sort(edgeCanvasPropertiesDrawn, new Calculator.EdgeCanvasPropertiesComparator());
            Collections.sort(nodeCanvasPropertiesDrawn, new Calculator.NodeCanvasPropertiesComparator());
            // The paint lists and this worker's node shapes are published only after everything is
            // built and sorted.
            stuffToPaint = new StuffToPaint(edgeCanvasPropertiesDrawn, nodeCanvasPropertiesDrawn);
            HivePlot.this.allNodeShapes = allNodeShapes;
            axesShapes = createAxesShapes();
            repaint();
            return null;
        }
    }
}
