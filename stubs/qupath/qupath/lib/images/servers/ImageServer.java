// Stand-in for the QuPath host's image server interface.
package qupath.lib.images.servers;

public interface ImageServer<T> {

	String getPath();

	int getWidth();

	int getHeight();

	/** The whole image (this stand-in has a single plane). */
	T getDefaultThumbnail(int z, int t);
}
