/*
 * Samples Bezier curves defined by control points into polylines for Java2D drawing. point
 * evaluates the curve at a parameter t by weighting every control point with its Bernstein
 * polynomial. drawCurve and drawRibbon step t across the open interval (0,1) in increments of
 * 0.025 and add the exact first and last control points as the ends. drawRibbon joins two curves
 * into one closed outline.
 */
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class Bezier {
    private static int factorial(int k) {
        if(k==0 || k==1) {
            return 1;
        }
        else {
            return k*factorial(k-1);
        }
    }
    
    private static double bernstein(int i, int n, double t) {
        // The binomial quotient is exact in integer arithmetic; e.g. n=3, i=1 gives 6/(1*2)=3, so
        // the term is 3t(1-t)^2.
        return factorial(n)/(factorial(i)*factorial(n-i))*Math.pow(t,i)*Math.pow(1-t, n-i);
    }
    
    private static double[] point(double t, Point2D.Double[] points) {
        double x=0.0, y=0.0;
        int n = points.length-1;
        for(int i=0;i<(n+1);i++) {
            double b=bernstein(i,n,t);
            x+=points[i].x*b;
            y+=points[i].y*b;
        }
        return new double[] {x,y};
    }
    
    public static Path2D.Double drawCurve(Point2D.Double[] points) {
        Point2D.Double p;
        Path2D.Double path = new Path2D.Double();
        p = points[0];
        path.moveTo(p.x, p.y);
        
        double step = .025;
        // t is accumulated in floating point, so rounding decides whether a sample lands near
        // 0.975; the last control point is appended afterwards either way.
        for(double t=step;t<=1-step;t+=step) {
            double[] pt = point(t, points);
            path.lineTo(pt[0], pt[1]);
        }
        p = points[points.length-1];
        path.lineTo(p.x, p.y);
        return path;
    }
    
    public static Path2D.Double drawRibbon(Point2D.Double[] inner_points, Point2D.Double[] outer_points) {
		double step = .025;
		
		Path2D.Double path = new Path2D.Double();
		Point2D.Double p;
		p = inner_points[0];
		path.moveTo(p.x, p.y);
		for(double t=step;t<=1-step;t+=step) {
		    double[] pt = point(t, inner_points);
		    path.lineTo(pt[0], pt[1]);
		}
		p = inner_points[inner_points.length-1];
		path.lineTo(p.x, p.y);
		p = outer_points[outer_points.length-1];
	    path.lineTo(p.x, p.y);
		// The outer curve is walked backwards from its end, so the outline runs along one side and
		// returns along the other instead of crossing itself.
		for(double t=1-step;t>=0+step;t-=step) {
		    double[] pt = point(t, outer_points);
		    path.lineTo(pt[0], pt[1]);
		}
		
		p = outer_points[0];
	    path.lineTo(p.x, p.y);
	    p = inner_points[0];
	    path.lineTo(p.x, p.y);
		path.closePath();
		return path;
	}
}
