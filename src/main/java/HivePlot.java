/*
 * Lays out and paints a hive plot of a graph, with three axes that can each be split into two
 * halves. Positions come from updateCoordinateAndAppearance or setNodePositions, which fill the
 * per-axis node-to-position maps, ranks, format-rule highlights and axis bounds. draw() then
 * recomputes the axis geometry from the panel size and starts a DrawerWorker. The worker turns
 * positions into node points, overlap-scaled node properties, label arms, and edge curves or
 * ribbons, and publishes them in stuffToPaint. paintComponent draws axes, labels, edges and nodes
 * from that published state and records each node's hit area, which the tooltip code reads. Every
 * stage shares one settings object, and assignAxisAndPosition writes computed bounds and
 * disabled-axis flags back into it.
 */
import edu.uci.ics.jung.algorithms.scoring.BetweennessCentrality;
import edu.uci.ics.jung.algorithms.scoring.ClosenessCentrality;
import edu.uci.ics.jung.algorithms.scoring.DegreeScorer;
import edu.uci.ics.jung.algorithms.scoring.EigenvectorCentrality;
import edu.uci.ics.jung.algorithms.scoring.PageRank;
import edu.uci.ics.jung.algorithms.shortestpath.UnweightedShortestPath;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.graph.util.Pair;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;

/**
 * This class draws a hive plot.
 */
public final class HivePlot extends JComponent {
    /**
     * Holds the worker's finished, sorted edge and node lists as one object, so paintComponent
     * sees both lists of one completed layout or neither; draw() and the worker set the field to
     * null before building, and while it is null paintComponent skips all node, edge and label
     * drawing.
     */
    private class StuffToPaint {
        public ArrayList<EdgeCanvasProperties> edgeShapesDrawn = null;
        public ArrayList<NodeCanvasProperties> nodeShapesDrawn = null;
        /**
         * Stores the two lists as given; each worker run builds fresh lists and does not touch
         * them after handing them over here.
         */
        public StuffToPaint(ArrayList<EdgeCanvasProperties> edgeShapesDrawn,
                            ArrayList<NodeCanvasProperties> nodeShapesDrawn) {
            this.edgeShapesDrawn = edgeShapesDrawn;
            this.nodeShapesDrawn = nodeShapesDrawn;
        }
    }

    // GEOMETRY
    /* How much of the axis is not used to plot nodes at the axis origin/tip.
    */
    private static final double PROPORTION_OF_AXIS_NOT_PLOTTABLE_FROM_AXIS_ORIGIN = 0.1;
    /**
     * With an axis length of 160 px, each of these proportions reserves 16 px, one at the origin
     * end and one at the tip, leaving 128 px onto which node positions are mapped.
     */
    private static final double PROPORTION_OF_AXIS_NOT_PLOTTABLE_FROM_AXIS_TIP = 0.1;
    /**
     * Axis length as a fraction of the shorter panel side: a 600 by 400 panel gives 0.4 × 400 =
     * 160 px, so the upward axis tip sits 40 px below the top edge.
     */
    private static final double AXIS_RADIUS = 0.4;
    /**
     * Pixel radius of the double-click circle beyond each axis tip; its center lies one radius
     * past the tip, so the circle touches the tip without covering the axis line.
     */
    private static final double AXIS_TIP_MOUSE_CIRCLE_RADIUS = 10;

    /**
     * Each half of a cloned axis is rotated by this angle to one side of the single axis, so the
     * two halves end up twice this angle apart.
     */
    private static final double CLONE_AXIS_SHIFT_ANGLE = 0.2792526803190927; // 16 degrees
    private static final double CTRL_PT_HEIGHT_INCREMENT = 4;
    
    // NODES AND EDGES CANVAS PROPERTIES
    private Color axisColor = Color.BLACK;
    /**
     * Raw position value of each node placed on axis 1, keyed by node; filled by
     * assignAxisAndPosition or handed in through setNodePositions. A node missing from all three
     * maps gets no point, and its edges are skipped.
     */
    private HashMap<Node, Number> axis1_nodes_pos  = null;
    private HashMap<Node, Number> axis2_nodes_pos  = null;
    private HashMap<Node, Number> axis3_nodes_pos  = null;
    /**
     * Rank of each node among the positions on its axis, counted from 1, built by rankNodes from
     * the matching position map; getRank reads these for every node shape the worker creates.
     */
    private HashMap<Node, Number> axis1_nodes_rank = null;
    private HashMap<Node, Number> axis2_nodes_rank = null;
    private HashMap<Node, Number> axis3_nodes_rank = null;

    /**
     * The maps all later stages read. updateCoordinateAndAppearance points them at the rank maps
     * when rankOrderPos is set and at the raw position maps otherwise; getAxis, updateAxesMinMax
     * and the worker all go through them.
     */
    private HashMap<Node, Number> axis1_nodes_pos_ref  = null;
    private HashMap<Node, Number> axis2_nodes_pos_ref  = null;
    private HashMap<Node, Number> axis3_nodes_pos_ref  = null;

    //SHAPES
    private Point2D.Double origin = null;
    /**
     * Set by updateAxesPositionsAndSizes from the current panel size; -1 only until the
     * constructor's first call of that method.
     */
    private double axis_length = -1;
    private double axis_length_plottable = -1;
    private double axis_length_from_origin_not_plottable = -1;
    private double axis_length_from_tip_not_plottable = -1;

    /**
     * Tip of each axis. For an axis that is not cloned, A and B are the same point; for a cloned
     * one they are the tips of its two rotated halves.
     */
    private Point2D.Double axis1Tip_A = null;
    private Point2D.Double axis1Tip_B = null;
    private Point2D.Double axis2Tip_A = null;
    private Point2D.Double axis2Tip_B = null;
    private Point2D.Double axis3Tip_A = null;
    private Point2D.Double axis3Tip_B = null;

    /**
     * Ends of the plottable segment of each axis half, measured in from the origin and in from the
     * tip. Node positions are interpolated from the min point toward the max point, and the B
     * points stay null unless the axis is cloned.
     */
    private Point2D.Double axis1MinPointA = null;
    private Point2D.Double axis1MaxPointA = null;
    private Point2D.Double axis2MinPointA = null;
    private Point2D.Double axis2MaxPointA = null;
    private Point2D.Double axis3MinPointA = null;
    private Point2D.Double axis3MaxPointA = null;
    private Point2D.Double axis1MinPointB = null;
    private Point2D.Double axis1MaxPointB = null;
    private Point2D.Double axis2MinPointB = null;
    private Point2D.Double axis2MaxPointB = null;
    private Point2D.Double axis3MinPointB = null;
    private Point2D.Double axis3MaxPointB = null;

    /**
     * Double-click circles beyond each tip. The A circles are rebuilt on every geometry update;
     * the B circles are built only while the axis is cloned.
     */
    private Ellipse2D.Double axis1ClickAreaA = null;
    private Ellipse2D.Double axis1ClickAreaB = null;
    private Ellipse2D.Double axis2ClickAreaA = null;
    private Ellipse2D.Double axis2ClickAreaB = null;
    private Ellipse2D.Double axis3ClickAreaA = null;
    private Ellipse2D.Double axis3ClickAreaB = null;
    
    /**
     * Centers of the click circles, which paintComponent also uses as anchors for the a1/a2/a3
     * axis names.
     */
    private Point2D.Double axis1ClickAreaOriginA = null;
    private Point2D.Double axis2ClickAreaOriginA = null;
    private Point2D.Double axis3ClickAreaOriginA = null;
    private Point2D.Double axis1ClickAreaOriginB = null;
    private Point2D.Double axis2ClickAreaOriginB = null;
    private Point2D.Double axis3ClickAreaOriginB = null;
    /**
     * Toggled by a double-click on an axis tip circle; a set flag makes the geometry, node
     * placement and edge routing use both halves of that axis.
     */
    private boolean axis1Cloned = false;
    private boolean axis2Cloned = false;
    private boolean axis3Cloned = false;

    // For Edges and Edge selections
    private HashMap<Edge, FormatRuleProperties> edgesHighlightCanvasProperties = new HashMap<Edge, FormatRuleProperties>();
    /**
     * Like the edge map above, per-node formatting produced by the format rules and replaced on
     * every updateCoordinateAndAppearance; nodes without an entry use the default color, size and
     * opacity from the settings state.
     */
    private HashMap<Node, FormatRuleProperties> nodesHighlightCanvasProperties = new HashMap<Node, FormatRuleProperties>();
    /**
     * The bounds start at the infinities so the first finite position replaces them.
     * updateAxesMinMax resets and recomputes them; minPosition/maxPosition span all three axes and
     * are the common scale for axes that are not normalized.
     */
    private Number minPosition = Double.POSITIVE_INFINITY;
    private Number maxPosition = Double.NEGATIVE_INFINITY;
    private Number minPositionAxis1 = Double.POSITIVE_INFINITY;
    private Number maxPositionAxis1 = Double.NEGATIVE_INFINITY;
    private Number minPositionAxis2 = Double.POSITIVE_INFINITY;
    private Number maxPositionAxis2 = Double.NEGATIVE_INFINITY;
    private Number minPositionAxis3 = Double.POSITIVE_INFINITY;
    private Number maxPositionAxis3 = Double.NEGATIVE_INFINITY;
    /**
     * Ratio applied to ribbon widths on each axis; it stays 1.0 unless the ribbon bound widening
     * in updateAxesMinMax computes another value.
     */
    private double spanScaleAxis1 = 1.0;
    private double spanScaleAxis2 = 1.0;
    private double spanScaleAxis3 = 1.0;
    
    /**
     * When non-null, updateCoordinateAndAppearance recomputes positions from the graph; the
     * thumbnail tooltip also prefers it over the graph name.
     */
    private String filePath = null;
    private String graphName = null;
    private Graph<Node,Edge> graph = null;
    /**
     * Maps a node name to every node carrying it; handed to FormatRulePropertiesFactory so rules
     * can refer to nodes by name.
     */
    private MultiValuesHashMap<String,Node> namesToNodesHashMap = new MultiValuesHashMap<String,Node>();
    /**
     * Must be set before assignAxisAndPosition meets a position or axis variable that is not one
     * of the built-in metric names, because that case looks the name up in this set directly.
     */
    private HashSet<String> nodeAttributeNames = null;
    private HashSet<String> edgeAttributeNames = null;

    // Responding to Mouse
    private ArrayList<ShapeNamePair> allNodeShapes = new ArrayList<ShapeNamePair>();
    /**
     * Lines of the drawn axes, built by the worker at the end of a layout. The field is null in
     * between, so paintComponent draws no axes while a layout is in progress.
     */
    private ArrayList<Shape> axesShapes = new ArrayList<Shape>();
    private StuffToPaint stuffToPaint = null;

    /**
     * Property names and values fired to listeners of this component. Draw state moves through
     * "Painting..." to "Done", progress runs from 0 to 100, and a double-click away from the axis
     * tips sends the focus request value.
     */
    public static final String PROPERTY_DRAW_STATE = "DRAW_STATE";
    public static final String PROPERTY_PROGRESS = "PROGRESS";
    public static final String DONE_STATE = "Done";
    public static final String PAINTING_STATE = "Painting...";
    public static final String PROPERTY_CLICK_STATE = "CLICK_STATE";
    public static final String REQUEST_FOCUS_STATE = "Focus";

    /**
     * Only one worker is kept. draw() cancels an unfinished one before starting the next, and
     * getToolTipText stays silent until the current one is done.
     */
    private DrawerWorker task = null; //worker that draws the Hive Plot DrawerWorker

    // For Tooltips
    private static final int NUM_NODE_NAMES_PER_TOOLTIP_LINE = 20;
    /**
     * A tooltip lists at most 20 names per line and breaks off with "..." after 10 full lines,
     * that is after 200 names.
     */
    private static final int MAX_NUM_TOOLTIP_LINES = 10;

    // For Drawing
    private static final int CW = 1;
    /**
     * Sign multiplied into perpendicular offsets: CW puts a control point on the clockwise side of
     * its axis line, CCW on the other side.
     */
    private static final int CCW = -1;

    /**
     * Largest position fraction that drawNodeShapes found on each axis, taken before the log
     * transform and binning; 1.0 until the first layout.
     */
    private double percentageOfAxis1Used = 1.0;
    private double percentageOfAxis2Used = 1.0;
    private double percentageOfAxis3Used = 1.0;
    /**
     * Outermost x of the label arms, taken from the axis 3 and axis 2 tips, and the y below which
     * bottom labels hang; all three are set in updateAxesPositionsAndSizes.
     */
    private int labelHorizontalArmMinX = 0;
    private int labelHorizontalArmMaxX = 0;
    private int labelVerticalArmMaxY = 0;
    /**
     * Both lengths scale with the shorter panel side: 400 px gives an 18 px diagonal gap between
     * the first and third arm segments and a 2 px third segment.
     */
    private static final double FIRST_THIRD_ARM_GAP_P = 0.045;
    private static final double THIRD_ARM_LENGTH_P = 0.005;
    private double firstThirdArmGap = 0.0;
    private double thirdArmLength = 0.0;
    /**
     * Pixels left between the end of a label arm and its text.
     */
    private static final int ARM_LABEL_GAP_SIZE = 1;

    private Font labelFont = null;

    public static final int THUMBNAIL_SIZE = 100;
    /**
     * Starts as a blank transparent image; updateThumbNail replaces it once the panel is at least
     * the thumbnail size in both directions.
     */
    private JLabel thumbnail = new JLabel(new ImageIcon(new BufferedImage(THUMBNAIL_SIZE, THUMBNAIL_SIZE, BufferedImage.TYPE_INT_ARGB)));

    /**
     * Settings that drive assignment, scaling and styling. Outside code gets only a clone, and
     * assignAxisAndPosition and setNodePositions overwrite parts of it with computed bounds.
     */
    private SettingsState settingsState = new SettingsState();

    private boolean canDraw = false; // If false, drawing waits until setCanDraw(true) is called

    /**
     * Fraction of the plottable length at which each node of an axis was placed, after
     * normalization, log transform and binning but before reversal. drawNodeShapes rebuilds it on
     * each layout, and the relative-position getters return it.
     */
    private HashMap<Node, Double> axis1_node_percent_map = new HashMap<Node, Double>();
    private HashMap<Node, Double> axis2_node_percent_map = new HashMap<Node, Double>();
    private HashMap<Node, Double> axis3_node_percent_map = new HashMap<Node, Double>();

    private HashSet<String> stringAttributes = new HashSet<String>();

    /**
     * Matches a rule already written as /pattern/ with optional i, g or m flags. "/^ab+/i" matches
     * and is used as is; "^ab+" does not, and the name branch of assignAxisAndPosition wraps it
     * into "/^ab+/".
     */
    private static final Pattern JS_REGEX_PATTERN = Pattern.compile("^/.*/[igm]*$");

