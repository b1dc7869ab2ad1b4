// Stand-in for the QuPath host's region-of-interest interface.
package qupath.lib.roi.interfaces;

import java.util.List;

import org.locationtech.jts.geom.Geometry;

import qupath.lib.geom.Point2;

/**
 * toString() names the kind, e.g. "Rectangle (10.0, 20.0, 30.0, 40.0)"; the project parses it.
 */
public interface ROI {

	/** One of "Line", "Points", "Rectangle", "Polygon", "Polyline". */
	String getRoiName();

	List<Point2> getAllPoints();

	Geometry getGeometry();
}
