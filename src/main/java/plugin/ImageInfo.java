package plugin;

import java.util.List;
import java.util.Map;

/**
 * A slide's info as the server gives it (Filename, Width, Height, Channels), plus BaseUrl: the
 * address of the server the slide came from, when the caller added it.
 */
public class ImageInfo {

	/**
	 * Key that PmaClient.readImageInfo adds to the server's map before building this.
	 */
	public static final String BASE_URL = "BaseUrl";

	private final String filename;
	private final int width;
	private final int height;
	private final Channel[] channels;
	private final String baseUrl;

	public ImageInfo(Map<String, Object> info) {
		filename = String.valueOf(info.get("Filename"));
		// Width and Height must be present and numeric, or this throws.
		width = ((Number) info.get("Width")).intValue();
		height = ((Number) info.get("Height")).intValue();
		// A missing Channels entry gives no channels. Each entry must be a map with a numeric
		// ChannelID.
		List<?> channelList = (List<?>) info.getOrDefault("Channels", List.of());
		channels = new Channel[channelList.size()];
		for (int i = 0; i < channels.length; i++) {
			Map<?, ?> channel = (Map<?, ?>) channelList.get(i);
			channels[i] = new Channel(((Number) channel.get("ChannelID")).intValue(), String.valueOf(channel.get("Name")));
		}
		// Null unless the caller added BASE_URL.
		baseUrl = (String) info.get(BASE_URL);
	}

	public String getFilename() {
		return filename;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Channel[] getChannels() {
		return channels;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
}
