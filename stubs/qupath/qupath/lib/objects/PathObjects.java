// Stand-in for the QuPath host's object factory.
package qupath.lib.objects;

import qupath.lib.roi.interfaces.ROI;

public class PathObjects {

	private PathObjects() {
	}

	public static PathObject createAnnotationObject(ROI roi) {
		return new PathObject(roi);
	}
}
