// Stand-in for the QuPath host's object class; every object of this stand-in is an annotation.
package qupath.lib.objects;

import qupath.lib.objects.classes.PathClass;
import qupath.lib.roi.interfaces.ROI;

public class PathObject {

	private final ROI roi;
	private volatile PathClass pathClass;
	private volatile Integer color;
	private volatile String name;

	PathObject(ROI roi) {
		this.roi = roi;
	}

	public ROI getROI() {
		return roi;
	}

	public PathClass getPathClass() {
		return pathClass;
	}

	public void setPathClass(PathClass pathClass) {
		this.pathClass = pathClass;
	}

	/** Packed RGB, or null when not set. */
	public Integer getColor() {
		return color;
	}

	public void setColor(Integer rgb) {
		this.color = rgb;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Always true here; QuPath gives true only for annotation objects.
	 */
	public boolean isAnnotation() {
		return true;
	}

	/** E.g. "Annotation (Polygon)". */
	@Override
	public String toString() {
		return "Annotation (" + roi.getRoiName() + ")";
	}
}
