/*
 * Controller for the form that asks for credentials again after a session has expired. setParams
 * stores the interrupted request: rectangles, channels, server URL, path, scale, window mode,
 * layer and time frame. It also fills the fields from the stored properties. onOkClick passes the
 * entered credentials and the stored request to PmaClient.continueAfterSessionRenew on a new
 * thread. It hides the frame on success; on failure it shows an error and restores the controls.
 */
package gui.view;

import gui.FrameManager;

import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

import plugin.PmaClient;
import plugin.RoiRectangle;

public class LoginRenewController implements Initializable, IPmaController {

	@FXML
	private Button okButton;
	@FXML
	private Button cancelButton;
	@FXML
	private Button backButton;

	@FXML
	private TextField usernameField;
	@FXML
	private PasswordField passwordField;

	@FXML
	private ProgressIndicator loader;

	/**
	 * These fields hold the pending request and stay null or zero until setParams is called, so
	 * setParams must run before OK.
	 */
	private RoiRectangle[] rectangles;
	private Integer[] channels;
	private String serverUrl;
	private String path;
	private double scale;
	private boolean isCloud;
	private boolean openInDifferentWindows;
	private int timeFrame;
	private int layer;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		loader.setVisible(false);
	}

	@FXML
	private void onCancelClick(ActionEvent event) {
		FrameManager.showRootView();
	}

	@FXML
	private void onOkClick(ActionEvent event) {
		loader.setVisible(true);
		okButton.setDisable(true);

		Thread thread = new Thread(() -> {
			// The fields are read on the worker thread; the request fields were captured earlier
			// in setParams.
			boolean result = PmaClient.continueAfterSessionRenew(usernameField.getText(), passwordField.getText(),
					rectangles, isCloud, serverUrl, path, scale,
					channels, openInDifferentWindows, layer, timeFrame);

			if (result) {
				FrameManager.setVisible(false);
			} else {
				FrameManager.showError("BelteZa Connection error", "Failed renew connection!");
				Platform.runLater(() -> {
					loader.setVisible(false);
					okButton.setDisable(false);
				});
			}
		});

		thread.start();
	}

	/**
	 * Cloud credentials are always filled in. Core credentials are filled in only when the stored
	 * URL matches this server.
	 */
	public void setParams(
			RoiRectangle[] rectangles,
			Integer[] channels,
			boolean isCloud,
			String serverUrl,
			String path,
			double scale,
			boolean openInDifferentWindows,
			int layer, int timeFrame) {
		this.rectangles = rectangles;
		this.channels = channels;
		this.openInDifferentWindows = openInDifferentWindows;
		this.isCloud = isCloud;
		this.serverUrl = serverUrl;
		this.path = path;
		this.scale = scale;
		this.layer = layer;
		this.timeFrame = timeFrame;

		Properties prop = PmaClient.loadProps();

		if (isCloud) {
			String username = prop.getProperty("com.pathomation.cloudUsername");
			String password = prop.getProperty("com.pathomation.cloudPassword");

			if (username != null) {
				usernameField.setText(PmaClient.decode(username));
			}
			if (password != null) {
				passwordField.setText(PmaClient.decode(password));
			}
		} else {
			String propServerUrl = prop.getProperty("com.pathomation.url");

			if (propServerUrl != null && PmaClient.decode(propServerUrl).equals(serverUrl)) {
				String username = prop.getProperty("com.pathomation.username");
				String password = prop.getProperty("com.pathomation.password");

				if (username != null) {
					usernameField.setText(PmaClient.decode(username));
				}
				if (password != null) {
					passwordField.setText(PmaClient.decode(password));
				}
			}
		}
	}

	@FXML
	private void onBackClick(ActionEvent event) {
		FrameManager.showRootView();
	}
}
