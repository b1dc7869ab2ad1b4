/*
 * Mutable holder of a session's server details, opened image, regions and active layer, time frame
 * and channels.
 */
package gui;

import plugin.ImageInfo;
import plugin.PmaServerTypes;
import plugin.RoiRectangle;

public class ViewState {
    public String sessionId;
    public String serverUrl;
    public String startDir;
    public PmaServerTypes serverType;
    public ImageInfo imageInfo;
    public RoiRectangle[] rectangles;

    public int activeLayer;
    public int activeTimeFrame;
    public int[] activeChannels;
}
