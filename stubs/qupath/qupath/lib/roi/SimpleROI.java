// Stand-in for the QuPath host's ROI classes: one class holding the kind and the points.
package qupath.lib.roi;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

import qupath.lib.geom.Point2;
import qupath.lib.roi.interfaces.ROI;

class SimpleROI implements ROI {

	static final String LINE = "Line";
	static final String POINTS = "Points";
	static final String RECTANGLE = "Rectangle";
	static final String POLYGON = "Polygon";
	static final String POLYLINE = "Polyline";

	private static final GeometryFactory factory = new GeometryFactory();

	private final String kind;
	private final List<Point2> points;
	private final String description;

	SimpleROI(String kind, List<Point2> points, String description) {
		this.kind = kind;
		this.points = points;
		this.description = description;
	}

	@Override
	public String getRoiName() {
		return kind;
	}

	@Override
	public List<Point2> getAllPoints() {
		return points;
	}

	@Override
	public Geometry getGeometry() {
		Coordinate[] coords = points.stream().map(p -> new Coordinate(p.getX(), p.getY())).toArray(Coordinate[]::new);
		switch (kind) {
		case POINTS:
			return coords.length == 1 ? factory.createPoint(coords[0]) : factory.createMultiPointFromCoords(coords);
		case LINE:
		case POLYLINE:
			return factory.createLineString(coords);
		default:
			Coordinate[] ring = new Coordinate[coords.length + 1];
			System.arraycopy(coords, 0, ring, 0, coords.length);
			ring[coords.length] = new Coordinate(coords[0]);
			return factory.createPolygon(ring);
		}
	}

	/** The kind and a short description, e.g. "Polygon (4 vertices)"; no other kind's name appears. */
	@Override
	public String toString() {
		return kind + " (" + description + ")";
	}
}
