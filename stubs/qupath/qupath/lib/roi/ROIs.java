// Stand-in for the QuPath host's ROI factory.
package qupath.lib.roi;

import java.util.ArrayList;
import java.util.List;

import qupath.lib.geom.Point2;
import qupath.lib.regions.ImagePlane;
import qupath.lib.roi.interfaces.ROI;

public class ROIs {

	private ROIs() {
	}

	/**
	 * Every factory in this stub ignores its ImagePlane argument, whereas QuPath's ROIs keep it as
	 * the ROI's plane, with its z and t.
	 */
	public static ROI createLineROI(double x1, double y1, double x2, double y2, ImagePlane plane) {
		return new SimpleROI(SimpleROI.LINE, List.of(new Point2(x1, y1), new Point2(x2, y2)),
				x1 + ", " + y1 + ", " + x2 + ", " + y2);
	}

	public static ROI createPointsROI(double x, double y, ImagePlane plane) {
		return new SimpleROI(SimpleROI.POINTS, List.of(new Point2(x, y)), "1 points");
	}

	/** Its points run (x, y), (x + width, y), (x + width, y + height), (x, y + height). */
	public static ROI createRectangleROI(double x, double y, double width, double height, ImagePlane plane) {
		return new SimpleROI(SimpleROI.RECTANGLE,
				List.of(new Point2(x, y), new Point2(x + width, y), new Point2(x + width, y + height), new Point2(x, y + height)),
				x + ", " + y + ", " + width + ", " + height);
	}

	public static ROI createPolygonROI(double[] x, double[] y, ImagePlane plane) {
		return new SimpleROI(SimpleROI.POLYGON, points(x, y), x.length + " vertices");
	}

	public static ROI createPolylineROI(double[] x, double[] y, ImagePlane plane) {
		return new SimpleROI(SimpleROI.POLYLINE, points(x, y), x.length + " vertices");
	}

	private static List<Point2> points(double[] x, double[] y) {
		List<Point2> points = new ArrayList<>();
		for (int i = 0; i < x.length; i++) {
			points.add(new Point2(x[i], y[i]));
		}
		return List.copyOf(points);
	}
}
