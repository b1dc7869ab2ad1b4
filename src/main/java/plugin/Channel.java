/*
 * Immutable pair of a channel number and its display name, built by ImageInfo from slide info.
 */
package plugin;

/**
 * One colour channel of a slide.
 */
public class Channel {
	private final int channelID;
	private final String name;

	public Channel(int channelID, String name) {
		this.channelID = channelID;
		this.name = name;
	}

	public int getChannelID() {
		return channelID;
	}

	public String getName() {
		return name;
	}
}
