// Stand-in for the QuPath host's 2D point.
package qupath.lib.geom;

public class Point2 {

	private final double x;
	private final double y;

	public Point2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/** E.g. "Point: 10.0, 20.0" (the project parses this text). */
	@Override
	public String toString() {
		return "Point: " + x + ", " + y;
	}
}
