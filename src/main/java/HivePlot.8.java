import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JComponent;
import javax.swing.SwingWorker;

/**
 * Paints a three-axis plot from precomputed shapes. Any axis may have a clone with its own label
 * origin.
 */
public final class HivePlot extends JComponent {
    private Color axisColor = Color.BLACK;
    private HashMap<Node, Number> axis1_nodes_pos = null;
    private HashMap<Node, Number> axis2_nodes_pos = null;
    private HashMap<Node, Number> axis3_nodes_pos = null;

    private Point2D.Double axis1ClickAreaOriginA = null;
    private Point2D.Double axis2ClickAreaOriginA = null;
    private Point2D.Double axis3ClickAreaOriginA = null;

    private Point2D.Double axis1ClickAreaOriginB = null;
    private Point2D.Double axis2ClickAreaOriginB = null;
    private Point2D.Double axis3ClickAreaOriginB = null;

    private boolean axis1Cloned = false;
    private boolean axis2Cloned = false;
    private boolean axis3Cloned = false;

    private HashMap<Edge, FormatRuleProperties> edgesHighlightCanvasProperties = new HashMap<Edge, FormatRuleProperties>();
    private HashMap<Node, FormatRuleProperties> nodesHighlightCanvasProperties = new HashMap<Node, FormatRuleProperties>();


    private String graphName = null;

    private ArrayList<Shape> axesShapes = new ArrayList<Shape>();

    private StuffToPaint stuffToPaint = null;
    private Font labelFont = null;
    private SettingsState settingsState = new SettingsState();

    private HashMap<Node, Double> axis1_node_percent_list = new HashMap<Node, Double>();
    private HashMap<Node, Double> axis2_node_percent_list = new HashMap<Node, Double>();
    private HashMap<Node, Double> axis3_node_percent_list = new HashMap<Node, Double>();

    private class Point2DPair{
        private Point2D pt_a = null;
        private Point2D pt_b = null;

        public Point2DPair(Point2D pt_a, Point2D pt_b){
            this.pt_a = pt_a;
            this.pt_b = pt_b;
        }

        @Override
        public boolean equals(Object anotherPair){
            // Equality ignores order, so a pair and its reverse are equal. Anything that is not a
            // Point2DPair falls back to identity and compares unequal.
            if (anotherPair instanceof Point2DPair){
                Point2DPair pair = (Point2DPair)anotherPair;
                return this.pt_a.equals(pair.pt_a) && this.pt_b.equals(pair.pt_b) ||
                        this.pt_a.equals(pair.pt_b) && this.pt_b.equals(pair.pt_a);
            }
            return super.equals(anotherPair);
        }

        @Override
        public int hashCode(){
            int hash = 3;
            // order-independent, so that reversed pairs hash the same as equals treats them
            hash = 97 * hash + (this.pt_a != null ? this.pt_a.hashCode() : 0)
                    + (this.pt_b != null ? this.pt_b.hashCode() : 0);
            return hash;
        }

    }

    private class DrawerWorker extends SwingWorker<Void, Void>{

        @Override
        protected Void doInBackground() throws Exception {
            return null;
        }

        @Override
        protected void done() {
            // Both events pass a null old value, so each is delivered even if the same text was
            // fired before.
            firePropertyChange("DRAW_STATE", null, "Painting...");
            setProgress(100);
            firePropertyChange("DRAW_STATE", null, "Done");
        }

    }

