import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JComponent;
import javax.swing.SwingWorker;

public final class HivePlot extends JComponent {
    
    /**
     * Node ranks for each axis, read through getRank.
     */
    private HashMap<Node, Number> axis1_nodes_rank = null;
    private HashMap<Node, Number> axis2_nodes_rank = null;
    private HashMap<Node, Number> axis3_nodes_rank = null;
    private Point2D.Double origin = null; //The point in the center where all the axes converge
    private double axis_length = -1.0; //All axes have the same length
    private double axis_length_plottable = -1.0; //The plottable section of the axes (i.e. excluding not plottable sections)
    private double axis_length_from_origin_not_plottable = -1.0; //Distance from origin to the plottable region minor axis
    private double axis_length_from_tip_not_plottable = -1.0; //Distance from the tip of an axis to the plottable region max axis
    private Point2D.Double axis1Tip_A = null; //End of axis 1
    private Point2D.Double axis1Tip_B = null; //End of axis 1
    private Point2D.Double axis2Tip_A = null; //End of axis 2
    private Point2D.Double axis2Tip_B = null; //End of axis 2
    private Point2D.Double axis3Tip_A = null; //End of axis 3
    private Point2D.Double axis3Tip_B = null; //End of axis 3
    //The plottable regions of the axes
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
    
    //The click areas are circles of radius 10 just beyond each axis tip
    private Ellipse2D.Double axis1ClickAreaA = null;
    private Ellipse2D.Double axis1ClickAreaB = null;
    private Ellipse2D.Double axis2ClickAreaA = null;
    private Ellipse2D.Double axis2ClickAreaB = null;
    private Ellipse2D.Double axis3ClickAreaA = null;
    private Ellipse2D.Double axis3ClickAreaB = null;

    //Centers of the click areas
    private Point2D.Double axis1ClickAreaOriginA = null;
    private Point2D.Double axis2ClickAreaOriginA = null;
    private Point2D.Double axis3ClickAreaOriginA = null;    
    private Point2D.Double axis1ClickAreaOriginB = null;
    private Point2D.Double axis2ClickAreaOriginB = null;
    private Point2D.Double axis3ClickAreaOriginB = null;
    
    /**
     * When set, the axis is drawn as two tips, A and B. When clear, A and B refer to the same
     * point.
     */
    private boolean axis1Cloned = false;
    private boolean axis2Cloned = false;
    private boolean axis3Cloned = false;
    
    private ArrayList<ShapeNamePair> allNodeShapes = new ArrayList<>();
    
    //Horizontal and vertical extents of the axes, used to place the labels
    private int                 labelHorizontalArmMinX = 0;
    private int                 labelHorizontalArmMaxX = 0;
    private int                 labelVerticalArmMaxY = 0;    
 
    //This is the distance between the first and third arm of each axis
    private double firstThirdArmGap = 0;
    private double thirdArmLength = 0;

    private Font                labelFont = null;
   
    private class ShapeNamePair
    {
        NodeCanvasProperties ncp = null;
        String name = null;
        
        public ShapeNamePair(NodeCanvasProperties ncp, String name)
        {
            this.ncp = ncp;
            this.name = name;
        }
        
    }
    
/////////////////////////////////////////////////////////////////////////
    
    private void updateAxesPositionsAndSizes()
    {
        // Sizes come from the current component bounds. Before layout they are zero, and every
        // length and point collapses onto the origin.
        double panelwidth = this.getWidth();
        double panelheight = this.getHeight();
        double center_x = panelwidth/2;
        double center_y = panelheight/2;
        
        origin = new Point2D.Double(center_x, center_y);
        
        //Update all axes positions and lengths
        //  Work with the shorter of panelwidth or panelheight
        axis_length = 0.40 * Math.min(panelwidth, panelheight);
        firstThirdArmGap = 0.045 * Math.min(panelwidth, panelheight);
        thirdArmLength = 0.005 * Math.min(panelwidth, panelheight);
        
        //Divide the total available axis_length into not plottable sections and
        //  plottable sections
        axis_length_from_origin_not_plottable = 0.10 * axis_length;
        axis_length_from_tip_not_plottable = 0.10 * axis_length;
        // Each not plottable section is 10% of L, so the plottable section is 80%. With L = 160
        // that is 16 + 128 + 16.
        axis_length_plottable = axis_length - axis_length_from_origin_not_plottable - axis_length_from_tip_not_plottable;
        
        //All three axes are equally spaced
        double shorter_length = (axis_length/2);
        // The axes sit 120 degrees apart, so axes 2 and 3 point 30 degrees below the horizontal
        // (screen y grows downward). Their x offset is L*cos(30) = L*sqrt(3)/2 and their y offset
        // is L*sin(30) = L/2, so each tip stays L from the origin. With L = 200 that is about
        // 173.2 across and 100 down.
        double longer_length = (axis_length/2)*Math.sqrt(3);

        Point2D.Double axis1Tip_single = new Point2D.Double(center_x, center_y - axis_length);
        Point2D.Double axis2Tip_single = new Point2D.Double(center_x + longer_length , center_y + shorter_length);
        Point2D.Double axis3Tip_single = new Point2D.Double(center_x -longer_length, center_y + shorter_length);
        
        //A cloned axis is split into two tips, rotated to either side of the single axis
        
        double theta = 0.2792526803190927; //16 degrees
        
        //The first axis
        if (axis1Cloned)
        {
            //Components of the rotated axis along and across the single axis
            double b = axis_length*Math.cos(theta);
            double a = axis_length*Math.sin(theta);
            Point2D.Double pt_b = getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_single, b);
            // The two calls differ only in the last argument, -1 for tip A and 1 for tip B, which
            // places the two tips on opposite sides of the single axis.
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
            double b = axis_length*Math.cos(theta);
            double a = axis_length*Math.sin(theta);            
            //Calculate new tip for second axis
            Point2D.Double pt_b = getPointBasedOnDistanceFromStartPoint(origin, axis2Tip_single, b);
            Point2D.Double pt_a = getPointPerpendicularToLine(origin, pt_b, a, -1);
            axis2Tip_A = pt_a;
            Point2D.Double pt_a2 = getPointPerpendicularToLine(origin, pt_b, a, 1);
            axis2Tip_B = pt_a2;            
        }
        else
        {
            axis2Tip_A = axis2Tip_single;
            axis2Tip_B = axis2Tip_single;
        }
        
