// Stand-in for the QuPath host's main window: menu bar, toolbar, a tab pane with a "Project" tab and an image viewer.
package qupath.lib.gui;

import java.awt.image.BufferedImage;
import java.util.Collection;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;

import qupath.lib.gui.actions.ActionTools;
import qupath.lib.gui.viewer.QuPathViewer;
import qupath.lib.images.ImageData;

public class QuPathGUI {

	private static QuPathGUI instance;

	private final Stage stage;
	private final MenuBar menuBar = new MenuBar();
	private final ToolBar toolBar = new ToolBar();
	private final ObjectProperty<ImageData<BufferedImage>> imageData = new SimpleObjectProperty<>();
	private final QuPathViewer viewer;

	public QuPathGUI(Stage stage) {
		this.stage = stage;
		this.viewer = new QuPathViewer(this);

		Menu file = new Menu("File");
		MenuItem quit = new MenuItem("Quit");
		// Hiding the main window is what ends the program (see qupath.QuPath).
		quit.setOnAction(e -> stage.hide());
		file.getItems().add(quit);
		menuBar.getMenus().add(file);

		TabPane tabPane = new TabPane();
		Tab project = new Tab("Project", new Label("No project open"));
		project.setClosable(false);
		tabPane.getTabs().add(project);

		SplitPane splitPane = new SplitPane(tabPane, viewer.getView());
		splitPane.setDividerPositions(0.25);

		BorderPane root = new BorderPane();
		root.setTop(new VBox(menuBar, toolBar));
		root.setCenter(splitPane);
		stage.setScene(new Scene(root, 1200, 800));
		// Creates the skins now, so lookups by style class find the tab pane before the window is shown.
		root.applyCss();

		instance = this;
	}

	public static QuPathGUI getInstance() {
		return instance;
	}

	public Stage getStage() {
		return stage;
	}

	public ToolBar getToolBar() {
		return toolBar;
	}

	public QuPathViewer getViewer() {
		return viewer;
	}

	public ImageData<BufferedImage> getImageData() {
		return imageData.get();
	}

	public ObjectProperty<ImageData<BufferedImage>> imageDataProperty() {
		return imageData;
	}

	/**
	 * Adds each action as a menu item under the menu path that ActionTools stored for it
	 * ("Extensions" when it has none); missing menus are created by their text.
	 */
	public void installActions(Collection<? extends Action> actions) {
		for (Action action : actions) {
			String[] path = (String[]) action.getProperties().get(ActionTools.MENU_PATH);
			if (path == null || path.length == 0) {
				path = new String[] { "Extensions" };
			}
			Menu menu = findOrAdd(menuBar.getMenus(), path[0]);
			for (int i = 1; i < path.length; i++) {
				menu = findOrAdd(menu.getItems(), path[i]);
			}
			menu.getItems().add(ActionUtils.createMenuItem(action));
		}
	}

	private static Menu findOrAdd(ObservableList<? super Menu> items, String text) {
		for (Object item : items) {
			if (item instanceof Menu m && text.equals(m.getText())) {
				return m;
			}
		}
		Menu menu = new Menu(text);
		items.add(menu);
		return menu;
	}
}
