import edu.uci.ics.jung.graph.Graph;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ToolTipManager;

/**
 * This class draws a hive plot.
 */
public final class HivePlot extends JComponent {
    /**
     * Holds the edge and node shapes from the last finished drawing. It is null while a drawing is
     * pending.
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

    // GEOMETRY
    /* How much of the axis is not used to plot nodes at the axis origin/tip.
    */
    private static final double PROPORTION_OF_AXIS_NOT_PLOTTABLE_FROM_AXIS_ORIGIN = 0.1;
    /**
     * With both end margins at 0.1, nodes fill only the middle 80 percent of each axis.
     */
    private static final double PROPORTION_OF_AXIS_NOT_PLOTTABLE_FROM_AXIS_TIP = 0.1;
    private static final double AXIS_RADIUS = 0.4;
    private static final double AXIS_TIP_MOUSE_CIRCLE_RADIUS = 10;

    private static final double CLONE_AXIS_SHIFT_ANGLE = 0.2792526803190927;
    private static final double CTRL_PT_HEIGHT_INCREMENT = 4;
    
    // NODES AND EDGES CANVAS PROPERTIES
    private Color axisColor = Color.BLACK;
    private HashMap<Node, Number> axis1_nodes_pos  = null;
    private HashMap<Node, Number> axis2_nodes_pos  = null;
    private HashMap<Node, Number> axis3_nodes_pos  = null;
    private HashMap<Node, Number> axis1_nodes_rank = null;
    private HashMap<Node, Number> axis2_nodes_rank = null;
    private HashMap<Node, Number> axis3_nodes_rank = null;

    private HashMap<Node, Number> axis1_nodes_pos_ref  = null;
    private HashMap<Node, Number> axis2_nodes_pos_ref  = null;
    private HashMap<Node, Number> axis3_nodes_pos_ref  = null;

    //SHAPES
    private Point2D.Double origin = null;
    /**
     * -1 marks lengths not yet computed by updateAxesPositionsAndSizes.
     */
    private double axis_length = -1;
    private double axis_length_plottable = -1;
    private double axis_length_from_origin_not_plottable = -1;
    private double axis_length_from_tip_not_plottable = -1;

    private Point2D.Double axis1Tip_A = null;
    private Point2D.Double axis1Tip_B = null;
    private Point2D.Double axis2Tip_A = null;
    private Point2D.Double axis2Tip_B = null;
    private Point2D.Double axis3Tip_A = null;
    private Point2D.Double axis3Tip_B = null;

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

    private Ellipse2D.Double axis1ClickAreaA = null;
    private Ellipse2D.Double axis1ClickAreaB = null;
    private Ellipse2D.Double axis2ClickAreaA = null;
    private Ellipse2D.Double axis2ClickAreaB = null;
    private Ellipse2D.Double axis3ClickAreaA = null;
    private Ellipse2D.Double axis3ClickAreaB = null;
    
    private Point2D.Double axis1ClickAreaOriginA = null;
    private Point2D.Double axis2ClickAreaOriginA = null;
    private Point2D.Double axis3ClickAreaOriginA = null;
    private Point2D.Double axis1ClickAreaOriginB = null;
    private Point2D.Double axis2ClickAreaOriginB = null;
    private Point2D.Double axis3ClickAreaOriginB = null;
    private boolean axis1Cloned = false;
    private boolean axis2Cloned = false;
    private boolean axis3Cloned = false;

