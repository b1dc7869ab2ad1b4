// Stand-in for the QuPath host's image plane; this stand-in has only the default plane.
package qupath.lib.regions;

public class ImagePlane {

	private static final ImagePlane DEFAULT = new ImagePlane();

	private ImagePlane() {
	}

	public static ImagePlane getDefaultPlane() {
		return DEFAULT;
	}
}
