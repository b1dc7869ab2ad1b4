// Stand-in for the QuPath host's icon factory (only the icon names the project uses).
package qupath.lib.gui.tools;

public class IconFactory {

	public enum PathIcons {
		SCREENSHOT
	}

	private IconFactory() {
	}
}