    // For Edges and Edge selections
    private HashMap<Edge, FormatRuleProperties> edgesHighlightCanvasProperties = new HashMap<Edge, FormatRuleProperties>();
    private HashMap<Node, FormatRuleProperties> nodesHighlightCanvasProperties = new HashMap<Node, FormatRuleProperties>();
    /**
     * Start at opposite infinities so the first compared position replaces both bounds.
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
    private String graphName = null;
    private Graph<Node,Edge> graph = null;
    private MultiValuesHashMap<String,Node> namesToNodesHashMap = new MultiValuesHashMap<String,Node>();
    private HashSet<String> nodeAttributeNames = null;
    private HashSet<String> edgeAttributeNames = null;

    // Responding to Mouse
    private ArrayList<ShapeNamePair> allNodeShapes = new ArrayList<ShapeNamePair>();
    private ArrayList<Shape> axesShapes = new ArrayList<Shape>();
    private StuffToPaint stuffToPaint = null;

    public static final String PROPERTY_DRAW_STATE = "DRAW_STATE";
    public static final String PROPERTY_PROGRESS = "PROGRESS";
    public static final String DONE_STATE = "Done";
    public static final String PAINTING_STATE = "Painting...";
    public static final String PROPERTY_CLICK_STATE = "CLICK_STATE";
    public static final String REQUEST_FOCUS_STATE = "Focus";

    private DrawerWorker task = null; //worker that draws the Hive Plot DrawerWorker

    // For Tooltips
    private static final int NUM_NODE_NAMES_PER_TOOLTIP_LINE = 20;
    private static final int MAX_NUM_TOOLTIP_LINES = 10;

    // For Drawing
    private static final int CW = 1;
    private static final int CCW = -1;

    private double percentageOfAxis1Used = 1.0;
    private double percentageOfAxis2Used = 1.0;
    private double percentageOfAxis3Used = 1.0;
    private int labelHorizontalArmMinX = 0;
    private int labelHorizontalArmMaxX = 0;
    private int labelVerticalArmMaxY = 0;
    private static final double FIRST_THIRD_ARM_GAP_P = 0.045;
    private static final double THIRD_ARM_LENGTH_P = 0.005;
    private double firstThirdArmGap = 0.0;
    private double thirdArmLength = 0.0;
    private static final int ARM_LABEL_GAP_SIZE = 1;

    private Font labelFont = null;

    public static final int THUMBNAIL_SIZE = 100;
    /**
     * Starts as a blank, transparent 100x100 image until updateThumbNail paints the plot.
     */
    private JLabel thumbnail = new JLabel(new ImageIcon(new BufferedImage(THUMBNAIL_SIZE, THUMBNAIL_SIZE, BufferedImage.TYPE_INT_ARGB)));

    private SettingsState settingsState = new SettingsState();

    private boolean canDraw = false; // If false, drawing waits until setCanDraw(true) is called

    private HashMap<Node, Double> axis1_node_percent_list = new HashMap<Node, Double>();
    private HashMap<Node, Double> axis2_node_percent_list = new HashMap<Node, Double>();
    private HashMap<Node, Double> axis3_node_percent_list = new HashMap<Node, Double>();

    private HashSet<String> stringAttributes = new HashSet<String>();

    /**
     * Matches a regex literal written as /body/ with optional i, g or m flags, for example
     * "/abc/gi".
     */
    private static final Pattern JS_REGEX_PATTERN = Pattern.compile("^/.*/[igm]*$");

    public HivePlot() {
        super();
        this.setDoubleBuffered(true);
        // Stays false until setCanDraw(true), since no graph exists yet.
        this.canDraw = false; // Wait for the graph to be constructed before trying to draw

        try{
            labelFont = Font.createFont(Font.TRUETYPE_FONT, getClass().getResourceAsStream("/fonts/MiniSet2.ttf"));
            labelFont = labelFont.deriveFont(Font.PLAIN, 8);

        }
        catch (FontFormatException ex){System.out.println(ex);}
        catch (IOException ex){System.out.println(ex);}

        updateAxesPositionsAndSizes();
        reverseBackground(false);

        // Making the tool tips appear
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        // The shared ToolTipManager is global, so these delays apply to every component in the
        // application.
        ttm.setInitialDelay(0);
        ttm.setDismissDelay(Integer.MAX_VALUE); // This allows the tooltip to be visible for longer

        // Setting any tooltip text registers this component with the ToolTipManager. The text
        // shown comes from getToolTipText(MouseEvent).
        this.setToolTipText("This is a hive-plot!");

        this.addMouseListener(new MyMouseAdapter());

        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Redraw on resize only if a drawing has already been produced and drawing is
                // allowed.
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
        // Enabling drawing starts a drawing at once. Disabling it does not stop a running worker.
        if (canDraw) {
            draw();
        }
    }

