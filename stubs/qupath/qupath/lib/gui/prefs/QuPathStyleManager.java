// Stand-in for the QuPath host's style manager: a light and a dark style for the main window.
package qupath.lib.gui.prefs;

import javafx.application.ColorScheme;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;

import qupath.lib.gui.QuPathGUI;

public class QuPathStyleManager {

	public interface StyleOption {

		String getName();

		ColorScheme getColorScheme();
	}

	private static final StyleOption LIGHT = new SimpleStyleOption("Modena Light", ColorScheme.LIGHT);
	private static final StyleOption DARK = new SimpleStyleOption("Modena Dark", ColorScheme.DARK);

	private static final ObservableList<StyleOption> styles = FXCollections.observableArrayList(LIGHT, DARK);
	private static final ObjectProperty<StyleOption> selectedStyle = new SimpleObjectProperty<>(LIGHT);

	private QuPathStyleManager() {
	}

	public static ObjectProperty<StyleOption> selectedStyleProperty() {
		return selectedStyle;
	}

	public static ObservableList<StyleOption> availableStylesProperty() {
		return styles;
	}

	/** Applies the selected style to the main window's scene (FX thread). */
	public static void refresh() {
		QuPathGUI qupath = QuPathGUI.getInstance();
		if (qupath == null || qupath.getStage().getScene() == null) {
			return;
		}
		Scene scene = qupath.getStage().getScene();
		StyleOption style = selectedStyle.get();
		boolean dark = style != null && style.getColorScheme() == ColorScheme.DARK;
		// Only the main window's root gets a dark -fx-base colour here, whereas QuPath's own style
		// manager applies a stylesheet for the chosen style.
		scene.getRoot().setStyle(dark ? "-fx-base: #2b2b2b;" : "");
	}

	private static class SimpleStyleOption implements StyleOption {

		private final String name;
		private final ColorScheme colorScheme;

		SimpleStyleOption(String name, ColorScheme colorScheme) {
			this.name = name;
			this.colorScheme = colorScheme;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public ColorScheme getColorScheme() {
			return colorScheme;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