    /**
     * Builds the component without a graph. The steps below load the label font, create the
     * initial geometry, set the colors, make tooltips immediate and attach the mouse and resize
     * listeners; nothing is laid out until setCanDraw(true).
     */
    public HivePlot() {
        super();
        this.setDoubleBuffered(true);
        this.canDraw = false; // Wait for the graph to be constructed before trying to draw

        // createFont reads the stream but does not close it; the try closes it.
        try(InputStream fontStream = getClass().getResourceAsStream("/fonts/MiniSet2.ttf")){
            // The font is used at 8 points. If loading fails, labelFont stays null and every user
            // of it falls back to the component font.
            labelFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
            labelFont = labelFont.deriveFont(Font.PLAIN, 8);

        }
        catch (FontFormatException ex){System.out.println(ex);}
        catch (IOException ex){System.out.println(ex);}

        // getToolTipText tests the A click circles without null checks, so they must exist before
        // the first mouse event. The size is still zero here, so every point starts collapsed at
        // the top-left corner until the first layout.
        updateAxesPositionsAndSizes();
        // Sets black axes on a white background and fires one Painting/Done pair.
        reverseBackground(false);

        // Making the tool tips appear
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        // ToolTipManager.sharedInstance is shared by the whole application, so these delays apply
        // to the tooltips of every component, not only this one.
        ttm.setInitialDelay(0);
        ttm.setDismissDelay(Integer.MAX_VALUE); // This allows the tooltip to be visible for longer

        // Setting any tooltip text enrolls the component with the tooltip manager; the text
        // actually shown comes from the getToolTipText override.
        this.setToolTipText("This is a hive-plot!");

        this.addMouseListener(new MyMouseAdapter());

        // The geometry depends on the panel size, so a resize recomputes everything, but only
        // after a layout has been published and drawing is allowed.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (stuffToPaint != null && canDraw) {
                    draw();
                }
            }
        });
    }

    /**
     * Tell the panel if can start trying to draw the hive plot.
     * @param canDraw
     */
    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
        // Turning drawing on starts a layout at once; turning it off does not stop a worker that
        // is already running.
        if (canDraw) {
            draw();
        }
    }

    /**
     * Starts a fresh layout. It clears the published shapes so no stale frame is painted,
     * recomputes the axis geometry from the current size before the worker reads it, cancels an
     * unfinished worker and then starts a new one.
     */
    private void draw() {
        stuffToPaint = null;
        updateAxesPositionsAndSizes();
        axesShapes = null;

        // cancel(true) interrupts the worker thread if it is running; the old worker's done()
        // still fires its own Done state.
        if (task != null && !task.isCancelled() && !task.isDone()) {
            task.cancel(true);
        }

        // Tooltips find no nodes until the new worker publishes its list.
        allNodeShapes = null;
        task = new DrawerWorker();
        // The worker's own progress and draw-state events are re-fired as events of this
        // component, so listeners attach once to the plot rather than to each worker.
        task.addPropertyChangeListener(new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("progress")) {
                    HivePlot.this.firePropertyChange(HivePlot.PROPERTY_PROGRESS, evt.getOldValue(), evt.getNewValue());
                }
                else if (evt.getPropertyName().equals(HivePlot.PROPERTY_DRAW_STATE)) {
                    HivePlot.this.firePropertyChange(HivePlot.PROPERTY_DRAW_STATE, evt.getOldValue(), evt.getNewValue());
                }
            }
        });
        // execute runs doInBackground on a background thread and later runs done() on the event
        // dispatch thread.
        task.execute();
    }

    public void setGraphFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getGraphFilePath() {
        return this.filePath;
    }

    public String getGraphName() {
        return graphName;
    }

    /**
     * The graph name becomes the thumbnail text, and becomes its tooltip only while no file path
     * is known.
     */
    public void setGraphName(String graphName) {
        this.graphName = graphName;
        thumbnail.setText(graphName);
        if (filePath == null) {
            thumbnail.setToolTipText(graphName);
        }
    }

    public JLabel getThumbNail() {
        return thumbnail;
    }

    /**
     * Renders the current panel into the thumbnail: the shorter side is scaled to 100 px, and the
     * longer side is centered and cropped. A 400 by 600 panel gives thumbWidth 100, thumbHeight
     * 150, a shift of -25 in y and a scale of 0.25 in both directions.
     */
    public JLabel updateThumbNail() {
        int panelWidth = this.getWidth();
        int panelHeight = this.getHeight();

        if (graphName != null) {
            thumbnail.setText(graphName);
        }
        if (filePath != null) {
            thumbnail.setToolTipText(filePath);
        }
        // Otherwise fall back to the graph name
        else if (graphName != null) {
            thumbnail.setToolTipText(graphName);
        }

        // A smaller panel keeps the previous icon, while the text and tooltip above are still
        // refreshed.
        if (panelWidth >= THUMBNAIL_SIZE && panelHeight >= THUMBNAIL_SIZE) {
            BufferedImage img = new BufferedImage(THUMBNAIL_SIZE, THUMBNAIL_SIZE, BufferedImage.TYPE_INT_ARGB);

            // Scaling the image
            int thumbWidth = 0;
            int thumbHeight = 0;
            // The longer side's size keeps the panel's aspect ratio and is truncated to an int.
            if (panelWidth <= panelHeight) {
                thumbWidth = THUMBNAIL_SIZE;
                thumbHeight = (int)(panelHeight*(THUMBNAIL_SIZE*1.0f)/(panelWidth));
            }
            else {
                thumbHeight = THUMBNAIL_SIZE;
                thumbWidth = (int)(panelWidth*(THUMBNAIL_SIZE*1.0f)/(panelHeight));
            }

            Graphics2D g2 = img.createGraphics();

            // A negative shift of half the overflow centers the crop. Only one of these shifts
            // applies, because only the longer side exceeds 100.
            if (thumbHeight > THUMBNAIL_SIZE) {
                g2.translate(0, (THUMBNAIL_SIZE-thumbHeight)/2);
            }
            if (thumbWidth > THUMBNAIL_SIZE) {
                g2.translate((THUMBNAIL_SIZE-thumbWidth)/2, 0);
            }

            g2.scale(thumbHeight/(float)panelHeight, thumbWidth/(float)panelWidth);
            // paint draws the whole component, border and children included, through the scaled
            // and translated graphics.
            this.paint(g2);
            g2.dispose();

            thumbnail.setIcon(new ImageIcon(img));
        }

        return thumbnail;
    }

    // Shape-Name pair class
    private class ShapeNamePair {
        /**
         * One drawn node shape paired with one node name. Nodes that land on the same point share
         * a shape, so several pairs can hold the same properties object.
         */
        NodeCanvasProperties ncp = null;
        String name = null;
        public ShapeNamePair(NodeCanvasProperties ncp, String name) {
            this.ncp = ncp;
            this.name = name;
        }
    }

    /**
     * Hit test that returns the name of every pair whose circle or clone circle contains p, each
     * pair at most once. The areas are set by paintComponent, so the result reflects the circles
     * last painted.
     */
    private ArrayList<String> nodesAtPoint(Point p) {
        ArrayList<String> nodeNames = new ArrayList<String>();
        if (allNodeShapes != null && !allNodeShapes.isEmpty()) {
            for (ShapeNamePair pair: allNodeShapes) {
                NodeCanvasProperties ncp = pair.ncp;
                // Both circles of a node on a cloned axis count as a hit.
                if (ncp != null &&
                        ((ncp.shapeArea != null && ncp.shapeArea.contains(p)) ||
                                (ncp.cloneShapeArea != null && ncp.cloneShapeArea.contains(p)))) {
                    nodeNames.add(pair.name);
                }
            }
        }
        return nodeNames;
    }
    
    /**
     * Builds the HTML tooltip for the cursor. It returns nothing while a worker runs, a clone hint
     * over an axis tip circle, otherwise a sorted and counted list of the node names at the point,
     * and null when there are none.
     */
    @Override
    public String getToolTipText(MouseEvent e) {
        if (task != null && !task.isDone()) {
            return null;
        }

        String delimiter = " ";
        Point cursor = e.getPoint();
        String tooltip = null;

        int numRows = MAX_NUM_TOOLTIP_LINES;

        ArrayList<String> nodes = nodesAtPoint(cursor);

        Collections.sort(nodes);

        int counter;
        if (!nodes.isEmpty()) {
            tooltip = "<html>";
            int lastindex = nodes.size();
            // The count comes first in bold brackets, so three nodes give "[<b>3</b>] a b c".
            tooltip += "[<b>"+lastindex+"</b>]" + delimiter;
            counter = 1;
            for (String name: nodes) {
                tooltip += name;
                if (counter < lastindex) {
                    tooltip += delimiter;
                    // A break follows every 20th name, but only when more names follow, so exactly
                    // 20 names get no trailing break. With 250 names, breaks follow names 20, 40
                    // and so on; at name 200 the row budget reaches 0, "..." is appended and the
                    // loop ends.
                    if (counter % NUM_NODE_NAMES_PER_TOOLTIP_LINE == 0) {
                        tooltip += "<br>";
                        numRows -= 1;

                        if (numRows <= 0) {
                            tooltip += "...";
                            break;
                        }
                    }
                }
                counter++;
            }
            tooltip += "</html>";
        }
        
        // The axis hints take precedence over the node list. An axis that is not cloned is tested
        // with its A circle only; a cloned one is tested with both circles.
        if ((!axis1Cloned && axis1ClickAreaA.contains(cursor)) || (!axis2Cloned && axis2ClickAreaA.contains(cursor)) || (!axis3Cloned && axis3ClickAreaA.contains(cursor))) {
            return "double-click to clone axis";
        }
        else if ((axis1Cloned && (axis1ClickAreaA.contains(cursor) || axis1ClickAreaB.contains(cursor))) ||
                (axis2Cloned && (axis2ClickAreaA.contains(cursor) || axis2ClickAreaB.contains(cursor))) || 
                (axis3Cloned && (axis3ClickAreaA.contains(cursor) || axis3ClickAreaB.contains(cursor)))) {
            return "double-click to collapse cloned axis";
        }
        
        return tooltip;
    }

    @Override
    public Point getToolTipLocation(MouseEvent e) {
        // No tooltip also means a null location, which leaves placement to Swing; otherwise the
        // tip appears 20 px right of and below the cursor.
        if (getToolTipText(e) == null) {
            return null;
        }

        Point cursor = e.getPoint();
        return new Point(cursor.x+20, cursor.y+20);
    }

    private class MyMouseAdapter extends MouseAdapter {
        /**
         * Only double-clicks act. A hit on an axis tip circle toggles that axis's clone flag and
         * starts a new layout, with axis 1 tested before 2 and 3. A double-click anywhere else
         * fires a focus request.
         */
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            if (e.getClickCount() == 2) {
                Point pointClicked = e.getPoint();
                // The B circles are tested only when non-null, since they are first created when
                // the axis is cloned.
                if ((axis1ClickAreaA != null && axis1ClickAreaA.contains(pointClicked)) || (axis1ClickAreaB != null && axis1ClickAreaB.contains(pointClicked))) {
                    axis1Cloned = !axis1Cloned;
                    draw();
                }
                else if ((axis2ClickAreaA != null && axis2ClickAreaA.contains(pointClicked)) || (axis2ClickAreaB != null && axis2ClickAreaB.contains(pointClicked))) {
                    axis2Cloned = !axis2Cloned;
                    draw();
                }
                else if ((axis3ClickAreaA != null && axis3ClickAreaA.contains(pointClicked)) || (axis3ClickAreaB != null && axis3ClickAreaB.contains(pointClicked))) {
                    axis3Cloned = !axis3Cloned;
                    draw();
                }
                else {
                    HivePlot.this.firePropertyChange(HivePlot.PROPERTY_CLICK_STATE, null, REQUEST_FOCUS_STATE);
                }
            }
        }
    }

    /**
     * Reverse the line-colour and canvas background-colour properties.
     */
    public void reverseBackground(boolean reverse) {
        // Swaps the axis and label color with the background. repaint only schedules painting, so
        // the Done event fires before the repaint actually runs.
        if (reverse) {
            this.axisColor = Color.WHITE;
            this.setBackground(Color.BLACK);
        }
        else {
            this.axisColor = Color.BLACK;
            this.setBackground(Color.WHITE);
        }
        
        firePropertyChange(HivePlot.PROPERTY_DRAW_STATE, null, HivePlot.PAINTING_STATE);
        repaint();
        firePropertyChange(HivePlot.PROPERTY_DRAW_STATE, null, HivePlot.DONE_STATE);
    }

    /**
     * Sets the graph to be used for the hive plot.
     * A hash map to be used with the graph is also set in the case it is needed.
     * @param graph
     */
    public void setGraph(Graph<Node,Edge> graph) {
        // This overload rebuilds the name map from the graph; the other one takes a map the caller
        // already has.
        this.graph = graph;
        this.namesToNodesHashMap = GraphUtils.createNamesToNodesHashMap(this.graph);
    }

    public void setGraph(Graph<Node,Edge> graph, MultiValuesHashMap<String,Node> namesToNodesHashMap) {
        this.graph = graph;
        this.namesToNodesHashMap = namesToNodesHashMap;
    }

    public Graph<Node,Edge> getGraph() {
        return this.graph;
    }

    /**
     * Gets the hash map that maps node names to node objects.
     */
    public MultiValuesHashMap<String,Node> getNamesToNodesHashMap() {
        return this.namesToNodesHashMap;
    }

    public void setNodeAttributeNames(HashSet<String> nodeAttributeNames) {
        this.nodeAttributeNames = nodeAttributeNames;
    }

    public HashSet<String> getNodeAttributeNames() {
        return this.nodeAttributeNames;
    }

    public void setEdgeAttributeNames(HashSet<String> edgeAttributeNames) {
        this.edgeAttributeNames = edgeAttributeNames;
    }

    public HashSet<String> getEdgeAttributeNames() {
        return this.edgeAttributeNames;
    }

    /**
     * This function updates the settings state with new settings.
     * @param s The settings.
     */
    public void updateSettingsState(SettingsState s) {
        // Merges the given settings into the component's own settings object, which later layouts
        // read.
        this.settingsState.update(s);
    }

    /**
     * Gets a copy of the current settings state of the hive plot which defines how
     * the axes and nodes are to be drawn.
     */
    public SettingsState getSettingsState() {
        // Callers get a clone, so changes they make do not reach the layout until they pass the
        // settings back through updateSettingsState.
        return this.settingsState.clone();
    }

    /**
     * User bounds per axis for one position variable; a null field means no bound was given for
     * that side.
     */
    public class AxesMinMax {
        Double axis1Min = null;
        Double axis1Max = null;
        Double axis2Min = null;
        Double axis2Max = null;
        Double axis3Min = null;
        Double axis3Max = null;
        /**
         * Copies the min and max values for the axes from another object.
         */
        public void update(AxesMinMax other) {
            // Only the bounds other sets are copied; a null bound in other keeps the one here, so
            // the bounds of every position variable add up.
            this.axis1Min = other.axis1Min != null ? other.axis1Min : this.axis1Min;
            this.axis1Max = other.axis1Max != null ? other.axis1Max : this.axis1Max;
            this.axis2Min = other.axis2Min != null ? other.axis2Min : this.axis2Min;
            this.axis2Max = other.axis2Max != null ? other.axis2Max : this.axis2Max;
            this.axis3Min = other.axis3Min != null ? other.axis3Min : this.axis3Min;
            this.axis3Max = other.axis3Max != null ? other.axis3Max : this.axis3Max;
        }
    }

  /*
   * Fill hive plot axes values for new axes nodes values
   */
  private AxesMinMax assignNumericalAxesMinMax(final SettingsState pSettingsState, final String pTag) {

    // init axes min max values
    final AxesMinMax minMax = new AxesMinMax();

    // update axis 1 min max
    if (pTag.equals(pSettingsState.axis_1_pos_var)) {
      // Parses the user's numeric bounds for one position variable. Only axes whose position
      // variable is this tag get a bound. A null auto flag counts as automatic, so only an
      // explicit false reads the typed text. "2.5" becomes 2.5; text that is not a number prints
      // an error and leaves the bound null.
      if (pSettingsState.autoA1Min != null && !pSettingsState.autoA1Min) {
        if (pSettingsState.a1Min != null && !pSettingsState.a1Min.isEmpty()) {
          try {
						minMax.axis1Min = Double.parseDouble(pSettingsState.a1Min);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 1 min \"" + pSettingsState.a1Min + "\" is not a number.");
          }
        }
      }
      if (pSettingsState.autoA1Max != null && !pSettingsState.autoA1Max) {
        if (pSettingsState.a1Max != null && !pSettingsState.a1Max.isEmpty()) {
          try{
						minMax.axis1Max = Double.parseDouble(pSettingsState.a1Max);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 1 max \"" + pSettingsState.a1Max + "\" is not a number.");
          }
        }
      }
    }

    // update axis 2 min max
    if (pTag.equals(pSettingsState.axis_2_pos_var)) {
      // One tag can be the position variable of several axes, and each of those axes gets its own
      // bounds from its own settings.
      if (pSettingsState.autoA2Min != null && !pSettingsState.autoA2Min) {
        if (pSettingsState.a2Min != null && !pSettingsState.a2Min.isEmpty()) {
          try {
						minMax.axis2Min = Double.parseDouble(pSettingsState.a2Min);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 2 min \"" + pSettingsState.a2Min + "\" is not a number.");
          }
        }
      }
      if (pSettingsState.autoA2Max != null && !pSettingsState.autoA2Max) {
        if (pSettingsState.a2Max != null && !pSettingsState.a2Max.isEmpty()) {
          try {
						minMax.axis2Max = Double.parseDouble(pSettingsState.a2Max);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 2 max \"" + pSettingsState.a2Max + "\" is not a number.");
          }
        }
      }
    }

    // update axis 3 min max
    if (pTag.equals(pSettingsState.axis_3_pos_var)) {
      if (pSettingsState.autoA3Min != null && !pSettingsState.autoA3Min) {
        if (pSettingsState.a3Min != null && !pSettingsState.a3Min.isEmpty()) {
          try {
						minMax.axis3Min = Double.parseDouble(pSettingsState.a3Min);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 3 min \"" + pSettingsState.a3Min + "\" is not a number.");
          }
        }
      }
      if (pSettingsState.autoA3Max != null && !pSettingsState.autoA3Max) {
        if (pSettingsState.a3Max != null && !pSettingsState.a3Max.isEmpty()) {
          try {
						minMax.axis3Max = Double.parseDouble(pSettingsState.a3Max);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 3 max \"" + pSettingsState.a3Max + "\" is not a number.");
          }
        }
      }
    }

    return minMax;
  }

  /*
   * Fill hive plot axes values for new axes nodes values
   */
  private AxesMinMax assignStringAxesMinMax(final SettingsState pSettingsState,
                                                     final String pTag,
                                                     final ArrayList<String> pSortedList) {

    // init axes min max values
    final AxesMinMax minMax = new AxesMinMax();

    // update axis 1 min max
    if (pTag.equals(pSettingsState.axis_1_pos_var) && pSettingsState.useAxis1) {
      // Turns the user's text bounds for a string-valued variable into indexes into its sorted
      // value list, for enabled axes only. The min is the first index whose value is at or after
      // the bound, and the max is the last index whose value is at or before it: with [apple,
      // kiwi, pear], min "banana" and max "orange" both give 1. A bound beyond every value leaves
      // null, which means no limit.
      if ((pSettingsState.autoA1Min != null && !pSettingsState.autoA1Min) &&
			    (pSettingsState.a1Min != null && !pSettingsState.a1Min.isEmpty())) {
				int index = 0;
				for(final String val : pSortedList) {
					// String.compareTo is case-sensitive and orders by character code, so "Zebra"
					// sorts before "apple".
					if(pSettingsState.a1Min.compareTo(val) <= 0) {
						minMax.axis1Min = (double)index;
						break;
					}
					index++;
				}
      }
      if ((pSettingsState.autoA1Max != null && !pSettingsState.autoA1Max) &&
			    (pSettingsState.a1Max != null && !pSettingsState.a1Max.isEmpty())) {
				// Searching from the end takes the last qualifying index.
				for (int i = pSortedList.size()-1; i >= 0; i--) {
					if (pSettingsState.a1Max.compareTo(pSortedList.get(i)) >= 0) {
						minMax.axis1Max = (double)i;
						break;
					}
				}
      }
    }

    // update axis 2 min max
    if (pTag.equals(pSettingsState.axis_2_pos_var) && pSettingsState.useAxis2) {
      if ((pSettingsState.autoA2Min != null && !pSettingsState.autoA2Min) &&
			    (pSettingsState.a2Min != null && !pSettingsState.a2Min.isEmpty())) {
				int index = 0;
				for(final String val : pSortedList) {
					if(pSettingsState.a2Min.compareTo(val) <= 0) {
						minMax.axis2Min = (double) index;
						break;
					}
					index++;
				}
      }
      if ((pSettingsState.autoA2Max != null && !pSettingsState.autoA2Max) &&
			    (pSettingsState.a2Max != null && !pSettingsState.a2Max.isEmpty())) {
				for (int i = pSortedList.size()-1; i >= 0; i--) {
					if (pSettingsState.a2Max.compareTo(pSortedList.get(i)) >= 0) {
						minMax.axis2Max = (double) i;
						break;
					}
				}
      }
    }

    // update axis 3 min max
    if (pTag.equals(pSettingsState.axis_3_pos_var) && pSettingsState.useAxis3) {
      if ((pSettingsState.autoA3Min != null && !pSettingsState.autoA3Min) &&
			    (pSettingsState.a3Min != null && !pSettingsState.a3Min.isEmpty())) {
				int index = 0;
				for(final String val : pSortedList) {
					if(pSettingsState.a3Min.compareTo(val) <= 0) {
						minMax.axis3Min = (double) index;
						break;
					}
					index++;
				}
      }
      if ((pSettingsState.autoA3Max != null && !pSettingsState.autoA3Max) &&
			    (pSettingsState.a3Max != null && !pSettingsState.a3Max.isEmpty())) {
				for (int i = pSortedList.size()-1; i >= 0; i--) {
					if (pSettingsState.a3Max.compareTo(pSortedList.get(i)) >= 0) {
						minMax.axis3Max = (double) i;
						break;
					}
				}
      }
    }

    return minMax;
  }

	/**
	 * Assign the axis position for all nodes, and calculate the min/max plotting values
	 * for each axis
	 * @param settingsState The current settings state
	 */
	private void assignAxisAndPosition(SettingsState settingsState)
	{
	    // Computes node values for every variable the settings name. It then assigns each node to
	    // at most one axis by testing the axis variable against the three axis rules, keeps only
	    // positions inside the user bounds, and writes the resulting min and max back into the
	    // settings. The settings object is changed in place: axes with an empty rule are disabled,
	    // and automatic or blank bounds receive computed text. A null position variable on any
	    // axis aborts with nothing changed.
	    if(settingsState.axis_1_pos_var == null || settingsState.axis_2_pos_var == null || settingsState.axis_3_pos_var == null)
	        return; // invalid settings state
	    
	    HashMap<Node,Number> a1PositionParamValues=null, a2PositionParamValues=null, a3PositionParamValues=null, leftOverPositionParamValues=null;
	    // populate the set of position parameters used in this diagram
	    HashSet<String> tags = new HashSet<String>();
        // The set drops duplicates, so a metric used by several axes and by the axis variable is
        // computed only once.
        tags.add(settingsState.axis_1_pos_var);
        tags.add(settingsState.axis_2_pos_var);
        tags.add(settingsState.axis_3_pos_var);
        tags.add(settingsState.axis_var);
        // associate each of these with a hashmap of node,value pairs
        HashMap<String,HashMap> tag_map_map = new HashMap<String,HashMap>(tags.size(),1);
        // sort nodes by name
        ArrayList<Node> vertices = new ArrayList<Node>(graph.getVertices());
        // Sorting matters only for the name variable, whose values are indexes in this order;
        // otherwise iteration follows the graph's own vertex collection.
        if(tags.contains("name"))
            Collections.sort(vertices,Calculator.NODE_NAME_COMPARATOR);
        UnweightedShortestPath<Node,Edge> usp = null; // prepare a unweighted shortest path algorithm that will be used if we'd like to calculate shortest-path-based parameters
        // One unweighted shortest-path object is shared by the three distance-based metrics.
        if(tags.contains("closeness") || tags.contains("eccentricity") || tags.contains("reachability"))
            usp = new UnweightedShortestPath<Node,Edge>(graph);
        int totalNumVertices = graph.getVertexCount();
        // Bounds from every tag are merged into this one object. Each field is per axis and is set
        // only from that axis's own position variable, so merging does not mix axes.
        AxesMinMax minMax = new AxesMinMax();
        for(String tag : tags)
        {
            // Type values are strings from Calculator.getType; they serve only as the axis
            // variable and produce no bounds.
            if(tag.equals("type"))
            {
                HashMap<Node,String> type_map = new HashMap<Node,String>(totalNumVertices,1);
                for(Node n : vertices)
                    type_map.put(n,Calculator.getType(n,graph));
                tag_map_map.put(tag,type_map);
            }
            else if(tag.equals("name"))
            {
                // Names c, a and b on three nodes sort to a, b, c and get positions 0, 1 and 2;
                // two nodes with the same name get consecutive, distinct positions.
                HashMap<Node,Number> name_map = new HashMap<Node,Number>(totalNumVertices,1); // each name is stored as its index in the sorted order
                // sort node names in alphabetical ascending order, and assign
                // the value to any node having its name at that index
                ArrayList<String> names = new ArrayList<String>(vertices.size());
                int i=0;
                for(Node n : vertices)
                {
                    names.add(n.name);
                    name_map.put(n,i++);
                }
                tag_map_map.put(tag,name_map);
                
                // determine min/max for this axis
                AxesMinMax newMinMax = assignStringAxesMinMax(settingsState, tag, names);
                
                // Name positions are indexes, so its bounds are indexes too, and the name is also
                // recorded as a string attribute.
                minMax.update(newMinMax);
                
                // save string attribute names
                stringAttributes.add(tag);
            }
            else if(tag.equals("degree"))
            {
                // Raw degree of each node, from JUNG's DegreeScorer.
                DegreeScorer<Node> deg = new DegreeScorer<Node>(this.graph);
                HashMap<Node,Number> degree_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    degree_map.put(n, deg.getVertexScore(n));
                tag_map_map.put(tag, degree_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("flow"))
            {
                HashMap<Node,Number> flow_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    flow_map.put(n,Calculator.getFlow(n,graph));
                tag_map_map.put(tag,flow_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("clustering coefficient"))
            {
                // Calculator builds the whole map at once for the given vertices.
                HashMap<Node,Number> cc_map = Calculator.getClusteringCoefficient(graph,vertices);
                tag_map_map.put(tag,cc_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("branching (nn/n)"))
            {
                HashMap<Node,Number> branch_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    branch_map.put(n,Calculator.getBranching(n,graph));
                tag_map_map.put(tag,branch_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("closeness"))
            {
                // Closeness reuses the shared shortest-path object built above.
                ClosenessCentrality<Node,Edge> closeness = new ClosenessCentrality<Node,Edge>(this.graph, usp);
                HashMap<Node,Number> closeness_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    closeness_map.put(n, closeness.getVertexScore(n));
                tag_map_map.put(tag, closeness_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("betweeness")) // betweeness centrality
            {
                BetweennessCentrality<Node,Edge> betweeness = new BetweennessCentrality<Node,Edge>(this.graph);
                HashMap<Node,Number> betweeness_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    betweeness_map.put(n, betweeness.getVertexScore(n));
                tag_map_map.put(tag, betweeness_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax); 
            }
            else if(tag.equals("eigenvector"))
            {
                EigenvectorCentrality<Node,Edge> eigenvector = new EigenvectorCentrality<Node,Edge>(this.graph);
                eigenvector.acceptDisconnectedGraph(true); // a directed graph with a sink is not strongly connected
                // JUNG's iterative scorers compute their scores only in evaluate, so it must run
                // before getVertexScore.
                eigenvector.evaluate();
                HashMap<Node,Number> eigenvector_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    eigenvector_map.put(n, eigenvector.getVertexScore(n));
                tag_map_map.put(tag, eigenvector_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("PageRank"))
            {
                PageRank<Node,Edge> pagerank = new PageRank<Node,Edge>(this.graph, 0.15); // alpha parameter of 0.15
                pagerank.evaluate();
                HashMap<Node,Number> pagerank_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    pagerank_map.put(n, pagerank.getVertexScore(n));
                tag_map_map.put(tag, pagerank_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("eccentricity"))
            {
                HashMap<Node,Number> eccentricity_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    eccentricity_map.put(n, Calculator.getEccentricity(n, usp));
                tag_map_map.put(tag, eccentricity_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("reachability"))
            {
                HashMap<Node,Number> reachability_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    reachability_map.put(n, Calculator.getReachability(n, usp));
                tag_map_map.put(tag, reachability_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(nodeAttributeNames.contains(tag.replaceFirst(Pattern.quote("$"), ""))) // a node parameter
            {
                // Any other tag names a node attribute with its first "$" removed, so "$weight"
                // looks up "weight".
                String attribute_name = tag.replaceFirst(Pattern.quote("$"), "");
                HashMap<Node,Number> attribute_map = new HashMap<Node,Number>(totalNumVertices,1);
                // Collects the values whose text failed to parse as a number; one such value
                // switches the attribute to string mode below.
                HashSet<String> stringAttributeValues = new HashSet<String>();
                HashSet<String> attributeValues = new HashSet<String>(); // every value, numbers too
                for(Node node : graph.getVertices()) // check this node for its value corresponding to this tag
                {
                    HashMap<String,HashSet<String>> map = node.attributes;
                    // Nodes without the attribute get no value and are later reported as having
                    // none.
                    if(map != null && map.containsKey(attribute_name))
                    {
                        HashSet<String> value = map.get(attribute_name);
                        if(value != null)
                        {
                            attributeValues.addAll(value);
                            // Only the first value the set yields is used. A HashSet has no
                            // defined order, so for an attribute with several values that choice
                            // is not fixed.
                            try { attribute_map.put(node, Double.parseDouble(value.iterator().next())); }
                            catch(NumberFormatException e) { stringAttributeValues.addAll(value); }
                        }
                    }
                }
                // A single non-numeric value anywhere switches the whole attribute to string mode.
                // The second pass below then overwrites the numbers stored in the first pass for
                // every node that has a value, numbers being placed by their text among the others.
                if(stringAttributeValues.isEmpty()) // no non-numeric value was ever seen
                {
                    // All-numeric attributes keep their parsed values, and their bounds are read
                    // as numbers.
                    AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                    minMax.update(newMinMax);
                }
                else // non-numeric values were seen
                {
                    // Values "9", "10" and "low" sort as text to ["10", "9", "low"], so their
                    // nodes get 0, 1 and 2; numbers in string mode are ordered by their text, not
                    // by their value.
                    ArrayList<String> stringAttributeValuesList = new ArrayList<String>(attributeValues);
                    Collections.sort(stringAttributeValuesList); // sort String-attribute values
                    for(Node node : graph.getVertices()) // check this node for its value corresponding to this tag
                    {
                        HashMap<String,HashSet<String>> map = node.attributes;
                        if(map != null && map.containsKey(attribute_name))
                        {
                            HashSet<String> value = map.get(attribute_name);
                            if(value != null)
                                attribute_map.put(node, stringAttributeValuesList.indexOf(value.iterator().next()));
                        }
                    }
                    // Bounds are looked up in the same sorted list, so they are indexes that match
                    // the stored positions.
                    AxesMinMax newMinMax = assignStringAxesMinMax(settingsState, tag, stringAttributeValuesList);
                    minMax.update(newMinMax);
                    
                    // save string attribute names
                    stringAttributes.add(tag);
                }
                tag_map_map.put(tag, attribute_map);
            }
            else
                System.out.println("Unknown node parameter selected for assignment: "+tag);
        }
        
        // now that these parameters have been used by the position calculator, we assign these maps to a1,a2,a3 axes
        a1PositionParamValues = tag_map_map.get(settingsState.axis_1_pos_var);
        a2PositionParamValues = tag_map_map.get(settingsState.axis_2_pos_var);
        a3PositionParamValues = tag_map_map.get(settingsState.axis_3_pos_var);
        // The capacity is sized for about a third of the vertices per axis: 900 vertices give 400,
        // which HashMap rounds up to 512 buckets, holding 384 entries before resizing.
        int initialCapacity = (int)Math.round(totalNumVertices / 2.25);
        // Fresh maps on each call, so nodes from an earlier assignment never linger.
        axis1_nodes_pos = new HashMap<Node,Number>(initialCapacity);
        axis2_nodes_pos = new HashMap<Node,Number>(initialCapacity);
        axis3_nodes_pos = new HashMap<Node,Number>(initialCapacity);
        
        // cache rule values
        String axis1Rule = settingsState.axis_1_rule;
        // Local copies, because the name branch below wraps them in slashes without touching the
        // settings.
        String axis2Rule = settingsState.axis_2_rule;
        String axis3Rule = settingsState.axis_3_rule;
        
        // an axis with an empty rule becomes the left-over axis, which receives the nodes matching no other axis
        HashMap<Node,Number> leftOverNodePos = null;
        // State of the left-over axis: its node map, its position values, its bounds and the
        // variable named in messages.
        Double leftOverMin = null;
        Double leftOverMax = null;
        int leftOverAxis = 0;
        String leftOverPosParam = "";
        // When several rules are empty, each such axis is disabled but only the last becomes the
        // left-over axis. Empty rules on axes 1 and 3 leave axis 3 receiving the unmatched nodes
        // and axis 1 receiving none.
        if(settingsState.useAxis1 && axis1Rule.length() == 0)
        {
            settingsState.useAxis1 = false;
            leftOverAxis = 1;
            leftOverNodePos = this.axis1_nodes_pos;
            leftOverPosParam = settingsState.axis_1_pos_var;
            leftOverPositionParamValues = a1PositionParamValues;
            leftOverMin = minMax.axis1Min;
            leftOverMax = minMax.axis1Max;
        }
        if(settingsState.useAxis2 && axis2Rule.length() == 0)
        {
            settingsState.useAxis2 = false;
            leftOverAxis = 2;
            leftOverNodePos = this.axis2_nodes_pos;
            leftOverPosParam = settingsState.axis_2_pos_var;
            leftOverPositionParamValues = a2PositionParamValues;
            leftOverMin = minMax.axis2Min;
            leftOverMax = minMax.axis2Max;
        }
        if(settingsState.useAxis3 && axis3Rule.length() == 0)
        {
            settingsState.useAxis3 = false;
            leftOverAxis = 3;
            leftOverNodePos = this.axis3_nodes_pos;
            leftOverPosParam = settingsState.axis_3_pos_var;
            leftOverPositionParamValues = a3PositionParamValues;
            leftOverMin = minMax.axis3Min;
            leftOverMax = minMax.axis3Max;
        }
        
        // in order to handle the scenario where all axes does not have a rule, force that the a1 axis has all nodes
        if(!(settingsState.useAxis1 || settingsState.useAxis2 || settingsState.useAxis3))
        {
            // Axis 1 is enabled again with its empty rule and is also made the left-over axis, so
            // it can take both nodes matching that rule and unmatched ones.
            System.out.println("Warning: All 3 rules are empty; all nodes will be assigned to axis 'a1'!");
            leftOverAxis = 1;
            leftOverNodePos = this.axis1_nodes_pos;
            leftOverPositionParamValues = a1PositionParamValues;
            settingsState.useAxis1 = true;
            leftOverMin = minMax.axis1Min;
            leftOverMax = minMax.axis1Max;
        }
        
        // now associate each node with an axis, and remember the min/max position on each axis in a1/2/3MinNode, a1/2/3MaxNode and a1/2/3MinPos, a1/2/3MaxPos
        String axis_param = settingsState.axis_var;
        // NaN and null mean no node has been recorded yet; the null node check, not the NaN,
        // decides the first comparison.
        double a1MinPos = Double.NaN;
        double a1MaxPos = Double.NaN;
        double a2MinPos = Double.NaN;
        double a2MaxPos = Double.NaN;
        double a3MinPos = Double.NaN;
        double a3MaxPos = Double.NaN;
        double leftOverMinPos = Double.NaN;
        double leftOverMaxPos = Double.NaN;
        Node a1MinNode = null;
        Node a1MaxNode = null;
        Node a2MinNode = null;
        Node a2MaxNode = null;
        Node a3MinNode = null;
        Node a3MaxNode = null;
        Node leftOverMinNode = null;
        Node leftOverMaxNode = null;
        
        // Type branch: a node goes to the first enabled axis, in order 1, 2, 3, whose rule equals
        // its type exactly. Unlike the other branches, this one never falls back to the left-over
        // axis.
        if(axis_param.equals("type"))
        {
            HashMap<Node,String> axis_map = tag_map_map.get(axis_param);
            for(Map.Entry<Node,String> e : axis_map.entrySet())
            {
                Node node = e.getKey();
                String type = e.getValue();
                if(type != null)
                {
                    if(settingsState.useAxis1 && type.equals(axis1Rule)) // assign node to axis 1
                    {
                        Number pos = a1PositionParamValues.get(node);
                        if(pos != null)
                        {
                            double posDouble = pos.doubleValue();
                            // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                            if((minMax.axis1Min != null && minMax.axis1Min.compareTo(posDouble) > 0) || (minMax.axis1Max != null && minMax.axis1Max.compareTo(posDouble) < 0))
                                continue;
                            // A position equal to a bound is kept: with min 2 and max 5, positions
                            // 2 and 5 are placed, while 1.9 and 5.1 are skipped without a message.
                            axis1_nodes_pos.put(node, pos);
                            // The extreme nodes are remembered so their names or values can be
                            // written into the settings below.
                            if(a1MinNode == null || a1MinPos > posDouble) { a1MinNode = node; a1MinPos = posDouble; }
                            if(a1MaxNode == null || a1MaxPos < posDouble) { a1MaxNode = node; a1MaxPos = posDouble; }
                        }
                        else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_1_pos_var+"\".");
                    }
                    else if(settingsState.useAxis2 && type.equals(axis2Rule)) // assign node to axis 2
                    {
                        Number pos = a2PositionParamValues.get(node);
                        if(pos != null)
                        {
                            double posDouble = pos.doubleValue();
                            // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                            if((minMax.axis2Min != null && minMax.axis2Min.compareTo(posDouble) > 0) || (minMax.axis2Max != null && minMax.axis2Max.compareTo(posDouble) < 0))
                                continue;
                            axis2_nodes_pos.put(node, pos);
                            if(a2MinNode == null || a2MinPos > posDouble) { a2MinNode = node; a2MinPos = posDouble; }
                            if(a2MaxNode == null || a2MaxPos < posDouble) { a2MaxNode = node; a2MaxPos = posDouble; }
                        }
                        else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_2_pos_var+"\".");
                    }
                    else if(settingsState.useAxis3 && type.equals(axis3Rule)) // assign node to axis 3
                    {
                        Number pos = a3PositionParamValues.get(node);
                        if(pos != null)
                        {
                            double posDouble = pos.doubleValue();
                            // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                            if((minMax.axis3Min != null && minMax.axis3Min.compareTo(posDouble) > 0) || (minMax.axis3Max != null && minMax.axis3Max.compareTo(posDouble) < 0))
                                continue;
                            axis3_nodes_pos.put(node, pos);
                            if(a3MinNode == null || a3MinPos > posDouble) { a3MinNode = node; a3MinPos = posDouble; }
                            if(a3MaxNode == null || a3MaxPos < posDouble) { a3MaxNode = node; a3MaxPos = posDouble; }
                        }
                        else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_3_pos_var+"\".");
                    }
                    else // else, the node was not assigned to any axis
                        System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
                }
                else // else, the node was not assigned to any axis
                    System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
            }
        }
        else if(axis_param.equals("flow") || axis_param.equals("degree") || axis_param.equals("reachability"))
        {
            // For these metrics the value is truncated toward zero and tested as text, so a value
            // of 3.7 is tested as "3".
            HashMap<Node,Number> axis_map = tag_map_map.get(axis_param);
            for(Map.Entry<Node,Number> e : axis_map.entrySet())
            {
                Node node = e.getKey();
                Integer val = e.getValue().intValue();
                // A disabled axis never matches, whatever its rule says.
                boolean satisfyAxis1Rule = settingsState.useAxis1 && Calculator.evaluateBooleanRule(axis1Rule, val.toString());
                boolean satisfyAxis2Rule = settingsState.useAxis2 && Calculator.evaluateBooleanRule(axis2Rule, val.toString());
                boolean satisfyAxis3Rule = settingsState.useAxis3 && Calculator.evaluateBooleanRule(axis3Rule, val.toString());
                // A node must satisfy exactly one rule. One that satisfies two or more is treated
                // like one that satisfies none, and goes to the left-over axis when there is one.
                if(satisfyAxis1Rule && !satisfyAxis2Rule && !satisfyAxis3Rule) // assign node to axis 1
                {
                    Number pos = a1PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis1Min != null && minMax.axis1Min.compareTo(posDouble) > 0) || (minMax.axis1Max != null && minMax.axis1Max.compareTo(posDouble) < 0))
                            continue;
                        axis1_nodes_pos.put(node, pos);
                        if(a1MinNode == null || a1MinPos > posDouble) { a1MinNode = node; a1MinPos = posDouble; }
                        if(a1MaxNode == null || a1MaxPos < posDouble) { a1MaxNode = node; a1MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_1_pos_var+"\".");
                }
                else if(satisfyAxis2Rule && !satisfyAxis1Rule && !satisfyAxis3Rule) // assign node to axis 2
                {
                    Number pos = a2PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis2Min != null && minMax.axis2Min.compareTo(posDouble) > 0) || (minMax.axis2Max != null && minMax.axis2Max.compareTo(posDouble) < 0))
                            continue;
                        axis2_nodes_pos.put(node, pos);
                        if(a2MinNode == null || a2MinPos > posDouble) { a2MinNode = node; a2MinPos = posDouble; }
                        if(a2MaxNode == null || a2MaxPos < posDouble) { a2MaxNode = node; a2MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_2_pos_var+"\".");
                }
                else if(satisfyAxis3Rule && !satisfyAxis1Rule && !satisfyAxis2Rule) // assign node to axis 3
                {
                    Number pos = a3PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis3Min != null && minMax.axis3Min.compareTo(posDouble) > 0) || (minMax.axis3Max != null && minMax.axis3Max.compareTo(posDouble) < 0))
                            continue;
                        axis3_nodes_pos.put(node, pos);
                        if(a3MinNode == null || a3MinPos > posDouble) { a3MinNode = node; a3MinPos = posDouble; }
                        if(a3MaxNode == null || a3MaxPos < posDouble) { a3MaxNode = node; a3MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_3_pos_var+"\".");
                }
                else if(leftOverNodePos != null) // else, if there is a left-over case for this maping parameter, assign node to this axis
                {
                    // Left-over nodes are placed by the left-over axis's own position variable and
                    // filtered by that axis's bounds.
                    Number pos = leftOverPositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((leftOverMin != null && leftOverMin.compareTo(posDouble) > 0) || (leftOverMax != null && leftOverMax.compareTo(posDouble) < 0))
                            continue;
                        leftOverNodePos.put(node, pos);
                        if(leftOverMinNode == null || leftOverMinPos > posDouble) { leftOverMinNode = node; leftOverMinPos = posDouble; }
                        if(leftOverMaxNode == null || leftOverMaxPos < posDouble) { leftOverMaxNode = node; leftOverMaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+leftOverPosParam+"\".");
                }
                else // else, the node was not assigned to any axis
                    System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
            }
        }
        else if(axis_param.equals("clustering coefficient") || axis_param.equals("branching (nn/n)")
                || axis_param.equals("closeness") || axis_param.equals("eccentricity")
                || axis_param.equals("betweeness") || axis_param.equals("eigenvector") || axis_param.equals("PageRank"))
        {
            // For these metrics the value is tested as float text: 0.5 gives "0.5", and 0.0001
            // gives "1.0E-4", which the rule sees as is.
            HashMap<Node,Number> axis_map = tag_map_map.get(axis_param);
            for(Map.Entry<Node,Number> e : axis_map.entrySet())
            {
                Node node = e.getKey();
                Float val = e.getValue().floatValue();
                boolean satisfyAxis1Rule = settingsState.useAxis1 && Calculator.evaluateBooleanRule(axis1Rule, val.toString());
                boolean satisfyAxis2Rule = settingsState.useAxis2 && Calculator.evaluateBooleanRule(axis2Rule, val.toString());
                boolean satisfyAxis3Rule = settingsState.useAxis3 && Calculator.evaluateBooleanRule(axis3Rule, val.toString());
                if(satisfyAxis1Rule && !satisfyAxis2Rule && !satisfyAxis3Rule) // assign node to axis 1
                {
                    Number pos = a1PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis1Min != null && minMax.axis1Min.compareTo(posDouble) > 0) || (minMax.axis1Max != null && minMax.axis1Max.compareTo(posDouble) < 0))
                            continue;
                        axis1_nodes_pos.put(node, pos);
                        if(a1MinNode == null || a1MinPos > posDouble) { a1MinNode = node; a1MinPos = posDouble; }
                        if(a1MaxNode == null || a1MaxPos < posDouble) { a1MaxNode = node; a1MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_1_pos_var+"\".");
                }
                else if(satisfyAxis2Rule && !satisfyAxis1Rule && !satisfyAxis3Rule) // assign node to axis 2
                {
                    Number pos = a2PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis2Min != null && minMax.axis2Min.compareTo(posDouble) > 0) || (minMax.axis2Max != null && minMax.axis2Max.compareTo(posDouble) < 0))
                            continue;
                        axis2_nodes_pos.put(node, pos);
                        if(a2MinNode == null || a2MinPos > posDouble) { a2MinNode = node; a2MinPos = posDouble; }
                        if(a2MaxNode == null || a2MaxPos < posDouble) { a2MaxNode = node; a2MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_2_pos_var+"\".");
                }
                else if(satisfyAxis3Rule && !satisfyAxis1Rule && !satisfyAxis2Rule) // assign node to axis 3
                {
                    Number pos = a3PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis3Min != null && minMax.axis3Min.compareTo(posDouble) > 0) || (minMax.axis3Max != null && minMax.axis3Max.compareTo(posDouble) < 0))
                            continue;
                        axis3_nodes_pos.put(node, pos);
                        if(a3MinNode == null || a3MinPos > posDouble) { a3MinNode = node; a3MinPos = posDouble; }
                        if(a3MaxNode == null || a3MaxPos < posDouble) { a3MaxNode = node; a3MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_3_pos_var+"\".");
                }
                else if(leftOverNodePos != null) // else, if there is a left-over case for this maping parameter, assign node to this axis
                {
                    Number pos = leftOverPositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((leftOverMin != null && leftOverMin.compareTo(posDouble) > 0) || (leftOverMax != null && leftOverMax.compareTo(posDouble) < 0))
                            continue;
                        leftOverNodePos.put(node, pos);
                        if(leftOverMinNode == null || leftOverMinPos > posDouble) { leftOverMinNode = node; leftOverMinPos = posDouble; }
                        if(leftOverMaxNode == null || leftOverMaxPos < posDouble) { leftOverMaxNode = node; leftOverMaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+leftOverPosParam+"\".");
                }
                else // else, the node was not assigned to any axis
                    System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
            }
        }
        else if(axis_param.equals("name"))
        {
            // add regex delimiters as needed
            if(!JS_REGEX_PATTERN.matcher(axis1Rule).matches())
                axis1Rule = '/'+axis1Rule+'/';
            // "^A" becomes "/^A/", while "/^a/i" already matches the delimiter pattern and stays
            // unchanged.
            if(!JS_REGEX_PATTERN.matcher(axis2Rule).matches())
                axis2Rule = '/'+axis2Rule+'/';
            if(!JS_REGEX_PATTERN.matcher(axis3Rule).matches())
                axis3Rule = '/'+axis3Rule+'/';
            // then perform evaluation of rule-applicability on each node
            for(Node node : graph.getVertices()) // check this node for its value corresponding to this tag
            {
                // Names are tested with Calculator.evaluateRegexRule; the exactly-one-rule and
                // left-over handling match the branches above.
                boolean satisfyAxis1Rule = settingsState.useAxis1 && Calculator.evaluateRegexRule(axis1Rule, node.name);
                boolean satisfyAxis2Rule = settingsState.useAxis2 && Calculator.evaluateRegexRule(axis2Rule, node.name);
                boolean satisfyAxis3Rule = settingsState.useAxis3 && Calculator.evaluateRegexRule(axis3Rule, node.name);
                if(satisfyAxis1Rule && !satisfyAxis2Rule && !satisfyAxis3Rule) // assign node to axis 1
                {
                    Number pos = a1PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis1Min != null && minMax.axis1Min.compareTo(posDouble) > 0) || (minMax.axis1Max != null && minMax.axis1Max.compareTo(posDouble) < 0))
                            continue;
                        axis1_nodes_pos.put(node, pos);
                        if(a1MinNode == null || a1MinPos > posDouble) { a1MinNode = node; a1MinPos = posDouble; }
                        if(a1MaxNode == null || a1MaxPos < posDouble) { a1MaxNode = node; a1MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_1_pos_var+"\".");
                }
                else if(satisfyAxis2Rule && !satisfyAxis1Rule && !satisfyAxis3Rule) // assign node to axis 2
                {
                    Number pos = a2PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis2Min != null && minMax.axis2Min.compareTo(posDouble) > 0) || (minMax.axis2Max != null && minMax.axis2Max.compareTo(posDouble) < 0))
                            continue;
                        axis2_nodes_pos.put(node, pos);
                        if(a2MinNode == null || a2MinPos > posDouble) { a2MinNode = node; a2MinPos = posDouble; }
                        if(a2MaxNode == null || a2MaxPos < posDouble) { a2MaxNode = node; a2MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_2_pos_var+"\".");
                }
                else if(satisfyAxis3Rule && !satisfyAxis1Rule && !satisfyAxis2Rule) // assign node to axis 3
                {
                    Number pos = a3PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis3Min != null && minMax.axis3Min.compareTo(posDouble) > 0) || (minMax.axis3Max != null && minMax.axis3Max.compareTo(posDouble) < 0))
                            continue;
                        axis3_nodes_pos.put(node, pos);
                        if(a3MinNode == null || a3MinPos > posDouble) { a3MinNode = node; a3MinPos = posDouble; }
                        if(a3MaxNode == null || a3MaxPos < posDouble) { a3MaxNode = node; a3MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_3_pos_var+"\".");
                }
                else if(leftOverNodePos != null) // else, if there is a left-over case for this mapping parameter, assign node to this axis
                {
                    Number pos = leftOverPositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((leftOverMin != null && leftOverMin.compareTo(posDouble) > 0) || (leftOverMax != null && leftOverMax.compareTo(posDouble) < 0))
                            continue;
                        leftOverNodePos.put(node, pos);
                        if(leftOverMinNode == null || leftOverMinPos > posDouble) { leftOverMinNode = node; leftOverMinPos = posDouble; }
                        if(leftOverMaxNode == null || leftOverMaxPos < posDouble) { leftOverMaxNode = node; leftOverMaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+leftOverPosParam+"\".");
                }
                else // else, the node was not assigned to any axis
                    System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
            }
        }
        else if(nodeAttributeNames.contains(axis_param.replaceFirst(Pattern.quote("$"), ""))) // a node parameter
        {
            // The axis variable loses its first "$" so it matches the stored attribute key.
            axis_param = axis_param.replaceFirst(Pattern.quote("$"), "");
            for(Node node : graph.getVertices()) // check this node for its value corresponding to this tag
            {
                // Only nodes that carry the attribute are considered; nodes without it are neither
                // placed nor reported.
                HashMap<String,HashSet<String>> map = node.attributes;
                if(map != null && map.containsKey(axis_param))
                {
                    HashSet<String> value = map.get(axis_param);
                    // Each rule sees, as text, the first value the node's set yields.
                    boolean satisfyAxis1Rule = settingsState.useAxis1 && Calculator.evaluateBooleanRule(axis1Rule, value.iterator().next());
                    boolean satisfyAxis2Rule = settingsState.useAxis2 && Calculator.evaluateBooleanRule(axis2Rule, value.iterator().next());
                    boolean satisfyAxis3Rule = settingsState.useAxis3 && Calculator.evaluateBooleanRule(axis3Rule, value.iterator().next());
                    if(value != null)
                    {
                        if(satisfyAxis1Rule && !satisfyAxis2Rule && !satisfyAxis3Rule) // assign node to axis 1
                        {
                            Number pos = a1PositionParamValues.get(node);
                            if(pos != null)
                            {
                                double posDouble = pos.doubleValue();
                                // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                                if((minMax.axis1Min != null && minMax.axis1Min.compareTo(posDouble) > 0) || (minMax.axis1Max != null && minMax.axis1Max.compareTo(posDouble) < 0))
                                    continue;
                                axis1_nodes_pos.put(node, pos);
                                if(a1MinNode == null || a1MinPos > posDouble) { a1MinNode = node; a1MinPos = posDouble; }
                                if(a1MaxNode == null || a1MaxPos < posDouble) { a1MaxNode = node; a1MaxPos = posDouble; }
                            }
                            else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_1_pos_var+"\".");
                        }
                        else if(satisfyAxis2Rule && !satisfyAxis1Rule && !satisfyAxis3Rule) // assign node to axis 2
                        {
                            Number pos = a2PositionParamValues.get(node);
                            if(pos != null)
                            {
                                double posDouble = pos.doubleValue();
                                // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                                if((minMax.axis2Min != null && minMax.axis2Min.compareTo(posDouble) > 0) || (minMax.axis2Max != null && minMax.axis2Max.compareTo(posDouble) < 0))
                                    continue;
                                axis2_nodes_pos.put(node, pos);
                                if(a2MinNode == null || a2MinPos > posDouble) { a2MinNode = node; a2MinPos = posDouble; }
                                if(a2MaxNode == null || a2MaxPos < posDouble) { a2MaxNode = node; a2MaxPos = posDouble; }
                            }
                            else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_2_pos_var+"\".");
                        }
                        else if(satisfyAxis3Rule && !satisfyAxis1Rule && !satisfyAxis2Rule) // assign node to axis 3
                        {
                            Number pos = a3PositionParamValues.get(node);
                            if(pos != null)
                            {
                                double posDouble = pos.doubleValue();
                                // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                                if((minMax.axis3Min != null && minMax.axis3Min.compareTo(posDouble) > 0) || (minMax.axis3Max != null && minMax.axis3Max.compareTo(posDouble) < 0))
                                    continue;
                                axis3_nodes_pos.put(node, pos);
                                if(a3MinNode == null || a3MinPos > posDouble) { a3MinNode = node; a3MinPos = posDouble; }
                                if(a3MaxNode == null || a3MaxPos < posDouble) { a3MaxNode = node; a3MaxPos = posDouble; }
                            }
                            else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_3_pos_var+"\".");
                        }
                        else if(leftOverNodePos != null) // else, if there is a left-over case for this mapping parameter, assign node to this axis
                        {
                            Number pos = leftOverPositionParamValues.get(node);
                            if(pos != null)
                            {
                                double posDouble = pos.doubleValue();
                                // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                                if((leftOverMin != null && leftOverMin.compareTo(posDouble) > 0) || (leftOverMax != null && leftOverMax.compareTo(posDouble) < 0))
                                    continue;
                                leftOverNodePos.put(node, pos);
                                if(leftOverMinNode == null || leftOverMinPos > posDouble) { leftOverMinNode = node; leftOverMinPos = posDouble; }
                                if(leftOverMaxNode == null || leftOverMaxPos < posDouble) { leftOverMaxNode = node; leftOverMaxPos = posDouble; }
                            }
                            else System.out.println("Node \""+node.name+"\" does not have a value for \""+leftOverPosParam+"\".");
                        }
                        else // else, the node was not assigned to any axis
                            System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
                    }
                }
            }
        }
        else
            System.out.println("Unknown parameter selected for axis assignment: "+axis_param);
        // update left-over axis min/max nodes (if any )
        switch(leftOverAxis)
        {
            // The left-over axis's extremes were tracked in the leftOver variables, so they are
            // merged into that axis's own values here, because the state update below reads only
            // the a1/a2/a3 values. When no axis is enabled, axis 1 is both the left-over axis and
            // a rule axis, so it may hold extremes of its own. With no left-over axis (0), nothing
            // changes.
            case 1:
                if(leftOverMinNode != null && (a1MinNode == null || a1MinPos > leftOverMinPos)) { a1MinNode=leftOverMinNode; a1MinPos=leftOverMinPos; }
                if(leftOverMaxNode != null && (a1MaxNode == null || a1MaxPos < leftOverMaxPos)) { a1MaxNode=leftOverMaxNode; a1MaxPos=leftOverMaxPos; }
                break;
            // Axis 2 or 3 as the left-over axis was disabled as a rule axis, so it holds no
            // extremes of its own and the left-over extremes replace them outright.
            case 2: a2MinNode=leftOverMinNode; a2MinPos=leftOverMinPos; a2MaxNode=leftOverMaxNode; a2MaxPos=leftOverMaxPos; break;
            case 3: a3MinNode=leftOverMinNode; a3MinPos=leftOverMinPos; a3MaxNode=leftOverMaxNode; a3MaxPos=leftOverMaxPos; break;
        }
        
        // update state's axis min/max values with the computed min,max values for its corresponding position variables
        if(!axis1_nodes_pos.isEmpty()) // position values on axis 1 exist
        {
            // Bounds are written back only when they are automatic or blank, so bounds the user
            // typed survive. A null auto flag combined with null text writes nothing.
            boolean updateStateA1Min = (settingsState.autoA1Min != null && settingsState.autoA1Min == true) || (settingsState.a1Min != null && settingsState.a1Min.isEmpty());
            boolean updateStateA1Max = (settingsState.autoA1Max != null && settingsState.autoA1Max == true) || (settingsState.a1Max != null && settingsState.a1Max.isEmpty());
        	// A string-valued axis gets the text of its extreme nodes, the name for "name" and
        	// otherwise the first attribute value, so the user sees "apple" rather than index 0.
        	if(stringAttributes.contains(settingsState.axis_1_pos_var))
            {
        	    if("name".equals(settingsState.axis_1_pos_var)) // pseudo-param 'name' of type string
        	    {
        	        if(updateStateA1Min)
                        settingsState.a1Min = a1MinNode.name;
        	        if(updateStateA1Max)
                        settingsState.a1Max = a1MaxNode.name;
        	    }
        	    else // a real (non-pseudo) attribute
        	    {
        	        if(updateStateA1Min)
        	            settingsState.a1Min = a1MinNode.attributes.get(settingsState.axis_1_pos_var.replaceFirst(Pattern.quote("$"), "")).iterator().next();
        	        if(updateStateA1Max)
        	            settingsState.a1Max = a1MaxNode.attributes.get(settingsState.axis_1_pos_var.replaceFirst(Pattern.quote("$"), "")).iterator().next();
        	    }
            }
        else
        {
            // A numeric axis gets Double.toString text, so 3.0 becomes "3.0"; NaN or infinite
            // extremes are not written.
            if(!Double.isNaN(a1MinPos) && !Double.isInfinite(a1MinPos) && updateStateA1Min)
                settingsState.a1Min = Double.toString(a1MinPos);
            if(!Double.isNaN(a1MaxPos) && !Double.isInfinite(a1MaxPos) && updateStateA1Max)
                settingsState.a1Max = Double.toString(a1MaxPos);
        }
        }
        if(!axis2_nodes_pos.isEmpty()) // position values on axis 2 exist
        {
            boolean updateStateA2Min = (settingsState.autoA2Min != null && settingsState.autoA2Min == true) || (settingsState.a2Min != null && settingsState.a2Min.isEmpty());
            boolean updateStateA2Max = (settingsState.autoA2Max != null && settingsState.autoA2Max == true) || (settingsState.a2Max != null && settingsState.a2Max.isEmpty());
        	if(stringAttributes.contains(settingsState.axis_2_pos_var))
            {
        		if("name".equals(settingsState.axis_2_pos_var)) // pseudo-param 'name' of type string
        		{
        	        if(updateStateA2Min)
                        settingsState.a2Min = a2MinNode.name;
        	        if(updateStateA2Max)
                        settingsState.a2Max = a2MaxNode.name;
        		}
        		else // a real (non-pseudo) attribute
        		{
        	        if(updateStateA2Min)
                        settingsState.a2Min = a2MinNode.attributes.get(settingsState.axis_2_pos_var.replaceFirst(Pattern.quote("$"), "")).iterator().next();
        	        if(updateStateA2Max)
                        settingsState.a2Max = a2MaxNode.attributes.get(settingsState.axis_2_pos_var.replaceFirst(Pattern.quote("$"), "")).iterator().next();
        		}
            }
        else
        {
            if(!Double.isNaN(a2MinPos) && !Double.isInfinite(a2MinPos) && updateStateA2Min)
                settingsState.a2Min = Double.toString(a2MinPos);
            if(!Double.isNaN(a2MaxPos) && !Double.isInfinite(a2MaxPos) && updateStateA2Max)
                settingsState.a2Max = Double.toString(a2MaxPos);
        }
        }
        if(!axis3_nodes_pos.isEmpty()) // position values on axis 3 exist
        {
            boolean updateStateA3Min = (settingsState.autoA3Min != null && settingsState.autoA3Min == true) || (settingsState.a3Min != null && settingsState.a3Min.isEmpty());
            boolean updateStateA3Max = (settingsState.autoA3Max != null && settingsState.autoA3Max == true) || (settingsState.a3Max != null && settingsState.a3Max.isEmpty());
        	if(stringAttributes.contains(settingsState.axis_3_pos_var))
            {
        		if("name".equals(settingsState.axis_3_pos_var)) // pseudo-param 'name' of type string
        		{
        	        if(updateStateA3Min)
                        settingsState.a3Min = a3MinNode.name;
        	        if(updateStateA3Max)
                        settingsState.a3Max = a3MaxNode.name;
        		}
        		else // a real (non-pseudo) attribute
        		{
        	        if(updateStateA3Min)
                        settingsState.a3Min = a3MinNode.attributes.get(settingsState.axis_3_pos_var.replaceFirst(Pattern.quote("$"), "")).iterator().next();
        	        if(updateStateA3Max)
                        settingsState.a3Max = a3MaxNode.attributes.get(settingsState.axis_3_pos_var.replaceFirst(Pattern.quote("$"), "")).iterator().next();
        		}
            }
        else
        {
            if(!Double.isNaN(a3MinPos) && !Double.isInfinite(a3MinPos) && updateStateA3Min)
                settingsState.a3Min = Double.toString(a3MinPos);
            if(!Double.isNaN(a3MaxPos) && !Double.isInfinite(a3MaxPos) && updateStateA3Max)
                settingsState.a3Max = Double.toString(a3MaxPos);
        }
        }
    }

	/**
	 * Recomputes positions from the graph only when a file path is set, and otherwise reuses the
	 * maps from setNodePositions. It then picks the rank or raw maps, applies the format rules to
	 * the placed nodes and recomputes the axis bounds. It returns the factory's validation result
	 * for the rule lines, or null when there are no rules, and must run before draw(), because the
	 * worker reads what it prepares.
	 */
	public HashMap<Integer, HashSet<Integer>> updateCoordinateAndAppearance(MyColorPalette highlightPalette)
	{
		if (filePath != null) {
			assignAxisAndPosition(settingsState);
			
			// Ranks are derived here, so switching rank-order mode later needs no recomputation of
			// the metrics.
			this.axis1_nodes_rank = rankNodes(this.axis1_nodes_pos);
			this.axis2_nodes_rank = rankNodes(this.axis2_nodes_pos);
			this.axis3_nodes_rank = rankNodes(this.axis3_nodes_pos);
		}
		
		// rankOrderPos is unboxed here, so it must not be null; updateAxesMinMax and
		// drawNodeShapes both accept a null flag.
		if (settingsState.rankOrderPos) {
			axis1_nodes_pos_ref = axis1_nodes_rank;
			axis2_nodes_pos_ref = axis2_nodes_rank;
			axis3_nodes_pos_ref = axis3_nodes_rank;
		} else {
			axis1_nodes_pos_ref = axis1_nodes_pos;
			axis2_nodes_pos_ref = axis2_nodes_pos;
			axis3_nodes_pos_ref = axis3_nodes_pos;
		}
		
		// Only placed nodes go to the rule factory; load factor 1 with the summed size avoids
		// rehashing.
		HashSet<Node> nodesWithCoords = new HashSet<Node>(axis1_nodes_pos_ref.size()+axis2_nodes_pos_ref.size()+axis3_nodes_pos_ref.size(), 1.0F);
		nodesWithCoords.addAll(axis1_nodes_pos_ref.keySet());
		nodesWithCoords.addAll(axis2_nodes_pos_ref.keySet());
		nodesWithCoords.addAll(axis3_nodes_pos_ref.keySet());
		
		HashMap<Integer, HashSet<Integer>> erroneousLineNumbers = null;
		
		if(settingsState.formatRules != null && settingsState.formatRules.trim().length() > 0)
		{
			FormatRulePropertiesFactory factory = new FormatRulePropertiesFactory(this.getGraph(), this.getNamesToNodesHashMap(), highlightPalette, nodesWithCoords);
			// The rules are one per line, and validate reports the erroneous lines back to the
			// caller through the returned map.
			String[] ruleLines = settingsState.formatRules.split("\n");
			erroneousLineNumbers = factory.validate(ruleLines);
			edgesHighlightCanvasProperties = factory.getEdgesHighlightCanvasProperties();
			nodesHighlightCanvasProperties = factory.getNodesHighlightCanvasProperties();
		}
		else
		{
			// With no rules, highlights from an earlier run are dropped.
			edgesHighlightCanvasProperties = new HashMap<Edge, FormatRuleProperties>();
			nodesHighlightCanvasProperties = new HashMap<Node, FormatRuleProperties>();
		}
		
		// Bounds come last because they read the maps chosen above.
		updateAxesMinMax();
		
		return erroneousLineNumbers;
	}
	
	/**
	 * Recomputes the per-axis and global position bounds from the maps the drawing uses, seeded by
	 * numeric user bounds where they apply. For ribbons it also widens the bounds so that the span
	 * of every node fits.
	 */
	private void updateAxesMinMax()
	{
		
		this.minPosition = Double.POSITIVE_INFINITY;
		this.maxPosition = Double.NEGATIVE_INFINITY;
		
		this.minPositionAxis1 = Double.POSITIVE_INFINITY;
		this.maxPositionAxis1 = Double.NEGATIVE_INFINITY;
		
		this.minPositionAxis2 = Double.POSITIVE_INFINITY;
		this.maxPositionAxis2 = Double.NEGATIVE_INFINITY;
		
		this.minPositionAxis3 = Double.POSITIVE_INFINITY;
		this.maxPositionAxis3 = Double.NEGATIVE_INFINITY;
		
		// User bounds seed the per-axis bounds only in raw mode, and only for axes that are
		// neither normalized nor string-valued. A user min of 0 with node positions from 3 to 8
		// gives an axis from 0 to 8; if that is the only populated axis, the lowest node sits at
		// 3/8 of the plottable length.
		if (settingsState.rankOrderPos == null || !settingsState.rankOrderPos) {
			if ((settingsState.normalizePosAxis1 == null || !settingsState.normalizePosAxis1) && !stringAttributes.contains(settingsState.axis_1_pos_var)) {
				if (settingsState.autoA1Min != null && !settingsState.autoA1Min && settingsState.a1Min != null) {
					String threshold = settingsState.a1Min.trim();
					if (!threshold.isEmpty()) {
						try {
							// Text that does not parse prints the exception message and leaves
							// that side at its infinite start value.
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
		
		// Positions can only widen the seeded bounds: a seeded max of 5 with a node at 7 ends at
		// 7. NaN and infinite positions are ignored here, as drawNodeShapes also skips them.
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
		
		// An empty axis keeps +inf/-inf, which drop out of these min and max unless every axis is
		// empty.
		minPosition = Math.min(Math.min(minPositionAxis1.doubleValue(), minPositionAxis2.doubleValue()), minPositionAxis3.doubleValue());
		maxPosition = Math.max(Math.max(maxPositionAxis1.doubleValue(), maxPositionAxis2.doubleValue()), maxPositionAxis3.doubleValue());
		
		// widen the axis bounds so that the spans of the nodes fit on each axis
		if (settingsState.edgeType != null && settingsState.edgeType.intValue() == 3)
		{
			double axis1_range = 0.0;
			double axis2_range = 0.0;
			double axis3_range = 0.0;
			
			// Span widths are relative to the range the node will be scaled by: the axis's own
			// range for normalized axes, the global range otherwise.
			if (settingsState.normalizePosAxis1 != null && settingsState.normalizePosAxis1) {
				axis1_range = Math.abs(maxPositionAxis1.doubleValue() - minPositionAxis1.doubleValue());
			} else {
				axis1_range = Math.abs(maxPosition.doubleValue() - minPosition.doubleValue());
			}
			
			if (settingsState.normalizePosAxis2 != null && settingsState.normalizePosAxis2) {
				axis2_range = Math.abs(maxPositionAxis2.doubleValue() - minPositionAxis2.doubleValue());
			} else {
				axis2_range = Math.abs(maxPosition.doubleValue() - minPosition.doubleValue());
			}
			
			if (settingsState.normalizePosAxis3 != null && settingsState.normalizePosAxis3) {
				axis3_range = Math.abs(maxPositionAxis3.doubleValue() - minPositionAxis3.doubleValue());
			} else {
				axis3_range = Math.abs(maxPosition.doubleValue() - minPosition.doubleValue());
			}
			
			// Nodes at 0 and 10, both with span 0.2, in a range of 10: the first pass gives bounds
			// -1 and 11. Then absoluteRange = 10 / (1 - 0.2) = 12.5, and the bounds become -1.25
			// and 11.25, a range of 12.5 in which 0.2 × 12.5 = 2.5 is exactly the width of each
			// end node's ribbon.
			if (axis1_range > 0.0)
			{
				Node minNode = null;
				Node maxNode = null;
				
				Double minPos = null;
				Double maxPos = null;
				
				Double absoluteRange = null;

				for (Map.Entry<Node,Number> entry : axis1_nodes_pos_ref.entrySet()) {
					Node node = entry.getKey();
					double pos = entry.getValue().doubleValue();
					// Nodes without a span do not widen the bounds.
					Double span = node.getRelativeSpan();
					
					if (span != null)
					{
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
				
				// The min and max nodes are those whose span edge pushed past the current bound;
				// both exist only if both ends were pushed.
				if (minNode != null && maxNode != null)
				{
					double minSpan = minNode.getRelativeSpan();
					double maxSpan = maxNode.getRelativeSpan();
					
					// Solves for the total range R such that the interval from minPos -
					// minSpan·R/2 to maxPos + maxSpan·R/2 has length R.
					absoluteRange = (maxPos - minPos) / (1.0 - ((minSpan + maxSpan) / 2.0));
					
					// A non-positive result, as when the two spans add up to 2 or more, keeps the
					// first-pass bounds.
					if (absoluteRange > 0.0)
					{
						minPositionAxis1 = minPos - ((minSpan * absoluteRange) / 2.0);
						maxPositionAxis1 = maxPos + ((maxSpan * absoluteRange) / 2.0);
					}
				}
				
				// The fallback scale shrinks ribbons to fit the first-pass bounds: spans of 1.2 on
				// nodes at 0 and 10 give bounds of -6 and 16 and a scale of 10 / 22 ≈ 0.45.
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
			
			// The global bounds are recomputed from the widened per-axis bounds.
			minPosition = Math.min(Math.min(minPositionAxis1.doubleValue(), minPositionAxis2.doubleValue()), minPositionAxis3.doubleValue());
			maxPosition = Math.max(Math.max(maxPositionAxis1.doubleValue(), maxPositionAxis2.doubleValue()), maxPositionAxis3.doubleValue());
		}
	}
	
	/**
	 * Installs externally computed positions. Ranks are derived from them, the maps the drawing
	 * reads point at the raw maps whatever rankOrderPos says, the bounds are recomputed, and
	 * automatic or blank bound texts in the settings receive the results.
	 */
	public void setNodePositions(HashMap<Node, Number> axis1_nodes_pos, HashMap<Node, Number> axis2_nodes_pos, HashMap<Node, Number> axis3_nodes_pos)
	{
		this.axis1_nodes_rank = rankNodes(axis1_nodes_pos);
		this.axis2_nodes_rank = rankNodes(axis2_nodes_pos);
		this.axis3_nodes_rank = rankNodes(axis3_nodes_pos);
		
		this.axis1_nodes_pos = axis1_nodes_pos;
		this.axis2_nodes_pos = axis2_nodes_pos;
		this.axis3_nodes_pos = axis3_nodes_pos;
		
		axis1_nodes_pos_ref = axis1_nodes_pos;
		axis2_nodes_pos_ref = axis2_nodes_pos;
		axis3_nodes_pos_ref = axis3_nodes_pos;
		updateAxesMinMax();
		
		// Number text is written as is: a bound of 3.0 becomes "3.0", and an empty axis with no
		// seeded bound writes its infinite start value as "Infinity".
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
		// A copy of the keys, so sorting them leaves the map itself untouched.
		ArrayList<Node> nodes = new ArrayList<Node>(nodes_pos_map.keySet());
		int numNodes = nodes.size();
		ArrayList<Number> positions_sorted = new ArrayList<Number>(positions);
		// Ascending by Calculator.NUMBER_COMPARATOR; index i of this list stands for rank i + 1.
		Collections.sort(positions_sorted, Calculator.NUMBER_COMPARATOR);
		
		// rank each node
		HashMap<Node, Number> node_rank_map = new HashMap<Node, Number>(numNodes, 1.0f);
		// Ranks already handed out, so tied positions get consecutive ranks instead of the same
		// one.
		HashSet<Integer> sortedArrayIndexUsed = new HashSet<Integer>(numNodes, 1.0f);
		
		// sort alphabetically so that the node with smaller name takes smaller rank when they tie  
		Collections.sort(nodes,Calculator.NODE_NAME_COMPARATOR);
		
		// A at 5, B at 3 and C at 5 sort to [3, 5, 5]; in name order, A takes rank 2, B rank 1,
		// and C finds rank 2 taken and gets 3. Matching uses Number.equals, so an Integer 5 does
		// not match a Double 5.0, and the nested loop costs about n² steps for n nodes.
		for (Node node : nodes) {
			Number pos = nodes_pos_map.get(node);
			
            for (int i = 0; i < numNodes; i++) {
                if (positions_sorted.get(i).equals(pos)) {
                    int rank = i + 1;
                    if (! sortedArrayIndexUsed.contains(rank)) {
                    	node_rank_map.put(node, rank);
                    	sortedArrayIndexUsed.add(rank);
                        break;
                    }
                }
            }
        }
		return node_rank_map;
	}
		
	/**
	 * The first map that contains the node decides; -1 marks a node on no axis, whose point
	 * lookups later return null.
	 */
	private int getAxis(Node node) {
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
	 * A circle of the given radius centered on the point, as the bounding square Ellipse2D
	 * expects.
	 */
	private Ellipse2D.Double makeCircle(Point2D.Double origin, double radius) {
		double diameter = 2 * radius;
		return new Ellipse2D.Double(
				origin.x - radius, origin.y - radius, diameter, diameter);
	}
	
	/**
	 * Unknown axis numbers, including -1, count as not cloned.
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

/////////////////////////////////////////////////////////////////////////
    
    private void updateAxesPositionsAndSizes()
    {
        // Recomputes all axis geometry from the panel size: the center, the axis and arm lengths,
        // the tips of single or cloned axes, the plottable segments, the click circles and the
        // label arm bounds. The worker reads these fields, so draw() calls this first.
        double panelwidth = this.getWidth();
        double panelheight = this.getHeight();
        double center_x = panelwidth/2;
        double center_y = panelheight/2;
        
        origin = new Point2D.Double(center_x, center_y);
        
        //Update all axes positions and lengths
        //  Work with the shorter of panelwidth or panelheight
        axis_length = AXIS_RADIUS * Math.min(panelwidth, panelheight);
        firstThirdArmGap = FIRST_THIRD_ARM_GAP_P * Math.min(panelwidth, panelheight);
        thirdArmLength = THIRD_ARM_LENGTH_P * Math.min(panelwidth, panelheight);
        
        //Divide the total available axis_length into not plottable sections and
        //  plottable sections
        axis_length_from_origin_not_plottable = PROPORTION_OF_AXIS_NOT_PLOTTABLE_FROM_AXIS_ORIGIN * axis_length;
        axis_length_from_tip_not_plottable = PROPORTION_OF_AXIS_NOT_PLOTTABLE_FROM_AXIS_TIP * axis_length;
        // For a 600 by 400 panel: center (300, 200), axis length 160, 16 px reserved at each end
        // and 128 px plottable.
        axis_length_plottable = axis_length - axis_length_from_origin_not_plottable - axis_length_from_tip_not_plottable;
        
        //All three axes are equally spaced
        double shorter_length = (axis_length/2);
        double longer_length = (axis_length/2)*Math.sqrt(3);

        // The axes are 120 degrees apart: axis 1 goes straight up to (300, 40), axis 2 down and
        // right to about (438.6, 280), and axis 3 down and left to about (161.4, 280), using half
        // and sqrt(3)/2 of the length for the two lower tips.
        Point2D.Double axis1Tip_single = new Point2D.Double(center_x, center_y - axis_length);
        Point2D.Double axis2Tip_single = new Point2D.Double(center_x + longer_length , center_y + shorter_length);
        Point2D.Double axis3Tip_single = new Point2D.Double(center_x -longer_length, center_y + shorter_length);
        
        //A cloned axis is split into two tips, rotated to either side of the single axis
        
        //The first axis
        if (axis1Cloned)
        {
            //Components of the rotated axis along and across the single axis
            double b = axis_length*Math.cos(CLONE_AXIS_SHIFT_ANGLE);
            // With a length of 160 the two components are about 153.8 and 44.1, and the resulting
            // tip again lies 160 from the origin, turned by the shift angle.
            double a = axis_length*Math.sin(CLONE_AXIS_SHIFT_ANGLE);
            Point2D.Double pt_b = getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_single, b);
            // Direction -1 puts A counter-clockwise of the single axis and 1 puts B clockwise, so
            // for axis 1, which points up, A lies to the left and B to the right.
            axis1Tip_A = getPointPerpendicularToLine(origin, pt_b, a, -1);
            axis1Tip_B = getPointPerpendicularToLine(origin, pt_b, a, 1);
        }
        else
        {
            axis1Tip_A = axis1Tip_single;
            axis1Tip_B = axis1Tip_single;
        }
                    
        if (axis2Cloned)
        {
            double b = axis_length*Math.cos(CLONE_AXIS_SHIFT_ANGLE);
            double a = axis_length*Math.sin(CLONE_AXIS_SHIFT_ANGLE);            
            //Calculate new tip for second axis
            Point2D.Double pt_b = getPointBasedOnDistanceFromStartPoint(origin, axis2Tip_single, b);
            axis2Tip_A = getPointPerpendicularToLine(origin, pt_b, a, -1);
            axis2Tip_B = getPointPerpendicularToLine(origin, pt_b, a, 1);
        }
        else
        {
            axis2Tip_A = axis2Tip_single;
            axis2Tip_B = axis2Tip_single;
        }
        
        if (axis3Cloned)
        {
            double b = axis_length*Math.cos(CLONE_AXIS_SHIFT_ANGLE);
            double a = axis_length*Math.sin(CLONE_AXIS_SHIFT_ANGLE);                        
            //Calculate new tip for axis 3
            Point2D.Double pt_b = getPointBasedOnDistanceFromStartPoint(origin, axis3Tip_single, b);
            axis3Tip_A = getPointPerpendicularToLine(origin, pt_b, a, -1);
            axis3Tip_B = getPointPerpendicularToLine(origin, pt_b, a, 1);
        }
        else
        {
            axis3Tip_A = axis3Tip_single;
            axis3Tip_B = axis3Tip_single;
        }

        //Update plottable regions of the axes
        axis1MinPointA = getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_A, axis_length_from_origin_not_plottable);
        axis1MaxPointA = getPointBasedOnDistanceFromStartPoint(axis1Tip_A, origin, axis_length_from_tip_not_plottable);
        axis2MinPointA = getPointBasedOnDistanceFromStartPoint(origin, axis2Tip_A, axis_length_from_origin_not_plottable);           
        axis2MaxPointA = getPointBasedOnDistanceFromStartPoint(axis2Tip_A, origin, axis_length_from_tip_not_plottable);
        axis3MinPointA = getPointBasedOnDistanceFromStartPoint(origin, axis3Tip_A, axis_length_from_origin_not_plottable);
        axis3MaxPointA = getPointBasedOnDistanceFromStartPoint(axis3Tip_A, origin, axis_length_from_tip_not_plottable);
        
        //Only cloned axes have a B plottable region
        axis1MinPointB = null;
        axis1MaxPointB = null;
        axis2MinPointB = null;
        axis2MaxPointB = null;
        axis3MinPointB = null;
        axis3MaxPointB = null;
        
        if (axis1Cloned)
        {
            axis1MinPointB = getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_B, axis_length_from_origin_not_plottable);
            axis1MaxPointB = getPointBasedOnDistanceFromStartPoint(axis1Tip_B, origin, axis_length_from_tip_not_plottable);            
        }
        if (axis2Cloned)
        {
            axis2MinPointB = getPointBasedOnDistanceFromStartPoint(origin, axis2Tip_B, axis_length_from_origin_not_plottable);           
            axis2MaxPointB = getPointBasedOnDistanceFromStartPoint(axis2Tip_B, origin, axis_length_from_tip_not_plottable);            
        }
        if (axis3Cloned)
        {
            axis3MinPointB = getPointBasedOnDistanceFromStartPoint(origin, axis3Tip_B, axis_length_from_origin_not_plottable);
            axis3MaxPointB = getPointBasedOnDistanceFromStartPoint(axis3Tip_B, origin, axis_length_from_tip_not_plottable);            
        }
                
//Update the click area positions
        //These are the origins of each click area
        axis1ClickAreaOriginA = getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_A, axis_length + AXIS_TIP_MOUSE_CIRCLE_RADIUS);
        // The circle's center lies 10 px beyond the tip, 170 px from the origin for a length of
        // 160, so the circle's inner edge touches the tip.
        axis1ClickAreaA = makeCircle(axis1ClickAreaOriginA, AXIS_TIP_MOUSE_CIRCLE_RADIUS);
        axis2ClickAreaOriginA = getPointBasedOnDistanceFromStartPoint(origin, axis2Tip_A, axis_length + AXIS_TIP_MOUSE_CIRCLE_RADIUS);
        axis2ClickAreaA = makeCircle(axis2ClickAreaOriginA, AXIS_TIP_MOUSE_CIRCLE_RADIUS);
        axis3ClickAreaOriginA = getPointBasedOnDistanceFromStartPoint(origin, axis3Tip_A, axis_length + AXIS_TIP_MOUSE_CIRCLE_RADIUS);
        axis3ClickAreaA = makeCircle(axis3ClickAreaOriginA, AXIS_TIP_MOUSE_CIRCLE_RADIUS);
        
        if (axis1Cloned)
        {
            axis1ClickAreaOriginB = getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_B, axis_length + AXIS_TIP_MOUSE_CIRCLE_RADIUS);
            axis1ClickAreaB = makeCircle(axis1ClickAreaOriginB, AXIS_TIP_MOUSE_CIRCLE_RADIUS);
        }
        if (axis2Cloned)
        {
            axis2ClickAreaOriginB = getPointBasedOnDistanceFromStartPoint(origin, axis2Tip_B, axis_length + AXIS_TIP_MOUSE_CIRCLE_RADIUS);
            axis2ClickAreaB = makeCircle(axis2ClickAreaOriginB, AXIS_TIP_MOUSE_CIRCLE_RADIUS);
        }
        if (axis3Cloned)
        {
            axis3ClickAreaOriginB = getPointBasedOnDistanceFromStartPoint(origin, axis3Tip_B, axis_length + AXIS_TIP_MOUSE_CIRCLE_RADIUS);
            axis3ClickAreaB = makeCircle(axis3ClickAreaOriginB, AXIS_TIP_MOUSE_CIRCLE_RADIUS);
        }
        
        // Label arms end at the outermost x of the two lower axes, taking the further half when an
        // axis is cloned.
        labelHorizontalArmMinX = (int)Math.min(axis3Tip_A.x, axis3Tip_B.x);
        labelHorizontalArmMaxX = (int)Math.max(axis2Tip_A.x, axis2Tip_B.x);
        
        //Leave a 5% margin below the lower axis tips
        labelVerticalArmMaxY = (int)(Math.max(axis2Tip_B.y, axis3Tip_A.y) * 1.05f);
    }
    
    private ArrayList<Shape> createAxesShapes()
    {
        // Builds one line per axis half, the A half always and the B half only when cloned. The
        // lines start 6% of the axis length out from the origin, 9.6 px for a length of 160, so
        // the axes do not meet at the center.
        ArrayList<Shape> shapes = new ArrayList<>();
        //axisDistanceFromOrigin sets how far out from the origin we 
        //  start drawing
        double axisDistanceFromOrigin = 0.06 * axis_length;

        //Axis A always exists, axis B only when the axis is cloned
        shapes.add(new Line2D.Double(getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_A, axisDistanceFromOrigin), axis1Tip_A));
        if (axis1Cloned)
        {
            shapes.add(new Line2D.Double(getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_B, axisDistanceFromOrigin), axis1Tip_B));
        }   
        shapes.add(new Line2D.Double(getPointBasedOnDistanceFromStartPoint(origin, axis2Tip_A, axisDistanceFromOrigin), axis2Tip_A));
        if (axis2Cloned)
        {
            shapes.add(new Line2D.Double(getPointBasedOnDistanceFromStartPoint(origin, axis2Tip_B, axisDistanceFromOrigin), axis2Tip_B));
        }   
        shapes.add(new Line2D.Double(getPointBasedOnDistanceFromStartPoint(origin, axis3Tip_A, axisDistanceFromOrigin), axis3Tip_A));
        if (axis3Cloned)
        {
            shapes.add(new Line2D.Double(getPointBasedOnDistanceFromStartPoint(origin, axis3Tip_B, axisDistanceFromOrigin), axis3Tip_B));
        }
        return shapes;
    }

/////////////////////////////////////////////////////////////////////////

    /**
     * The point at distance from start along the line start-end, past end when distance is
     * longer than the line. A copy of start when the two points are equal.
     */
    private Point2D.Double getPointBasedOnDistanceFromStartPoint(Point2D.Double start, Point2D.Double end, double distance)
    {
        double length = start.distance(end);
        // Equal points return a copy of start, which avoids a division by zero while the panel has
        // no size.
        if (length == 0)
        {
            return new Point2D.Double(start.x, start.y);
        }
        // From origin (300, 200) toward tip (300, 40), a distance of 16 gives a ratio of 0.1 and
        // the point (300, 184).
        double ratio = distance / length;
        return new Point2D.Double(start.x + (end.x - start.x) * ratio, start.y + (end.y - start.y) * ratio);
    }

    /**
     * The point at distance from end, at a right angle to the line start-end. CW turns clockwise
     * on screen, where y grows downward, so for a line pointing up CW lies to the right.
     */
    private Point2D.Double getPointPerpendicularToLine(Point2D.Double start, Point2D.Double end, double distance, int direction)
    {
        double length = start.distance(end);
        if (length == 0)
        {
            return new Point2D.Double(end.x, end.y);
        }
        // The start-to-end vector is turned a quarter turn, scaled to the distance and added at
        // end. From start (300, 200) to end (300, 100), a distance of 10 in direction 1 gives a
        // ratio of 0.1 and the point (310, 100), right of the upward line.
        double ratio = direction * distance / length;
        return new Point2D.Double(end.x - (end.y - start.y) * ratio, end.y + (end.x - start.x) * ratio);
    }

    /**
     * CW when destAxis is the next axis clockwise (1 to 2, 2 to 3, 3 to 1) or the same axis,
     * otherwise CCW, so that a curve bows between its two axes.
     */
    private int getDirection(int sourceAxis, int destAxis)
    {
        // Axis 1 to 2, 2 to 3 and 3 to 1 (3 % 3 + 1 = 1) give CW, as do same-axis edges; 2 to 1
        // gives CCW.
        if (destAxis == sourceAxis || destAxis == sourceAxis % 3 + 1)
        {
            return CW;
        }
        return CCW;
    }
    
/////////////////////////////////////////////////////////////////////////
    private int getRank(Node n, int axis_number)
    {
        // The node must be in that axis's rank map, since a missing entry makes the unboxing
        // throw; axis numbers other than 1 to 3 give -1.
        switch(axis_number)
        {
            case 1:
                return axis1_nodes_rank.get(n).intValue();
            case 2:
                return axis2_nodes_rank.get(n).intValue();
            case 3:
                return axis3_nodes_rank.get(n).intValue();
            default:
                return -1;
        }
    }
    
/////////////////////////////////////////////////////////////////////////

    private double[] getLabelsUsableRange(int axisNumber, boolean horizontalArm)
    {
        // Returns the pixel interval [start, end] over which one axis's labels may be spread, in y
        // for the vertical side and in x for the horizontal side; the label offsets built in
        // drawNodeShapes are measured from start.
        double[] range = new double[] {0.0f, 0.0f};
        int height = 1;
        // Text height of the label font, or of the component font when the label font failed to
        // load.
        if (labelFont == null)
        {
            height = this.getFontMetrics(this.getFont()).getHeight();
        }
        else
        {
            height = this.getFontMetrics(labelFont).getHeight();
        }
        
        if (horizontalArm)
        {
            // Horizontal ranges: axis 2 runs from the center to the right arm bound and axis 3
            // from the left arm bound to the center; axis 1 has none and uses only vertical
            // ranges.
            switch(axisNumber)
            {
                case 1: {
                    range[0] = 0.0f;
                    range[1] = 0.0f;
                }break;
                case 2: {
                    range[0] = origin.x;
                    range[1] = labelHorizontalArmMaxX;            
                }break;            
                case 3: {
                    range[0] = labelHorizontalArmMinX;
                    range[1] = origin.x;            
                }break;
                default: {
                    range[0] = 0;
                    range[1] = 0;
                }
            }///switch(axisNumber)
        }///if (horizontalArm)
        else
        {
            // Vertical ranges: axis 1 runs from two text lines below the top down to the center,
            // and axes 2 and 3 from the center down to two text lines above the bottom.
            switch(axisNumber)
            {
                case 1: {
                    range[0] = height * 2;
                    range[1] = origin.y;
                }break;
                case 2: {
                    range[0] = origin.y;
                    range[1] = this.getHeight() - (2 * height);
                }break;            
                case 3: {
                    range[0] = origin.y;
                    range[1] = this.getHeight() - (2 * height);
                }break;
                default: {
                    range[0] = 0;
                    range[1] = 0;
                }
            }///switch(axisNumber)            
            
        }///else
        return range;
    }
    

    /**
     * Unordered pair of points used as a map key, so an edge from a to b and one from b to a count
     * as the same curve.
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
                // Point2D.equals compares coordinates, so two separately computed points at the
                // same place match.
                return (pt_a.equals(pair.pt_a) && pt_b.equals(pair.pt_b))
                        || (pt_a.equals(pair.pt_b) && pt_b.equals(pair.pt_a));
            } else {
                // Any object that is not a pair falls back to identity comparison.
                return super.equals(anotherPair);
            }
        }

        @Override
        public int hashCode() {
            // order-independent, since equals treats (a, b) and (b, a) as the same pair
            int hash = 3;
            // The XOR of the two hashes does not depend on their order, so (a, b) and (b, a) land
            // in the same bucket, as equals requires.
            hash = 97 * hash + ((this.pt_a != null ? this.pt_a.hashCode() : 0)
                    ^ (this.pt_b != null ? this.pt_b.hashCode() : 0));
            return hash;
        }
    }

    /**
     * Background builder of one layout. It places nodes axis by axis, scales overlapping nodes,
     * builds edge shapes and merges duplicates, sorts both lists, then publishes them to the plot
     * and requests a repaint. Progress counts one unit per node and one per edge, as a percentage.
     */
    private class DrawerWorker extends SwingWorker<Void, Void> {
        /**
         * Filled during the run and handed to the plot only at the end, so tooltips never see a
         * half-built list.
         */
        private ArrayList<ShapeNamePair> allNodeShapes = null;

        @Override
        protected Void doInBackground() throws Exception {
            allNodeShapes = new ArrayList<ShapeNamePair>();
            stuffToPaint = null;
            ArrayList<EdgeCanvasProperties> edgeCanvasPropertiesDrawn = new ArrayList<EdgeCanvasProperties>();
            ArrayList<NodeCanvasProperties> nodeCanvasPropertiesDrawn = null;
            // With no placed node on any axis the run ends here. Nothing is published, so after
            // draw() cleared them, neither axes nor nodes are painted, and done() still fires.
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
            // SwingWorker delivers these events to its listeners on the event dispatch thread,
            // where the listener added in draw() re-fires them from the plot.
            firePropertyChange(PROPERTY_DRAW_STATE, lastState, currentState);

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
            // Progress moves in steps of about one percent: 2500 shapes give steps of 25 edges,
            // and fewer than 100 shapes give steps of 1.
            final int onePercentNumShapes = Math.max(totalShapesToDraw / 100, 1);
            int totalShapesDrawn = 0;
            setProgress(0);
            //build the map of nodes to points
            //In some cases, each node will have 2 Point2D (if one axis was cloned)
            final HashMap<Node, Point2D.Double> nodeToPointMapA = new HashMap<Node, Point2D.Double>(totalNumNodes, 1); //no re-size needed
            // Load factor 1 with the full node count means no rehash; the B map holds the second
            // point of nodes on cloned axes.
            final HashMap<Node, Point2D.Double> nodeToPointMapB = new HashMap<Node, Point2D.Double>(totalNumNodes, 1); //no re-size needed
            // A node on a cloned axis takes two points in the overlap maps, so it is counted
            // twice.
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
            // Both point maps key on exact coordinates. nodesDrawn counts how many further nodes
            // landed on a point, starting at 0 for the first.
            final HashMap<Point2D.Double, NodeCanvasProperties> drawnPointToNodeCanvasPropertiesMap = new HashMap<Point2D.Double, NodeCanvasProperties>(totalNodeShapesDrawn, 1); //no re-sizing needed
            // Axes are placed in order 1, 2, 3 into the same maps, so coincident points on
            // different axes would also merge.
            percentageOfAxis1Used = drawNodeShapes(1, nodeToPointMapA, nodeToPointMapB, drawnPointToNodeCanvasPropertiesMap, nodesDrawn);
            totalShapesDrawn += numNodesInAxis1;
            if (totalShapesToDraw > 0) {
                setProgress(100 * totalShapesDrawn / totalShapesToDraw);
            }
            percentageOfAxis2Used = drawNodeShapes(2, nodeToPointMapA, nodeToPointMapB, drawnPointToNodeCanvasPropertiesMap, nodesDrawn);
            totalShapesDrawn += numNodesInAxis2;
            if (totalShapesToDraw > 0) {
                setProgress(100 * totalShapesDrawn / totalShapesToDraw);
            }
            percentageOfAxis3Used = drawNodeShapes(3, nodeToPointMapA, nodeToPointMapB, drawnPointToNodeCanvasPropertiesMap, nodesDrawn);
            //determine maximum overlap
            int maxNodeOverlaps = 0;
            // The largest overlap count over all points; 0 means no two nodes share a point, and
            // no scaling is done.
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
                // Without normalization each overlap adds the minimum opacity again: a 30% minimum
                // gives 0.3, 0.6 and 0.9 for 0, 1 and 2 overlaps. With normalization the rest up
                // to 1 is split evenly: 4 maximum overlaps give 0.175 per overlap, so 4 overlaps
                // reach 1.0.
                float opacityIncrement = settingsState.minNodeOpacity.intValue() / 100.0f;
                if (normalizeNodeOpacity) {
                    opacityIncrement = (1.0f - opacityIncrement) / maxNodeOverlaps;
                }
                // The radius grows linearly from the minimum to the maximum at the largest
                // overlap: radii from 2 to 10 with 4 maximum overlaps add 2 per overlap.
                double radiusIncrement = (double) (settingsState.maxNodeRadius.intValue() - settingsState.minNodeRadius.intValue()) / maxNodeOverlaps;
                Set<Map.Entry<Point2D.Double, NodeCanvasProperties>> entries = drawnPointToNodeCanvasPropertiesMap.entrySet();
                for (Map.Entry<Point2D.Double, NodeCanvasProperties> e : entries) {
                    Point2D.Double point = e.getKey();
                    NodeCanvasProperties ncp = e.getValue();
                    int numOverlap = nodesDrawn.get(point);
                    // Opacities and sizes set by a format rule are left alone.
                    if (!ncp.useCustomOpacity) {
                        ncp.setOpacity((settingsState.minNodeOpacity.intValue() / 100.0f) + numOverlap * opacityIncrement);
                    }
                    if (autoSize && !ncp.useCustomRadius) {
                        ncp.radius = settingsState.minNodeRadius.intValue() + (numOverlap * radiusIncrement);
                    }
                }

            }
            // A node on a cloned axis is stored under both of its points, so its properties object
            // appears twice in this list.
            nodeCanvasPropertiesDrawn = new ArrayList<NodeCanvasProperties>(drawnPointToNodeCanvasPropertiesMap.values());
            totalShapesDrawn += numNodesInAxis3;
            if (totalShapesToDraw > 0) {
                setProgress(100 * totalShapesDrawn / totalShapesToDraw);
            }
            //set the current operation
            lastState = currentState;
            currentState = "Drawing edges...";
            firePropertyChange(PROPERTY_DRAW_STATE, lastState, currentState);
            //count how many source-target pairs overlap (lay on the same line)
            HashMap<Point2DPair, Integer> curvesDrawn = new HashMap<Point2DPair, Integer>(numEdges, 1);
            // Maps each unordered point pair to its one merged edge shape; curvesDrawn counts the
            // extra edges for each pair.
            HashMap<Point2DPair, EdgeCanvasProperties> drawnPointPairToEdgeCanvasPropertiesMap = new HashMap<Point2DPair, EdgeCanvasProperties>(numEdges, 1);
            // Counts down once per edge and adds a whole step to the progress when it reaches 0.
            int counter = onePercentNumShapes;
            for (Edge e : edges) {
                if (--counter <= 0) {
                    totalShapesDrawn += onePercentNumShapes;
                    counter = onePercentNumShapes;
                    if (totalShapesToDraw > 0) {
                        setProgress(100 * totalShapesDrawn / totalShapesToDraw);
                    }
                }
                FormatRuleProperties edgeHighlightCanvasProperties = edgesHighlightCanvasProperties.get(e);
                // Edges hidden by a rule are skipped before any shape is built.
                if (edgeHighlightCanvasProperties != null && edgeHighlightCanvasProperties.visible != null) {
                    if (!edgeHighlightCanvasProperties.visible) {
                        continue;
                    }
                }
                Node source = null;
                Node dest = null;
                EdgeType edgeType = graph.getEdgeType(e);
                // Directed edges run from source to destination; undirected edges use the endpoint
                // pair in the graph's order.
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
                // Direction depends only on the two axes, so which end is the source decides which
                // way the curve bows.
                int direction = getDirection(sourceAxis, destAxis);
                boolean sourceAxisCloned = isAxisCloned(sourceAxis);
                boolean destAxisCloned = isAxisCloned(destAxis);
                Point2D.Double sourcePointA = nodeToPointMapA.get(source);
                Point2D.Double destPointA = nodeToPointMapA.get(dest);
                // Edges that touch an unplaced node are skipped.
                if (sourcePointA != null && destPointA != null) {
                    Point2D.Double sourcePointB = null;
                    Point2D.Double destPointB = null;
                    if (nodeToPointMapB != null) {
                        sourcePointB = nodeToPointMapB.get(source);
                        destPointB = nodeToPointMapB.get(dest);
                    }
                    Point2D.Double source_to_draw = null;
                    Point2D.Double dest_to_draw = null;
                    // Without clones, only edges between different axes get a shape here;
                    // same-axis edges get none.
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
                        // With one end cloned, the shorter of the two possible lines is drawn,
                        // with A preferred on a tie.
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
                        // With both ends cloned on different axes, the shorter of A-to-B and
                        // B-to-A is drawn; on the same axis the edge goes from the A half to the B
                        // half, across the clone gap.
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
                            // In this mode every edge keeps its own curve; drawCubicCurve pushes
                            // each further curve on the same pair 2 px further out.
                            Shape edgeShape = drawCubicCurve(origin, source_to_draw, dest_to_draw, curvesDrawn, direction, sourceAxis == destAxis);
                            if (edgeShape != null) {
                                // Defaults come from the settings and are overridden field by
                                // field by the edge's rule.
                                float opacity = settingsState.minEdgeOpacity.intValue() / 100.0f;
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
                            Point2DPair pair = new Point2DPair(source_to_draw, dest_to_draw);
                            // Merged mode: the first edge on a pair creates its shape, and later
                            // ones add opacity or, with a rule of equal or higher priority, take
                            // over its styling.
                            EdgeCanvasProperties edgeCanvas = drawnPointPairToEdgeCanvasPropertiesMap.get(pair);
                            if (edgeCanvas != null) {
                                curvesDrawn.put(pair, curvesDrawn.get(pair) + 1);
                                // On equal priority the later edge wins.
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
                                        // Each extra edge adds the minimum opacity once more; the
                                        // normalization below may replace this value.
                                        edgeCanvas.setOpacity(edgeCanvas.opacity + settingsState.minEdgeOpacity.intValue() / 100.0f); //base opacity
                                    }
                                } else {
                                    edgeCanvas.setOpacity(edgeCanvas.opacity + settingsState.minEdgeOpacity.intValue() / 100.0f); //base opacity
                                }
                            } else {
                                Shape edgeShape = null;
                                boolean fillEdgeShape = false;
                                if (settingsState.edgeType.intValue() == 3) // ribbons
                                {
                                    // Ribbons need positive spans at both ends, and otherwise a
                                    // plain curve is drawn. The width at each end is span ×
                                    // plottable length × axis scale, so 0.1 × 128 × 1.0 gives 12.8
                                    // px.
                                    Double source_span = source.getRelativeSpan();
                                    Double dest_span = dest.getRelativeSpan();
                                    if (source_span != null && source_span > 0 && dest_span != null && dest_span > 0) {
                                        double sourceSpanScale = 1.0d;
                                        double destSpanScale = 1.0d;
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
                                        edgeShape = drawCubicRibbon(origin, source_to_draw, dest_to_draw, source_span * axis_length_plottable * sourceSpanScale, dest_span * axis_length_plottable * destSpanScale, curvesDrawn, direction, sourceAxis == destAxis);

                                        // Ribbons are filled, while curves are stroked.
                                        fillEdgeShape = true;
                                    } else {
                                        edgeShape = drawCubicCurve(origin, source_to_draw, dest_to_draw, curvesDrawn, direction, sourceAxis == destAxis);
                                    }
                                } else {
                                    edgeShape = drawCubicCurve(origin, source_to_draw, dest_to_draw, curvesDrawn, direction, sourceAxis == destAxis);
                                }
                                if (edgeShape != null) {
                                    float opacity = settingsState.minEdgeOpacity.intValue() / 100.0f;
                                    int thickness = settingsState.minEdgeThickness;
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
                                    // Registered so that later edges on the same pair merge into
                                    // this shape.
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
                // With neither normalization flag set, the opacities accumulated per edge above
                // stay as they are.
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
                            float minOpacityAsPercent = settingsState.minEdgeOpacity.intValue() / 100.0f;
                            // A 20% minimum and 4 maximum overlaps give 0.2 per overlap, so a pair
                            // with no extra edges gets 0.2 and one with 4 gets 1.0; this replaces
                            // the per-edge accumulation.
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
                            // Thickness runs from the minimum to the maximum the same way: 1 to 5
                            // over 4 overlaps adds 1 per overlap, rounded to whole pixels.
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
                    // Takes the merged shapes from the map; in this branch they are the same
                    // objects the list already held.
                    edgeCanvasPropertiesDrawn = new ArrayList<EdgeCanvasProperties>(drawnPointPairToEdgeCanvasPropertiesMap.values());
                }
            }

            // Comparators in Calculator set the drawing order; paintComponent draws in list order,
            // so later entries end up on top.
            Collections.sort(edgeCanvasPropertiesDrawn, new Calculator.EdgeCanvasPropertiesComparator());
            Collections.sort(nodeCanvasPropertiesDrawn, new Calculator.NodeCanvasPropertiesComparator());
            // Published from the worker thread; repaint may be called off the event thread and
            // schedules a paint that reads these fields.
            stuffToPaint = new StuffToPaint(edgeCanvasPropertiesDrawn, nodeCanvasPropertiesDrawn);
            HivePlot.this.allNodeShapes = allNodeShapes;
            axesShapes = createAxesShapes();
            repaint();
            return null;
        }

        // Places the nodes of one axis and lays out their labels; returns the largest position fraction used
        private double drawNodeShapes(int axis, HashMap<Node, Point2D.Double> nodeToPointMapA,
                                      HashMap<Node, Point2D.Double> nodeToPointMapB,
                                      HashMap<Point2D.Double, NodeCanvasProperties> drawnNodePointToShapeMap,
                                      HashMap<Point2D.Double, Integer> nodesDrawn) {
            // Places every node of one axis on its segment, records points and properties in the
            // shared maps, merges nodes that share a point, and lays out the labels the format
            // rules asked for.
            Set<Map.Entry<Node, Number>> axis_entries = null;
            // Global bounds, used unless the axis is normalized.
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
            HashMap<Node, Double> axis_node_percent_map = null;

            boolean binning = false;
            if (HivePlot.this.settingsState.binning != null) {
                binning = HivePlot.this.settingsState.binning;
            }
            int bins = 1;
            double binSize = 1;
            // The bin width is a fraction: 4 bins give 0.25, and without a positive count a single
            // bin spans the whole axis.
            if (HivePlot.this.settingsState.bins != null && HivePlot.this.settingsState.bins > 0) {
                bins = HivePlot.this.settingsState.bins;
                binSize = 1.0 / bins;
            }

            boolean rankOrder = false;
            // The log transform is ignored in rank-order mode.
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
                    if (!rankOrder && HivePlot.this.settingsState.logTransformAxis1 != null) logTransform = HivePlot.this.settingsState.logTransformAxis1;
                    if (HivePlot.this.settingsState.reverseOrderAxis1 != null) reverseOrder = HivePlot.this.settingsState.reverseOrderAxis1;
                    if (HivePlot.this.settingsState.normalizePosAxis1 != null) normalizePos = HivePlot.this.settingsState.normalizePosAxis1;

                    // Each layout replaces the axis's relative-position map with a new one, which
                    // the getters then return.
                    HivePlot.this.axis1_node_percent_map = new HashMap<Node, Double>(HivePlot.this.axis1_nodes_pos_ref.size(), 1);
                    axis_node_percent_map = HivePlot.this.axis1_node_percent_map;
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

                    HivePlot.this.axis2_node_percent_map = new HashMap<Node, Double>(HivePlot.this.axis2_nodes_pos_ref.size(), 1);
                    axis_node_percent_map = HivePlot.this.axis2_node_percent_map;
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

                    HivePlot.this.axis3_node_percent_map = new HashMap<Node, Double>(HivePlot.this.axis3_nodes_pos_ref.size(), 1);
                    axis_node_percent_map = HivePlot.this.axis3_node_percent_map;
                    break;
                default:
                    System.out.println("Not axis 1/2/3!");
                    return 0;
            }

            double percentageOfAxisUsed = 0;
            for (Map.Entry<Node, Number> e : axis_entries) {
                Node node = e.getKey();
                double pos = e.getValue().doubleValue();
                // NaN or infinite positions get no point, so their edges are skipped too.
                if (!Double.isNaN(pos) && !Double.isInfinite(pos)) { // avoid NaNs & +/- Inf
                    Point2D.Double nodePointA = null;
                    Point2D.Double nodePointB = null;
                    double percentage = 0;
                    // Global bounds 0 to 10 and position 2.5 give 0.25; a zero global span leaves
                    // every node at 0, the min point.
                    double global_max_min_difference = absoluteAxisMax - absoluteAxisMin;
                    if (global_max_min_difference != 0) {
                        percentage = (pos - absoluteAxisMin)/global_max_min_difference;
                    }
                    // Normalized axes use their own bounds instead, and when all their nodes share
                    // one value they are centered.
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
                    if (percentage > percentageOfAxisUsed) percentageOfAxisUsed = percentage;

                    // Log transform axes
                    if (logTransform) {
                        // Maps 0 to 0 and 1 to 1 along log10(1 + 99p) / log10(100): p = 0.25 gives
                        // log10(25.75) / 2 ≈ 0.705, which spreads low values apart.
                        percentage = Math.log10( (percentage*100) + 1 - percentage) / Math.log10(100);
                    }

                    // Move the node to the middle of its bin
                    if (binning) {
                        // Snaps the fraction to the middle of its bin: with 4 bins, 0.6 falls in
                        // bin 2 and becomes 0.625; 1.0 would fall in bin 4, so it is clamped to
                        // bin 3 and becomes 0.875.
                        percentage = (Math.min(Math.floor(percentage / binSize), bins-1) + 0.5) * binSize;
                    }

                    // Distance along the axis from its min point
                    double percentWrtAxisLengthPlottable = 0;
                    // Reversal measures from the max point instead and does not change the stored
                    // fraction.
                    if (reverseOrder) {
                        percentWrtAxisLengthPlottable = (1 - percentage) * HivePlot.this.axis_length_plottable;
                    }
                    else {
                        percentWrtAxisLengthPlottable = (percentage) * HivePlot.this.axis_length_plottable;
                    }

                    axis_node_percent_map.put(node, percentage);

                    // A fraction of 0.5 on a 128 px plottable length puts the node 64 px from the
                    // min point toward the max point.
                    nodePointA = getPointBasedOnDistanceFromStartPoint(axisMinPointA, axisMaxPointA, percentWrtAxisLengthPlottable);
                    if (axisCloned) nodePointB = getPointBasedOnDistanceFromStartPoint(axisMinPointB, axisMaxPointB, percentWrtAxisLengthPlottable);

                    // Points are recorded before the visibility check, so edges of hidden nodes
                    // are still drawn.
                    nodeToPointMapA.put(e.getKey(), nodePointA);
                    if (axisCloned) nodeToPointMapB.put(e.getKey(), nodePointB);

                    FormatRuleProperties nodeHighlightCanvasProperties = HivePlot.this.nodesHighlightCanvasProperties.get(node);
                    if (nodeHighlightCanvasProperties != null && nodeHighlightCanvasProperties.visible != null && (nodeHighlightCanvasProperties.visible == false)) {
                        continue;
                    }

                    // Defaults for a new shape; the node's rule overrides them below.
                    Color color = new Color(HivePlot.this.settingsState.nodeColor);
                    int depth = 0;
                    float opacity = HivePlot.this.settingsState.minNodeOpacity / 100.0f;
                    boolean useCustomOpacity = false;

                    Set<Point2D.Double> drawnNodeCoords = drawnNodePointToShapeMap.keySet();
                    NodeCanvasProperties nodeCanvas = null;
                    // Point2D.equals compares exact coordinates, so only nodes computed to the
                    // very same point share a shape.
                    if (!drawnNodeCoords.contains(nodePointA)) {
                        int priority = 0;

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
                       // Rank of the first node on this point; later nodes that share it do not
                       // change it.
                       int rank = HivePlot.this.getRank(node, axis);
                       nodeCanvas = new NodeCanvasProperties(nodePointA,
                                    nodeRadius, color, opacity, depth, rank, axis);
                       nodeCanvas.useCustomOpacity = useCustomOpacity;
                       nodeCanvas.useCustomRadius = useCustomRadius;
                       nodeCanvas.priority = priority;
                       // The overlap count starts at 0 for the first node on a point.
                       drawnNodePointToShapeMap.put(nodePointA, nodeCanvas);
                       nodesDrawn.put(nodePointA, 0);
                       // The clone point maps to the same properties object, so styling changes
                       // apply to both circles.
                       if (axisCloned) {
                           nodeCanvas.cloneCenter = nodePointB;
                           nodesDrawn.put(nodePointB, 0);
                           drawnNodePointToShapeMap.put(nodePointB, nodeCanvas); // Both points on axis
                       }

                       // Label added to label list here
                       if (nodeHighlightCanvasProperties != null && nodeHighlightCanvasProperties.label != null &&
                           (nodeHighlightCanvasProperties.label == true)) {
                           nodeCanvas.addNodeNameToLabel(node.name);
                           // Label offsets from the start of the usable ranges: position along the
                           // vertical range, altPosition along the alternate range, which for axis
                           // 1 is the same vertical range.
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
                        // One more node on this point, mirrored onto the clone point.
                        int overlap = nodesDrawn.get(nodePointA) + 1;
                        nodesDrawn.put(nodePointA, overlap);
                        if (axisCloned) nodesDrawn.put(nodePointB, overlap);

                        // Among nodes sharing a point, the rule with the highest priority styles
                        // the shape, and ties go to the later node.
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
                                // The label list is scanned for this shape, so each shape gets a
                                // single label entry that carries all its names.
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

            // Labels are sorted, then LabelDistributor spreads them over the primary and alternate
            // sides within the usable lengths.
            if (!labels.isEmpty()) {
                Collections.sort(labels, Calculator.LABEL_COMPARATOR);
                double[] vRange = getLabelsUsableRange(axis, false);
                double[] hRange = getLabelsUsableRange(axis, true); // Not required for axis!=2||3
                double usableHeightPrimary = vRange[1] - vRange[0];
                double usableHeightAlternate = 0;
                FontMetrics thisFontMetrics = null;
                // The same font choice as in getLabelsUsableRange, so the heights match.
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
                        // Axis 1 uses vertical ranges on both sides: primary labels go east and
                        // alternate ones west.
                        labelList = LabelDistributor.repositionLabels(Integer.toString(axis), labels, thisFontMetrics.getHeight(), usableHeightPrimary, usableHeightAlternate);
                        // Labels drawn with primaryPosition get pushed to east, those with altPosition get pushed west
                        for (LabelDistributor.Label label : labelList.primarySide) {
                            NodeCanvasProperties nodeCanvas = label.nodeCanvas;
                            Point2D nodeCenter = null;
                            if (axisCloned) nodeCenter = nodeCanvas.cloneCenter;
                            else nodeCenter = nodeCanvas.center;
                            // The arm runs horizontally from the node to the arm bound, diagonally
                            // over firstThirdArmGap to the label's y, then along a short segment
                            // of thirdArmLength, and the text starts ARM_LABEL_GAP_SIZE beyond. An
                            // arm bound of 438 with an 18 px gap and a 2 px third segment puts the
                            // text at x 459.
                            double armEndPointX = HivePlot.this.labelHorizontalArmMaxX;
                            double armEndPointY = label.position + vRange[0];
                            Path2D.Double arm = new Path2D.Double();
                            arm.moveTo(nodeCenter.getX(), nodeCenter.getY());
                            arm.lineTo(armEndPointX, nodeCenter.getY());
                            arm.lineTo(armEndPointX + HivePlot.this.firstThirdArmGap, armEndPointY);
                            arm.lineTo(armEndPointX + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength, armEndPointY);
                            nodeCanvas.labelArm = arm;
                            nodeCanvas.useVerticalLabel = false;
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength + ARM_LABEL_GAP_SIZE, armEndPointY);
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
                            // West-side text is moved left by its own width so it ends next to the
                            // arm.
                            double shift = thisFontMetrics.stringWidth(nodeCanvas.getLabelString());
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX - HivePlot.this.firstThirdArmGap - HivePlot.this.thirdArmLength - ARM_LABEL_GAP_SIZE - shift, armEndPointY);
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
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength + ARM_LABEL_GAP_SIZE, armEndPointY);
                        }
                        for (LabelDistributor.Label label : labelList.alternateSide) {
                            NodeCanvasProperties nodeCanvas = label.nodeCanvas;
                            Point2D nodeCenter = null;
                            if (axisCloned) nodeCenter = nodeCanvas.cloneCenter;
                            else nodeCenter = nodeCanvas.center;
                            // Alternate labels of axis 2 hang below: the arm drops to
                            // labelVerticalArmMaxY, then runs diagonally to the label's x.
                            double armEndPointX = label.altPosition + hRange[0];
                            double armEndPointY = HivePlot.this.labelVerticalArmMaxY;
                            Path2D.Double arm = new Path2D.Double();
                            arm.moveTo(nodeCenter.getX(), nodeCenter.getY());
                            arm.lineTo(nodeCenter.getX(), armEndPointY);
                            arm.lineTo(armEndPointX, armEndPointY + HivePlot.this.firstThirdArmGap);
                            arm.lineTo(armEndPointX, armEndPointY + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength);
                            nodeCanvas.labelArm = arm;
                            nodeCanvas.useVerticalLabel = true;
                            // Vertical label: origin just below the end of the arm
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX, armEndPointY + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength + ARM_LABEL_GAP_SIZE);
                        }
                        break;
                    case 3:
                        usableHeightAlternate = hRange[1] - hRange[0];
                        labelList = LabelDistributor.repositionLabels(Integer.toString(axis), labels, thisFontMetrics.getHeight(), usableHeightPrimary, usableHeightAlternate);
                        // Labels drawn with primaryPosition get pushed to west, those with altPosition get pushed south
                        for (LabelDistributor.Label label : labelList.primarySide) {
                            NodeCanvasProperties nodeCanvas = label.nodeCanvas;
                            Point2D nodeCenter = null;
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
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX - HivePlot.this.firstThirdArmGap - HivePlot.this.thirdArmLength - ARM_LABEL_GAP_SIZE - shift, armEndPointY);
                        }
                        for (LabelDistributor.Label label : labelList.alternateSide) {
                            NodeCanvasProperties nodeCanvas = label.nodeCanvas;
                            Point2D nodeCenter = nodeCanvas.center;
                            // Alternate offsets for axis 3 are measured back from the range end,
                            // the center x, so these labels spread leftward.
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
                            nodeCanvas.labelOrigin = new Point2D.Double(armEndPointX, armEndPointY + HivePlot.this.firstThirdArmGap + HivePlot.this.thirdArmLength + ARM_LABEL_GAP_SIZE);
                        }
                        break;
                }
            }

            // The fraction returned is the one before the log transform and binning.
            return percentageOfAxisUsed;
        }

        @Override
        protected void done() {
            // done runs on the event dispatch thread after the background run ends, normally or by
            // cancellation, and reports Painting, progress 100 and then Done.
            firePropertyChange(PROPERTY_DRAW_STATE, null, PAINTING_STATE);
            setProgress(100);
            firePropertyChange(PROPERTY_DRAW_STATE, null, DONE_STATE);
        }
    }

    /**
     * These getters return the live maps, not copies.
     */
    public HashMap<Node, Number> getAbsoluteNodePositionsOnAxis1(){
        return this.axis1_nodes_pos;
    }

    public HashMap<Node, Number> getAbsoluteNodePositionsOnAxis2(){
        return this.axis2_nodes_pos;
    }

    public HashMap<Node, Number> getAbsoluteNodePositionsOnAxis3(){
        return this.axis3_nodes_pos;
    }

    /**
     * Relative positions from the last layout, keyed by node.
     */
    public HashMap<Node, Double> getRelativeNodePositionsOnAxis1(){
        return this.axis1_node_percent_map;
    }

    public HashMap<Node, Double> getRelativeNodePositionsOnAxis2(){
        return this.axis2_node_percent_map;
    }

    public HashMap<Node, Double> getRelativeNodePositionsOnAxis3(){
        return this.axis3_node_percent_map;
    }

    public HashMap<Edge, FormatRuleProperties> getEdgesHighlightCanvasProperties(){
        return this.edgesHighlightCanvasProperties;
    }

    public HashMap<Node, FormatRuleProperties> getNodesHighlightCanvasProperties(){
        return this.nodesHighlightCanvasProperties;
    }

    /**
     * Paints in a fixed order: background, axis lines, axis names and graph name, then from the
     * published layout the label arms and texts, the edges and finally the nodes, so nodes sit on
     * top. The node hit areas that tooltips use are computed here.
     */
    @Override
    public void paintComponent(java.awt.Graphics g){
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;

        Color bgColor = this.getBackground();
        g2.setBackground(bgColor);
        g2.setColor(bgColor);
        // Fills the whole component with the background color.
        g2.fillRect(0, 0, getWidth(), getHeight());

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(this.axisColor);

        if (this.axesShapes != null){
            for (Shape s : this.axesShapes) {
                g2.draw(s);
            }
        }

        // Axis names use a 10-point font derived from the current one.
        Font axisLabelFont = g2.getFont().deriveFont(Font.PLAIN, 10f);
        FontMetrics axisLabelFontMetric = g2.getFontMetrics(axisLabelFont);
        float axisLabelHeight = axisLabelFontMetric.getHeight();
        g2.setFont(axisLabelFont);

        // Axis names are centered on the click circles: x moved back by half the text width, y
        // moved down by half the text height.
        if(this.axis1ClickAreaOriginA != null){
            if (this.axis1Cloned){
                String label = "a1";
                float labelWidth = axisLabelFontMetric.stringWidth(label);
                String labelClone = "a1'";
                float labelCloneWidth = axisLabelFontMetric.stringWidth(labelClone);

                g2.drawString(label,
                        (float)this.axis1ClickAreaOriginA.x - labelWidth/2.0f,
                        (float)this.axis1ClickAreaOriginA.y + axisLabelHeight/2.0f
                );

                g2.drawString(labelClone,
                        (float)this.axis1ClickAreaOriginB.x - labelCloneWidth/2.0f,
                        (float)this.axis1ClickAreaOriginB.y + axisLabelHeight/2.0f
                );
            }
            else{
                String label = "a1";
                float labelWidth = axisLabelFontMetric.stringWidth(label);

                g2.drawString(label,
                        (float)this.axis1ClickAreaOriginA.x - labelWidth/2.0f,
                        (float)this.axis1ClickAreaOriginA.y + axisLabelHeight/2.0f
                );
            }
        }

        if(this.axis2ClickAreaOriginA != null){
            if (this.axis2Cloned){
                String label = "a2";
                float labelWidth = axisLabelFontMetric.stringWidth(label);
                String labelClone = "a2'";
                float labelCloneWidth = axisLabelFontMetric.stringWidth(labelClone);

                g2.drawString("a2",
                        (float)this.axis2ClickAreaOriginA.x - labelWidth/2.0f,
                        (float)this.axis2ClickAreaOriginA.y + axisLabelHeight/2.0f
                );

                g2.drawString(labelClone,
                        (float)this.axis2ClickAreaOriginB.x - labelCloneWidth/2.0f,
                        (float)this.axis2ClickAreaOriginB.y + axisLabelHeight/2.0f
                );

           }
          else{
               String label = "a2";
               float labelWidth = axisLabelFontMetric.stringWidth(label);

               g2.drawString("a2",
                       (float)this.axis2ClickAreaOriginA.x - labelWidth/2.0f,
                       (float)this.axis2ClickAreaOriginA.y + axisLabelHeight/2.0f
               );

          }
        }

        if(this.axis3ClickAreaOriginA != null){
            if (this.axis3Cloned){
                String label = "a3";
                float labelWidth = axisLabelFontMetric.stringWidth(label);
                String labelClone = "a3'";
                float labelCloneWidth = axisLabelFontMetric.stringWidth(labelClone);

                g2.drawString("a3",
                        (float)this.axis3ClickAreaOriginA.x - labelWidth/2.0f,
                        (float)this.axis3ClickAreaOriginA.y + axisLabelHeight/2.0f
                );

                g2.drawString(labelClone,
                        (float)this.axis3ClickAreaOriginB.x - labelCloneWidth/2.0f,
                        (float)this.axis3ClickAreaOriginB.y + axisLabelHeight/2.0f
                );
            }
            else{
                String label = "a3";
                float labelWidth = axisLabelFontMetric.stringWidth(label);

                g2.drawString("a3",
                        (float)this.axis3ClickAreaOriginA.x - labelWidth/2.0f,
                        (float)this.axis3ClickAreaOriginA.y + axisLabelHeight/2.0f
                );
            }
        }

        // The graph name is centered at the top, with its baseline one text height down.
        if (this.graphName != null){
            float labelWidth = axisLabelFontMetric.stringWidth(this.graphName);
            float labelHeight = axisLabelFontMetric.getHeight();

            g2.drawString(this.graphName,
                    this.getWidth()/2.0f - labelWidth/2.0f,
                    labelHeight
            );

        }


        if (this.stuffToPaint != null){
            ArrayList<EdgeCanvasProperties> edgeShapesDrawn = this.stuffToPaint.edgeShapesDrawn;
            ArrayList<NodeCanvasProperties> nodeShapesDrawn = this.stuffToPaint.nodeShapesDrawn;
            AlphaComposite nodeBaseAC = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);

            // draw label arms and node labels
            g2.setComposite(nodeBaseAC);
            // Labels are drawn at full opacity before the edges, so edges cross over them.
            for (NodeCanvasProperties n : nodeShapesDrawn){
                // draw 'label arm'
                if (n.labelArm != null && n.nodeNamesForLabel != null && !n.nodeNamesForLabel.isEmpty()){
                    g2.setColor(this.axisColor);
                    g2.draw(n.labelArm);

                    // draw node label

                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_OFF);

                    // Antialiasing was switched off for the small label font just above and is
                    // switched back on after each label.
                    String label = n.getLabelString();
                    Font theFont = g2.getFont();
                    if (n.useVerticalLabel){
                        AffineTransform at = new AffineTransform();
                        // A quarter turn in screen coordinates, where y grows downward, makes the
                        // text run from top to bottom.
                        at.rotate(Math.PI/2);
                        if (this.labelFont != null){
                            g2.setFont(this.labelFont.deriveFont(at));
                        }
                        else{
                            g2.setFont(theFont.deriveFont(at));
                        }
                        g2.drawString(label, (float)n.labelOrigin.x, (float)n.labelOrigin.y);
                    }
                    else{
                        if (this.labelFont !=  null){
                            g2.setFont(this.labelFont);
                        }
                        g2.drawString(label, (float)n.labelOrigin.x, (float)n.labelOrigin.y);
                    }

                    // Restores the font that was active before this label.
                    g2.setFont(theFont);

                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                }

            }

            for (EdgeCanvasProperties e : edgeShapesDrawn){
                g2.setColor(e.color);
                // Each edge gets its own alpha composite from its opacity.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, e.opacity));
                if (e.fill){
                    g2.fill(e.shape);
                }
                else{
                    // Round caps and joins at the edge's own thickness.
                    BasicStroke stroke = new BasicStroke(e.thickness,  BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    g2.setStroke(stroke);
                    g2.draw(e.shape);
                }
            }

            // Node outlines are 1 px and drawn at full opacity.
            BasicStroke nodeOutlineStroke = new BasicStroke(1.0f);
            g2.setStroke(nodeOutlineStroke);
            g2.setComposite(nodeBaseAC);
            Point2D.Double lastNodeCenterWithOutline = null;
            boolean drawOutline = false;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);


            for (NodeCanvasProperties n : nodeShapesDrawn){

                // The circle is kept as the node's hit area for tooltips.
                Shape nodeShape = makeCircle(n.center, n.radius);
                n.shapeArea = new Area(nodeShape);

                float nodeOpacity = n.opacity;
                Color nodeColor = null;
                // Opacity comes from passing the background, the fill and the opacity to
                // MyColorBrewer.mix rather than from alpha, so the composite stays opaque and the
                // node hides the edges beneath it. An opacity of 0 or less gives the background
                // color, and 1 or more gives the plain fill.
                if(nodeOpacity <= 0f){
                    nodeColor = bgColor;
                }
                else if (nodeOpacity >= 1.0f){
                    nodeColor = n.fillColor;
                }
                else{
                    nodeColor = MyColorBrewer.mix(bgColor, n.fillColor, n.opacity);
                }

                g2.setColor(nodeColor);
                g2.fill(nodeShape);

                // The outline is skipped when this center lies within 1.5 px of the last outlined
                // one, which covers nodes drawn one after another at nearly the same place.
                drawOutline = (lastNodeCenterWithOutline == null || Point2D.distance(lastNodeCenterWithOutline.x, lastNodeCenterWithOutline.y, n.center.x, n.center.y) > 1.5);
                if (drawOutline){
                    // draw node outline
                    if (n.fillColor.equals(bgColor)){
                        // A fill equal to the background is outlined in the axis color, and any
                        // other fill in the background color.
                        g2.setColor(this.axisColor);
                    }
                    else{
                        g2.setColor(bgColor);
                    }

                    g2.draw(nodeShape);
                    lastNodeCenterWithOutline = n.center;
                }

                if (n.cloneCenter != null){

                    // The clone circle shares the color and the outline decision of the main one
                    // and becomes the second hit area.
                    Shape nodeCloneShape = makeCircle(n.cloneCenter, n.radius);
                    n.cloneShapeArea = new Area(nodeCloneShape);

                    g2.setColor(nodeColor);
                    g2.fill(nodeCloneShape);

                    if (drawOutline){
                        // draw node clone outline
                        if (n.fillColor.equals(bgColor)){
                            g2.setColor(this.axisColor);
                        }
                        else{
                            g2.setColor(bgColor);
                        }

                        g2.draw(nodeCloneShape);

                    }


                }
            }

        }

    }

    /**
     Draws a cubic curve adjoining two points based on position of origin.
     *
     * @param origin - point to center rotation.
     * @param source - source point.
     * @param dest - destination point.
     * @param bezierCurvesDrawn - counts of curves already drawn per point pair.
     * @param direction - side of the control points.
     * @param intraAxisEdge - true if edge is wholly contained along one axis, false otherwise.
     * @return - the curve shape.
     */
    private Shape drawCubicCurve(Point2D.Double origin,
                                 Point2D.Double source,
                                 Point2D.Double dest,
                                 HashMap<Point2DPair, Integer> bezierCurvesDrawn,
                                 int direction,
                                 boolean intraAxisEdge)  {

        // increase shift to ensure duplicate edges don't overlap
        Point2DPair pair = new Point2DPair(source, dest);
        // Builds a cubic Bézier from source to dest with control points offset at right angles to
        // the axis lines through each end, on opposite sides, so the curve bows between the axes.
        // It also counts uses of the unordered pair in bezierCurvesDrawn, starting at 0 for the
        // first.
        Integer timesCtrlPointShifted = bezierCurvesDrawn.get(pair);
        if (timesCtrlPointShifted != null){
            timesCtrlPointShifted++;
        }
        else{
            timesCtrlPointShifted = 0;
        }

        bezierCurvesDrawn.put(pair, timesCtrlPointShifted);

        int controlPointShift = 0;

        // Only per-edge mode turns the count into a shift: the second curve on a pair moves its
        // control points 2 px further out, the third 4 px.
        if (this.settingsState.edgeType.intValue() == 2){
            // shift control points for overlapping statically
            controlPointShift = 2*timesCtrlPointShifted;
        }

        double
                source_x = source.x,
                source_y = source.y,
                dest_x   = dest.x,
                dest_y   = dest.y;

        Point2D.Double
                ctrl1 = null,
                ctrl2 = null;

        double one_third = 1.0/3.0;

        // For same-axis edges, each crest is a third of the distance between one end and the point
        // at the same radius on the other end's ray. For ends on two cloned halves 32 degrees
        // apart, a source at radius 50 gives a chord of about 27.6 px and a crest of about 9.2 px.
        if (intraAxisEdge){
            double
                    origin_x = origin.x,
                    origin_y = origin.y,
                    radiusSource = Point2D.distance(origin_x, origin_y, source_x, source_y),
                    radiusDest   = Point2D.distance(origin_x, origin_y, dest_x, dest_y);

            //  get reference point 'radiusSource' away from 'origin' on the edge connecting 'origin' and 'dest'. This is used to calculate the position of ctrl1.
            Point2D.Double ref_on_origin_dest_line = getPointBasedOnDistanceFromStartPoint(origin, dest, radiusSource);
            //  get reference point 'radiusDest' away from 'origin' on the edge connecting 'origin' and 'source'. This is used to calculate the position of ctrl2.
            Point2D.Double ref_on_origin_source_line = getPointBasedOnDistanceFromStartPoint(origin, source, radiusDest);
            double
                    source_crest = Point2D.Double.distance(source_x, source_y, ref_on_origin_dest_line.x, ref_on_origin_dest_line.y) * one_third,
                    dest_crest   = Point2D.Double.distance(dest_x, dest_y, ref_on_origin_source_line.x, ref_on_origin_source_line.y) * one_third;

            // ctrl1 sits beside the source on the direction side and ctrl2 beside the dest on the
            // opposite side; for an edge from axis 1 to axis 2 (CW), both lie toward the other
            // axis.
            ctrl1 = getPointPerpendicularToLine(origin, source, source_crest + controlPointShift, direction);
            ctrl2 = getPointPerpendicularToLine(origin, dest, dest_crest + controlPointShift, -direction);
        }
        else{
            // control points are offset by a third of the source-dest distance
            double crest = one_third * Point2D.Double.distance(source_x, source_y, dest_x, dest_y);

            // Ends 100 px apart give control points 33.3 px off their axis lines.
            ctrl1 = getPointPerpendicularToLine(origin, source, crest + controlPointShift, direction);
            ctrl2 = getPointPerpendicularToLine(origin, dest, crest + controlPointShift, -direction);

        }

        return new CubicCurve2D.Double(source.x, source.y, ctrl1.x, ctrl1.y, ctrl2.x, ctrl2.y, dest.x, dest.y);
    }

    /**
     Draws a cubic ribbon adjoining two points based on position of origin.
     *
     * @param origin - point to center rotation.
     * @param source - source point.
     * @param dest   - destination point.
     * @param source_span - width at source.
     * @param dest_span - width at destination.
     * @param bezierCurvesDrawn - counts of curves already drawn per point pair.
     * @param direction - side of the control points.
     * @param intraAxisEdge - true if edge is wholly contained along one axis, false otherwise.
     * @return - the ribbon shape.
     */
    private Shape drawCubicRibbon(Point2D.Double origin,
                                 Point2D.Double source,
                                 Point2D.Double dest,
                                 double source_span,
                                 double dest_span,
                                 HashMap<Point2DPair, Integer> bezierCurvesDrawn,
                                 int direction,
                                 boolean intraAxisEdge)  {

        // increase shift to ensure duplicate edges don't overlap
        Point2DPair pair = new Point2DPair(source, dest);
        // Builds a closed band between two curves. The inner curve runs through points half a span
        // closer to the origin than source and dest, and the outer one through points half a span
        // further out; the pair counting and shift work as in drawCubicCurve.
        Integer timesCtrlPointShifted = bezierCurvesDrawn.get(pair);
        if (timesCtrlPointShifted != null){
            timesCtrlPointShifted++;
        }
        else{
            timesCtrlPointShifted = 0;
        }
        bezierCurvesDrawn.put(pair, timesCtrlPointShifted);
        int controlPointShift = 0;

        if (this.settingsState.edgeType.intValue() == 2){
            // shift control points for overlapping statically
            controlPointShift = 2*timesCtrlPointShifted;
        }

        Point2D.Double
                outerCtrl1 = null, outerCtrl2 = null,
                innerCtrl1 = null, innerCtrl2 = null;

        double one_third = 1.0/3.0;

        // define anchor points on the inner and outer curves of the ribbon

        double radiusSource = Point2D.distance(origin.x, origin.y, source.x, source.y),
               radiusDest   = Point2D.distance(origin.x, origin.y, dest.x, dest.y),
               halfSourceSpan = source_span/2.0,
               inner_radiusSource = radiusSource  - halfSourceSpan,
               outer_radiusSource = radiusSource + halfSourceSpan,
               halfDestSpan = dest_span/2.0,
               inner_radiusDest   = radiusDest - halfDestSpan,
               outer_radiusDest   = radiusDest + halfDestSpan;

        // A source 100 px from the origin with a 12.8 px span gets inner and outer anchors at 93.6
        // px and 106.4 px on the same ray.
        Point2D.Double
                inner_source = getPointBasedOnDistanceFromStartPoint(origin, source, inner_radiusSource),
                inner_dest   = getPointBasedOnDistanceFromStartPoint(origin, dest, inner_radiusDest),
                outer_source = getPointBasedOnDistanceFromStartPoint(origin, source, outer_radiusSource),
                outer_dest   = getPointBasedOnDistanceFromStartPoint(origin, dest, outer_radiusDest);

        // Same-axis ribbons compute inner and outer crests separately, each as in drawCubicCurve.
        if (intraAxisEdge){

            double
                    inner_source_crest = 0.0,
                    inner_dest_crest = 0.0,
                    outer_source_crest = 0.0,
                    outer_dest_crest = 0.0;

            //  get reference point 'inner_radiusSource' away from 'origin' on the edge connecting 'origin' and 'inner_dest'. This is used to calculate the position of innerCtrl1.
            Point2D.Double
                    inner_ref_on_origin_dest_line = getPointBasedOnDistanceFromStartPoint(origin, inner_dest, inner_radiusSource),
                    //  get reference point 'inner_radiusDest' away from 'origin' on the edge connecting 'origin' and 'inner_source'. This is used to calculate the position of innerCtrl2.
                    inner_ref_on_origin_source_line = getPointBasedOnDistanceFromStartPoint(origin, inner_source, inner_radiusDest);

            inner_source_crest = Point2D.Double.distance(
                    inner_source.x,
                    inner_source.y,
                    inner_ref_on_origin_dest_line.x,
                    inner_ref_on_origin_dest_line.y
            ) * one_third;

            inner_dest_crest   = Point2D.Double.distance(
                    inner_dest.x,
                    inner_dest.y,
                    inner_ref_on_origin_source_line.x,
                    inner_ref_on_origin_source_line.y
            ) * one_third;

            innerCtrl1 = getPointPerpendicularToLine(origin, inner_source, inner_source_crest + controlPointShift, direction);
            innerCtrl2 = getPointPerpendicularToLine(origin, inner_dest, inner_dest_crest + controlPointShift, -direction);

            // do the same for outer ctrl points
            Point2D.Double
                    outer_ref_on_origin_dest_line = getPointBasedOnDistanceFromStartPoint(origin, outer_dest, outer_radiusSource),
                    outer_ref_on_origin_source_line = getPointBasedOnDistanceFromStartPoint(origin, outer_source, outer_radiusDest);

            outer_source_crest = Point2D.Double.distance(
                    outer_source.x,
                    outer_source.y,
                    outer_ref_on_origin_dest_line.x,
                    outer_ref_on_origin_dest_line.y
            ) * one_third;

            outer_dest_crest   = Point2D.Double.distance(
                    outer_dest.x,
                    outer_dest.y,
                    outer_ref_on_origin_source_line.x,
                    outer_ref_on_origin_source_line.y
            ) * one_third;

            outerCtrl1 = getPointPerpendicularToLine(origin, outer_source, outer_source_crest + controlPointShift, direction);
            outerCtrl2 = getPointPerpendicularToLine(origin, outer_dest, outer_dest_crest + controlPointShift, -direction);

        }
        else{
            // control points are offset by a third of the distance between the corresponding anchors
            innerCtrl1 = getPointPerpendicularToLine(origin, inner_source, one_third * Point2D.Double.distance(inner_source.x, inner_source.y, inner_dest.x, inner_dest.y) + controlPointShift, direction);
            innerCtrl2 = getPointPerpendicularToLine(origin, inner_dest, one_third * Point2D.Double.distance(inner_source.x, inner_source.y, inner_dest.x, inner_dest.y) + controlPointShift, -direction);

            outerCtrl1 = getPointPerpendicularToLine(origin, outer_source, one_third * Point2D.Double.distance(outer_source.x, outer_source.y, outer_dest.x, outer_dest.y) + controlPointShift, direction);
            outerCtrl2 = getPointPerpendicularToLine(origin, outer_dest, one_third * Point2D.Double.distance(outer_source.x, outer_source.y, outer_dest.x, outer_dest.y) + controlPointShift, -direction);
        }


        Path2D.Double ribbon = new Path2D.Double();

        // The path runs along the inner curve from source to dest, straight across to the outer
        // dest, and back along the outer curve to the source, then closes, giving one outline that
        // paintComponent fills.
        ribbon.moveTo(inner_source.x, inner_source.y);
        ribbon.curveTo(innerCtrl1.x, innerCtrl1.y, innerCtrl2.x, innerCtrl2.y, inner_dest.x, inner_dest.y);
        ribbon.lineTo(outer_dest.x, outer_dest.y);
        // Swapping the control points retraces the same outer curve backward.
        ribbon.curveTo(outerCtrl2.x, outerCtrl2.y, outerCtrl1.x, outerCtrl1.y, outer_source.x, outer_source.y);
        ribbon.closePath();

        return ribbon;
    }
}
