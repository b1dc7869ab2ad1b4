package plugin;

/**
 * A region of a slide in full-resolution pixels.
 */
public class RoiRectangle {
	/**
	 * Sent unchanged as the x, y, width and height of a region request.
	 */
	public int x;
	public int y;
	public int width;
	public int height;

	public RoiRectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
