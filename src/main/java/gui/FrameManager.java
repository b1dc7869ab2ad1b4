/*
 * Static holder for the QuPath GUI and the plugin's single Stage, which every view method reuses
 * by replacing its scene. setData must run before any view method, since they all use the stored
 * stage. Most views go through loadController, which loads FXML, lets a callback configure the
 * controller, then sizes and shows the stage. The Collections view is loaded separately so its
 * root can be kept for docking. Progress is kept as LoadingStateModel entries keyed by index, and
 * all three methods that touch that list are synchronized.
 */
package gui;

import gui.view.DataStorage;
import gui.view.IPmaController;
import gui.view.LoadAnnotationsWindow;
import gui.view.LoginRenewController;
import gui.view.TreeController;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import plugin.LoadingStateModel;
import plugin.RoiRectangle;

import qupath.lib.gui.QuPathGUI;

public class FrameManager {

	private static QuPathGUI qupath;

	private static Stage stage;

	private static ArrayList<LoadingStateModel> loadingStateModels;

	public static Stage getStage() {
		return stage;
	}

	public static void setData(QuPathGUI qupathGui, Stage mainStage) {
		qupath = qupathGui;
		stage = mainStage;
	}

	/**
	 * Replaces the stage's scene with the loaded layout, sizes the stage to it and shows it. The callback runs only if
	 * the FXML declares a controller, and before the stage is shown. minDimension is not used
	 * here.
	 */
	public static <ControllerType extends IPmaController, PaneType extends Parent> void loadController(Stage primaryStage, String layout, Function<ControllerType, Void> callback, Dimension minDimension) {
		try {
			// Load the layout
			FXMLLoader fxmlLoader = new FXMLLoader();
			fxmlLoader.setLocation(FrameManager.class.getResource(layout));
			// Classes named in the FXML, including the controller, are resolved through the class
			// loader that loaded FrameManager.
			fxmlLoader.setClassLoader(FrameManager.class.getClassLoader());
			Parent root = fxmlLoader.load();
			// The cast to ControllerType is unchecked; a callback declared for the wrong
			// controller type fails with ClassCastException when it is applied.
			ControllerType controller = fxmlLoader.getController();
			if (null != callback && null != controller) {
				callback.apply(controller);
			}

			primaryStage.setTitle(DataStorage.versionBuildNumber);
			primaryStage.setScene(new Scene(root));
			primaryStage.sizeToScene();
			primaryStage.show();

		} catch (IOException e) {
			// Load failures reach callers unchecked, as a RuntimeException carrying the
			// IOException.
			throw new RuntimeException("Failed to load FXML", e);
		}
	}

	public static void showLoginCloudViewRenew(RoiRectangle[] rectangles, double scale, boolean isCloud, String slide, String serverUrl, Integer[] channelsValue, boolean openInDifferentWindows, int layer, int timeFrame) {
		FrameManager.loadController(stage, "/gui/view/LoginRenewLayout.fxml", (LoginRenewController controller) -> {
			controller.setParams(rectangles, channelsValue, isCloud, serverUrl, slide, scale, openInDifferentWindows, layer, timeFrame);
			return null;
		}, null);
	}
	public static void showLoginCloudView() {
		FrameManager.loadController(stage, "/gui/view/LoginCloudLayout.fxml", null, null);
	}
	public static void showLoginCoreView() {
		FrameManager.loadController(stage, "/gui/view/LoginCoreLayout.fxml", null, null);
	}

	public static void showCollectionsView() {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader();
			fxmlLoader.setLocation(FrameManager.class.getResource("/gui/CollectionsView.fxml"));
			fxmlLoader.setClassLoader(FrameManager.class.getClassLoader());
			// Loaded here rather than through loadController because the root instance must be
			// saved before the stage is shown.
			Parent root = fxmlLoader.load();

			// Remember the exact root instance used to initialize the controller so it can
			// be docked/undocked into QuPath tabs later without reloading the FXML.
			CollectionsController.setMainRoot(root);

			stage.setTitle(DataStorage.versionBuildNumber);
			stage.getIcons().add(new Image(FrameManager.class.getResourceAsStream("/gui/view/pathomation-logo-black.png")));
			stage.setScene(new Scene(root));
			stage.show();

		} catch (IOException e) {
			throw new RuntimeException("Failed to load Collections view", e);
		}
	}

	public static void loadAnnotationsWindow(ViewState state) {
		FrameManager.loadController(stage, "/gui/view/LoadAnnotationsWindow.fxml", (LoadAnnotationsWindow controller) -> {
			controller.setParams(state);
			return null;
		}, new Dimension(1200, 600));
	}

	public static void showLoginRenewView() {
		FrameManager.loadController(stage, "/gui/view/RenewLogin.fxml", null, null);
	}


	public static void showTreeView(ViewState state) {
		FrameManager.loadController(stage, "/gui/view/TreeLayout.fxml", (TreeController controller) -> {
			controller.setParams(state);
			return null;
		}, new Dimension(1200, 600));
	}

	/**
	 * Only true has an effect; false leaves the stage as it is, and hide does the hiding.
	 */
	public static void setVisible(boolean visible) {
		// Queued on the JavaFX thread, so callers on any thread can use it.
		Platform.runLater(() -> {
			if (visible) {
				stage.show();
			}
		});
	}
	public static void hide() {
		Platform.runLater(() -> {
			stage.hide();
		});
	}
	public static void showError(String title, String error) {
		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(title);
			alert.setHeaderText(null);
			alert.setContentText(error);
			// showAndWait blocks this queued task until the user dismisses the alert.
			alert.showAndWait();
		});
	}
	public static void showRootView() {
		FrameManager.loadController(stage, "/gui/view/RootLayout.fxml", null, null);
	}

	/**
	 * Replaces the list rather than clearing it, so copies already returned by getLoadingState
	 * stay unchanged.
	 */
	public static synchronized void resetLoadingState() {
		loadingStateModels = new ArrayList<>();
	}
	/**
	 * Updates the entry with this index in place or appends a new one: update(2,5,10) on no list
	 * creates [2: 5/10], update(2,7,10) then changes it to 7/10, and update(3,1,4) appends a
	 * second entry.
	 */
	public static synchronized void updateLoadingState(int index, int currentValue, int total) {
		if (null == loadingStateModels) {
			loadingStateModels = new ArrayList<>();
			loadingStateModels.add(new LoadingStateModel(currentValue, total, index));
		}
		else {
			LoadingStateModel currentModel = loadingStateModels.stream().filter(x -> x.getIndex() == index).findFirst().orElse(null);
			if (null != currentModel) {
				currentModel.setTotal(total);
				currentModel.setCurrentValue(currentValue);
			} else {
				loadingStateModels.add(new LoadingStateModel(currentValue, total, index));
			}
		}
	}
	/**
	 * Returns a copy of the list taken under the lock of its updates, or null before any reset or
	 * update.
	 */
	public static synchronized ArrayList<LoadingStateModel> getLoadingState() {
		return loadingStateModels == null ? null : new ArrayList<>(loadingStateModels);
	}

	public static QuPathGUI getQupath() {
		return qupath;
	}
}