    /**
     * These getters return the live maps, not copies. Changes made by a caller affect this
     * component.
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

    public HashMap<Node, Double> getRelativeNodePositionsOnAxis1(){
        return this.axis1_node_percent_list;
    }

    public HashMap<Node, Double> getRelativeNodePositionsOnAxis2(){
        return this.axis2_node_percent_list;
    }

    public HashMap<Node, Double> getRelativeNodePositionsOnAxis3(){
        return this.axis3_node_percent_list;
    }

    public HashMap<Edge, FormatRuleProperties> getEdgesHighlightCanvasProperties(){
        return this.edgesHighlightCanvasProperties;
    }

    public HashMap<Node, FormatRuleProperties> getNodesHighlightCanvasProperties(){
        return this.nodesHighlightCanvasProperties;
    }

    @Override
    public void paintComponent(java.awt.Graphics g){
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;

        Color bgColor = this.getBackground();
        g2.setBackground(bgColor);
        g2.setColor(bgColor);
        // Node opacity below is mixed against this same bgColor, so faded nodes match the canvas.
        g2.fill(this.getBounds());

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(this.axisColor);

        if (this.axesShapes != null){
            for (Shape s : this.axesShapes) {
                g2.draw(s);
            }
        }

        Font axisLabelFont = g2.getFont().deriveFont(Font.PLAIN, 10f);
        FontMetrics axisLabelFontMetric = g2.getFontMetrics(axisLabelFont);
        float axisLabelHeight = axisLabelFontMetric.getHeight();
        g2.setFont(axisLabelFont);

        // Labels are centred horizontally on the click-area origin, and the baseline is moved down
        // half a line height. When an axis is cloned, its origin B must be non-null as well.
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

        if (this.graphName != null){
            float labelWidth = axisLabelFontMetric.stringWidth(this.graphName);
            float labelHeight = axisLabelFontMetric.getHeight();

            // The name is centred at the top, with the baseline one line height down so the text
            // stays inside the component.
            g2.drawString(this.graphName,
                    this.getWidth()/2.0f - labelWidth/2.0f,
                    labelHeight
            );

        }


        // Paint order matters: label arms and labels first, then edges, then nodes, so nodes cover
        // the edge ends. Both lists must be non-null whenever stuffToPaint is set.
        if (this.stuffToPaint != null){
            ArrayList<EdgeCanvasProperties> edgeShapesDrawn = this.stuffToPaint.edgeShapesDrawn;
            ArrayList<NodeCanvasProperties> nodeShapesDrawn = this.stuffToPaint.nodeShapesDrawn;
            AlphaComposite nodeBaseAC = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);

            // draw label arms and node labels
            g2.setComposite(nodeBaseAC);
            for (NodeCanvasProperties n : nodeShapesDrawn){
                // draw 'label arm'
                if (n.labelArm != null && n.nodeNamesForLabel != null && !n.nodeNamesForLabel.isEmpty()){
                    g2.setColor(this.axisColor);
                    g2.draw(n.labelArm);

                    // draw node label

                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_OFF);

                    String label = n.getLabelString();
                    // The font is saved and restored after the label is drawn. This keeps a
                    // rotated or custom label font from leaking into later labels.
                    Font theFont = g2.getFont();
                    if (n.useVerticalLabel){
                        AffineTransform at = new AffineTransform();
                        // A quarter turn rotates the text to run downward on screen, because y
                        // grows downward.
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

                    g2.setFont(theFont);

                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                }

            }

            for (EdgeCanvasProperties e : edgeShapesDrawn){
                g2.setColor(e.color);
                // Each edge sets its own composite. The node pass resets it to opaque before
                // drawing.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, e.opacity));
                if (e.fill){
                    g2.fill(e.shape);
                }
                else{
                    BasicStroke stroke = new BasicStroke(e.thickness,  BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    g2.setStroke(stroke);
                    g2.draw(e.shape);
                }
            }

            // This resets the stroke left by the last edge, so node outlines are always 1 px
            // thick.
            BasicStroke nodeOutlineStroke = new BasicStroke(1.0f);
            g2.setStroke(nodeOutlineStroke);
            g2.setComposite(nodeBaseAC);
            Point2D.Double lastNodeCenterWithOutline = null;
            boolean drawOutline = false;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);


            for (NodeCanvasProperties n : nodeShapesDrawn){

                Shape nodeShape = makeCircle(n.center, n.radius);
                // The area is rebuilt on every paint, so it always matches the circle last drawn.
                n.shapeArea = new Area(nodeShape);

                float nodeOpacity = n.opacity;
                Color nodeColor = null;
                if(nodeOpacity <= 0f){
                    nodeColor = bgColor;
                }
                else if (nodeOpacity >= 1.0f){
                    nodeColor = n.fillColor;
                }
                else{
                    // Opacity is applied by mixing with the background rather than through an
                    // alpha composite, so the node stays fully opaque and always hides the edge
                    // ends drawn beneath it. Opacity 0 or less gives the plain background colour,
                    // and 1 or more gives the unmixed fill.
                    nodeColor = MyColorBrewer.mix(bgColor, n.fillColor, n.opacity);
                }

                g2.setColor(nodeColor);
                g2.fill(nodeShape);

                // The outline is skipped when this centre lies within 1.5 px of the last outlined
                // centre, so stacked nodes get one outline instead of several. Only the
                // immediately preceding outlined node is compared, so coincident nodes must be
                // adjacent in nodeShapesDrawn for this to work.
                drawOutline = (lastNodeCenterWithOutline == null || Point2D.distance(lastNodeCenterWithOutline.x, lastNodeCenterWithOutline.y, n.center.x, n.center.y) > 1.5);
                if (drawOutline){
                    // draw node outline
                    if (n.fillColor.equals(bgColor)){
                        g2.setColor(this.axisColor);
                    }
                    else{
                        g2.setColor(bgColor);
                    }

                    g2.draw(nodeShape);
                    lastNodeCenterWithOutline = n.center;
                }

                if (n.cloneCenter != null){

                    Shape nodeCloneShape = makeCircle(n.cloneCenter, n.radius);
                    n.cloneShapeArea = new Area(nodeCloneShape);

                    g2.setColor(nodeColor);
                    g2.fill(nodeCloneShape);

                    // The clone reuses its primary's drawOutline decision, so it is outlined only
                    // when the primary was.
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
     * Holds the shapes one paint pass draws. Both lists are read directly by paintComponent.
     */
    private class StuffToPaint{
        public ArrayList<EdgeCanvasProperties> edgeShapesDrawn = null;
        public ArrayList<NodeCanvasProperties> nodeShapesDrawn = null;