    private void draw() {
        // Clear all results from the last drawing before a new worker starts, so painting,
        // tooltips and clicks never use shapes from a stale layout.
        stuffToPaint = null;
        updateAxesPositionsAndSizes();
        axesShapes = null;

        // Only one worker may run at a time. A worker still in progress is interrupted before it
        // is replaced.
        if (task != null && !task.isCancelled() && !task.isDone()) {
            task.cancel(true);
        }

        allNodeShapes = null;
        task = new DrawerWorker();
        task.addPropertyChangeListener(new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent evt) {
                // Forward the worker's progress and draw-state events as this component's own
                // properties, so listeners need only watch the plot.
                if (evt.getPropertyName().equals("progress")) {
                    HivePlot.this.firePropertyChange(HivePlot.PROPERTY_PROGRESS, (Integer)evt.getOldValue(), (Integer)evt.getNewValue());
                }
                else if (evt.getPropertyName().equals(HivePlot.PROPERTY_DRAW_STATE)) {
                    HivePlot.this.firePropertyChange(HivePlot.PROPERTY_DRAW_STATE, evt.getOldValue(), evt.getNewValue());
                }
            }
        });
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

    public void setGraphName(String graphName) {
        this.graphName = graphName;
        thumbnail.setText(graphName);
        // The file path is the preferred tooltip, so the name is used only when no path is set.
        if (filePath == null) {
            thumbnail.setToolTipText(graphName);
        }
    }

    public JLabel getThumbNail() {
        return thumbnail;
    }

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

        // The thumbnail is refreshed only when the panel is at least 100x100; otherwise the
        // previous icon is kept.
        if (panelWidth >= THUMBNAIL_SIZE && panelHeight >= THUMBNAIL_SIZE) {
            BufferedImage img = new BufferedImage(THUMBNAIL_SIZE, THUMBNAIL_SIZE, BufferedImage.TYPE_INT_ARGB);

            // Scaling the image
            int thumbWidth = 0;
            int thumbHeight = 0;
            if (panelWidth <= panelHeight) {
                thumbWidth = THUMBNAIL_SIZE;
                thumbHeight = (int)(panelHeight*(THUMBNAIL_SIZE*1.0f)/(panelWidth));
            }
            else {
                thumbHeight = THUMBNAIL_SIZE;
                thumbWidth = (int)(panelWidth*(THUMBNAIL_SIZE*1.0f)/(panelHeight));
            }

            Graphics2D g2 = img.createGraphics();

            // The longer side overflows the 100 pixel square. Shifting by minus half the overflow
            // keeps the crop centred; a 200x400 panel gives a height of 200 and a y shift of -50.
            if (thumbHeight > THUMBNAIL_SIZE) {
                g2.translate(0, (THUMBNAIL_SIZE-thumbHeight)/2);
            }
            if (thumbWidth > THUMBNAIL_SIZE) {
                g2.translate((THUMBNAIL_SIZE-thumbWidth)/2, 0);
            }

            // Both factors equal the ratio of the 100 pixel side to the panel's shorter side, so
            // the aspect is kept. A 300x200 panel gives thumbHeight 100 and thumbWidth 150, so
            // both factors are 0.5, and the x shift of -25 centres the extra 50 pixels.
            g2.scale(thumbHeight/(float)panelHeight, thumbWidth/(float)panelWidth);
            this.paint(g2);
            g2.dispose();

            thumbnail.setIcon(new ImageIcon(img));
        }

        return thumbnail;
    }

    // Shape-Name pair class
    private class ShapeNamePair {
        NodeCanvasProperties ncp = null;
        String name = null;
        public ShapeNamePair(NodeCanvasProperties ncp, String name) {
            this.ncp = ncp;
            this.name = name;
        }
    }

    private ArrayList<String> nodesAtPoint(Point p) {
        ArrayList<String> nodeNames = new ArrayList<String>();
        if (allNodeShapes != null && !allNodeShapes.isEmpty()) {
            for (ShapeNamePair pair: allNodeShapes) {
                NodeCanvasProperties ncp = pair.ncp;
                // A node counts once even when both its shape and its clone shape contain the
                // point. An empty list, never null, is returned when there are no shapes.
                if (ncp != null &&
                        ((ncp.shapeArea != null && ncp.shapeArea.contains(p)) ||
                                (ncp.cloneShapeArea != null && ncp.cloneShapeArea.contains(p)))) {
                    nodeNames.add(pair.name);
                }
            }
        }
        return nodeNames;
    }
    
    @Override
    public String getToolTipText(MouseEvent e) {
        // No tooltips while a drawing worker is running, because the node shapes are being
        // rebuilt.
        if (task != null && !task.isDone()) {
            return null;
        }

        String delimiter = " ";
        Point cursor = e.getPoint();
        String tooltip = null;

        int numRows = MAX_NUM_TOOLTIP_LINES;

        ArrayList<String> nodes = nodesAtPoint(cursor);

        // Names are sorted so the tooltip order does not depend on drawing order.
        Collections.sort(nodes);

        int counter;
        if (!nodes.isEmpty()) {
            tooltip = "<html>";
            int lastindex = nodes.size();
            // The total count comes first in bold, even when the list is cut short.
            tooltip += "[<b>"+lastindex+"</b>]" + delimiter;
            counter = 1;
            for (String name: nodes) {
                tooltip += name;
                if (counter < lastindex) {
                    tooltip += delimiter;
                    // A line break is added after every 20 names. The tenth break ends the list
                    // with "...", so at most 200 names are shown. With exactly 200 names nothing
                    // is cut, since the last name never adds a break.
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
        
        // Hovering a clone click area shows the clone hint in place of any node list. An uncloned
        // axis checks only its A area; a cloned one checks A and B.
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
        // Returning null lets Swing place the tooltip itself when there is nothing to show.
        // Otherwise it sits 20 pixels right of and below the cursor.
        if (getToolTipText(e) == null) {
            return null;
        }

        Point cursor = e.getPoint();
        return new Point(cursor.x+20, cursor.y+20);
    }

    private class MyMouseAdapter extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            if (e.getClickCount() == 2) {
                Point pointClicked = e.getPoint();
                // Axis 1 is checked first, so where click areas overlap the lower-numbered axis
                // toggles. A double-click outside every area asks for focus instead.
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
        if (reverse) {
            this.axisColor = Color.WHITE;
            this.setBackground(Color.BLACK);
        }
        else {
            this.axisColor = Color.BLACK;
            this.setBackground(Color.WHITE);
        }
        
        // The two state events bracket the repaint request. repaint only queues the paint, so both
        // events reach listeners before the canvas is redrawn.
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
        this.graph = graph;
        // The name map is rebuilt from the graph. The other overload takes the caller's map as
        // given, and it must match the graph.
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
        // Settings are merged into the existing object rather than replacing it.
        this.settingsState.update(s);
    }

    /**
     * Gets a copy of the current settings state of the hive plot which defines how
     * the axes and nodes are to be drawn.
     */
    public SettingsState getSettingsState() {
        // A copy is returned, so callers cannot change the plot's settings without going through
        // updateSettingsState.
        return this.settingsState.clone();
    }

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
            // A null bound in other clears the matching bound here, so every bound comes from
            // other.
            this.axis1Min = other.axis1Min != null ? other.axis1Min : null;
            this.axis1Max = other.axis1Max != null ? other.axis1Max : null;
            this.axis2Min = other.axis2Min != null ? other.axis2Min : null;
            this.axis2Max = other.axis2Max != null ? other.axis2Max : null;
            this.axis3Min = other.axis3Min != null ? other.axis3Min : null;
            this.axis3Max = other.axis3Max != null ? other.axis3Max : null;
        }
    }
}
