package belteZa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.gui.actions.ActionTools;
import qupath.lib.gui.actions.annotations.ActionIcon;
import qupath.lib.gui.actions.annotations.ActionMenu;
import qupath.lib.gui.extensions.QuPathExtension;
import qupath.lib.gui.tools.IconFactory;

/**
 * QuPath extension entry point; installing it registers the BelteZa menu action and adds a
 * vertical separator to the main toolbar.
 */
public class BelteZa implements QuPathExtension {

	private static final Logger logger = LoggerFactory.getLogger(BelteZa.class);

	@Override
	public void installExtension(QuPathGUI qupath) {
		// Installation does nothing beyond registering commands, so each call adds the annotated
		// actions and another separator.
		addQuPathCommands(qupath);
	}

	@Override
	public String getName() {
		return "Pathomation BelteZa Plugin";
	}

	@Override
	public String getDescription() {

		return "BelteZa plugin for QuPath 0.6.0";
	}

	private void addQuPathCommands(QuPathGUI qupath) {

		// The annotated fields of this object are turned into menu actions, so any public Action
		// field added here becomes a menu item.
		var commands = new HistoJExtensionCommands(qupath);
		qupath.installActions(ActionTools.getAnnotatedActions(commands));
		ToolBar toolbar = qupath.getToolBar();
		toolbar.getItems().add(new Separator(Orientation.VERTICAL));

	}

	/**
	 * Holder whose public Action fields carry the icon and menu path that getAnnotatedActions
	 * reads.
	 */
	public class HistoJExtensionCommands {

		@ActionIcon(IconFactory.PathIcons.SCREENSHOT)
		@ActionMenu({ "Extensions", "Pathomation BelteZa Plugin" })
		public final Action actionInit;

		HistoJExtensionCommands(QuPathGUI qupath) {
			// One BelteZaCommand instance backs the action, so its cached stage is shared across
			// every invocation.
			Runnable command = new BelteZaCommand(qupath);
			actionInit = ActionTools.createAction(command, "Run BelteZa");

		}
	}

	/**
	 * Reads a resource line by line and returns the lines as a list of names.
	 *
	 */
	private List<String> getResourceFiles(String path) throws IOException {
		List<String> filenames = new ArrayList<>();

		// Both the stream and the reader are closed when reading ends, whether or not it fails.
		try (InputStream in = getResourceAsStream(path);
				BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
			String resource;

			// Each line of the resource becomes one entry, empty lines included; an empty resource
			// yields an empty list.
			while ((resource = br.readLine()) != null) {
				filenames.add(resource);
			}
		}

		return filenames;
	}

	/**
	 * Get the resource as a stream from this class's classloader
	 *
	 */
	private InputStream getResourceAsStream(String resource) {
		// Uses this class's loader, not the context loader, so the path is resolved against the
		// extension's own classpath.
		return getClass().getClassLoader().getResourceAsStream(resource);
	}

	/**
	 * Get the current ContextClassLoader
	 *
	 */
	private ClassLoader getContextClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}
}