        public StuffToPaint(ArrayList<EdgeCanvasProperties> edgeShapesDrawn, ArrayList<NodeCanvasProperties> nodeShapesDrawn){
            this.edgeShapesDrawn = edgeShapesDrawn;
            this.nodeShapesDrawn = nodeShapesDrawn;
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
        Point2DPair pair = this.new Point2DPair(source, dest);
        // The count is per unordered point pair, so A to B and B to A share it. The first curve
        // for a pair gets 0, the next 1, and so on. The caller's map is updated in place, so it
        // must be shared by every edge of one drawing pass for repeats to spread apart.
        Integer timesCtrlPointShifted = bezierCurvesDrawn.get(pair);
        if (timesCtrlPointShifted != null){
            timesCtrlPointShifted++;
        }
        else{
            timesCtrlPointShifted = 0;
        }

        bezierCurvesDrawn.put(pair, timesCtrlPointShifted);

        int controlPointShift = 0;

        // The shift applies only when edgeType is 2: 2 px per earlier curve on the same pair. For
        // example, the third edge between the same points has count 2 and shift 4.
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

            ctrl1 = getPointPerpendicularToLine(origin, source, source_crest + controlPointShift, direction);
            // The dest end uses -direction while the source end uses direction. Flipping either
            // sign alone changes the side on which the curve bends at that end.
            ctrl2 = getPointPerpendicularToLine(origin, dest, dest_crest + controlPointShift, -direction);
        }
        else{
            // control points are offset by a third of the source-dest distance
            double crest = one_third * Point2D.Double.distance(source_x, source_y, dest_x, dest_y);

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
        Point2DPair pair = this.new Point2DPair(source, dest);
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

        Point2D.Double
                inner_source = getPointBasedOnDistanceFromStartPoint(origin, source, inner_radiusSource),
                inner_dest   = getPointBasedOnDistanceFromStartPoint(origin, dest, inner_radiusDest),
                outer_source = getPointBasedOnDistanceFromStartPoint(origin, source, outer_radiusSource),
                outer_dest   = getPointBasedOnDistanceFromStartPoint(origin, dest, outer_radiusDest);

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


        // The closed outline runs along the inner curve, across at dest, back along the outer
        // curve, then closes at the source. This makes a fillable region.
        Path2D.Double ribbon = new Path2D.Double();

        ribbon.moveTo(inner_source.x, inner_source.y);
        ribbon.curveTo(innerCtrl1.x, innerCtrl1.y, innerCtrl2.x, innerCtrl2.y, inner_dest.x, inner_dest.y);
        ribbon.lineTo(outer_dest.x, outer_dest.y);
        // The outer curve is traced back from dest to source, so its control points are given in
        // reverse order. Keeping ctrl1 first would make the closed outline cross itself.
        ribbon.curveTo(outerCtrl2.x, outerCtrl2.y, outerCtrl1.x, outerCtrl1.y, outer_source.x, outer_source.y);
        ribbon.closePath();

        return ribbon;
    }

}
