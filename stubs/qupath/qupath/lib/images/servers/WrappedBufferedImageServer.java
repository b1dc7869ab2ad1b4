// Stand-in for the QuPath host's image server wrapping an in-memory image.
package qupath.lib.images.servers;

import java.awt.image.BufferedImage;

public class WrappedBufferedImageServer implements ImageServer<BufferedImage> {

	private final String name;
	private final BufferedImage image;

	public WrappedBufferedImageServer(String name, BufferedImage image) {
		this.name = name;
		this.image = image;
	}

	@Override
	public String getPath() {
		return name;
	}

	@Override
	public int getWidth() {
		return image.getWidth();
	}

	@Override
	public int getHeight() {
		return image.getHeight();
	}

	@Override
	public BufferedImage getDefaultThumbnail(int z, int t) {
		return image;
	}
}