        if (axis3Cloned)
        {
            double b = axis_length*Math.cos(theta);
            double a = axis_length*Math.sin(theta);                        
            //Calculate new tip for axis 3
            Point2D.Double pt_b = getPointBasedOnDistanceFromStartPoint(origin, axis3Tip_single, b);
            Point2D.Double pt_a = getPointPerpendicularToLine(origin, pt_b, a, -1);        
            axis3Tip_A = pt_a;    
            Point2D.Double pt_a2 = getPointPerpendicularToLine(origin, pt_b, a, 1);
            axis3Tip_B = pt_a2;
        }
        else
        {
            axis3Tip_A = axis3Tip_single;
            axis3Tip_B = axis3Tip_single;
        }

        //Update plottable regions of the axes
        axis1MinPointA = getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_A, axis_length_from_origin_not_plottable);
        // Max points are measured back from the tip toward the origin, so the plottable region
        // runs from MinPoint to MaxPoint.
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
        axis1ClickAreaOriginA = getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_A, axis_length + 10);
        axis1ClickAreaA = makeCircle(axis1ClickAreaOriginA, 10);
        axis2ClickAreaOriginA = getPointBasedOnDistanceFromStartPoint(origin, axis2Tip_A, axis_length+10);
        axis2ClickAreaA = makeCircle(axis2ClickAreaOriginA, 10);
        axis3ClickAreaOriginA = getPointBasedOnDistanceFromStartPoint(origin, axis3Tip_A, axis_length+10);
        axis3ClickAreaA = makeCircle(axis3ClickAreaOriginA, 10);
        
        if (axis1Cloned)
        {
            axis1ClickAreaOriginB = getPointBasedOnDistanceFromStartPoint(origin, axis1Tip_B, axis_length+10);
            axis1ClickAreaB = makeCircle(axis1ClickAreaOriginB, 10);
        }
        if (axis2Cloned)
        {
            axis2ClickAreaOriginB = getPointBasedOnDistanceFromStartPoint(origin, axis2Tip_B, axis_length+10);
            axis2ClickAreaB = makeCircle(axis2ClickAreaOriginB, 10);
        }
        if (axis3Cloned)
        {
            axis3ClickAreaOriginB = getPointBasedOnDistanceFromStartPoint(origin, axis3Tip_B, axis_length+10);
            axis3ClickAreaB = makeCircle(axis3ClickAreaOriginB, 10);
        }
        
        // For an uncloned axis A and B are the same point, so min and max reduce to that tip's x.
        labelHorizontalArmMinX = (int)Math.min(axis3Tip_A.x, axis3Tip_B.x);
        labelHorizontalArmMaxX = (int)Math.max(axis2Tip_A.x, axis2Tip_B.x);
        
        //Leave a 5% margin below the lower axis tips
        labelVerticalArmMaxY = (int)(Math.max(axis2Tip_B.y, axis3Tip_A.y) * 1.05f);
    }
    
    /**
     * Depends on origin and the tips, so updateAxesPositionsAndSizes must run first. Lines are
     * added in the order 1A, 1B, 2A, 2B, 3A, 3B, with each B only for a cloned axis.
     */
    private ArrayList<Shape> createAxesShapes()
    {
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
    private int getRank(Node n, int axis_number)
    {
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
        double[] range = new double[] {0.0f, 0.0f};
        int height = 1;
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
            switch(axisNumber)
            {
                // Axis 1 points straight up and has no horizontal arm, so its range is empty.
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
            switch(axisNumber)
            {
                case 1: {
                    // Axis 1 labels stay two text lines below the top; axes 2 and 3 stop two lines
                    // above the bottom.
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
    
/////////////////////////////////////////////////////////////////////////
    
    private class DrawerWorker extends SwingWorker<Void, Void>
    {
        /**
         * This field hides the outer allNodeShapes, so inside the worker the name refers to this
         * one.
         */
        private ArrayList<ShapeNamePair> allNodeShapes = null;
        
    }///DrawerWorker
    
/////////////////////////////////////////////////////////////////////////
}
