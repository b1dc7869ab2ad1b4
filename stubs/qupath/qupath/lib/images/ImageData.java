// Stand-in for the QuPath host's image data: an image server and its object hierarchy.
package qupath.lib.images;

import qupath.lib.images.servers.ImageServer;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;

public class ImageData<T> {

	private final ImageServer<T> server;
	private final PathObjectHierarchy hierarchy = new PathObjectHierarchy();

	public ImageData(ImageServer<T> server) {
		this.server = server;
	}

	public ImageServer<T> getServer() {
		return server;
	}

	public PathObjectHierarchy getHierarchy() {
		return hierarchy;
	}
}
