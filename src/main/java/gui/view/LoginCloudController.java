/*
 * Cloud login form controller. initialize reads the "remember" flag from checkboxCloud.txt and the
 * stored cloud credentials from PmaClient.loadProps. It fills the fields only when the flag is
 * "yes", but it copies the decoded stored values into DataStorage either way. onOkClick rewrites
 * the flag file and then logs in on a new thread through selectFileFromCloud. On success it stores
 * the session id and server URL in DataStorage; on failure it shows an error and restores the
 * controls on the FX thread.
 */
package gui.view;

import gui.FrameManager;

import java.awt.Desktop;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

import network.CloudServerData;

import plugin.PmaClient;

public class LoginCloudController implements Initializable, IPmaController {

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

	@FXML
	private CheckBox saveLogin;
	/**
	 * Static "yes"/"no" flag. If the file cannot be read, it keeps its earlier value; when that
	 * value is null, the equals calls below throw and the ignored catch skips the rest of the
	 * prefill.
	 */
	public static String saveLogCred;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		loader.setVisible(false);

		StringBuilder text = new StringBuilder();

		/* FILE READER */
		try (FileInputStream in = new FileInputStream("checkboxCloud.txt")) {
			int read;
			// Reads the file one byte at a time, casting each byte to a char.
			while ((read = in.read()) != -1) {
				text.append((char) read);
			}

			// Whitespace is stripped so the line separator written by onOkClick does not stop
			// "yes" from matching.
			saveLogCred = text.toString().replaceAll("\\s+", "");

			if (saveLogCred.equals("yes")) {
				saveLogin.setSelected(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		/* FILE READER */

		try {
			Properties prop = PmaClient.loadProps();

			String username = prop.getProperty("com.pathomation.cloudUsername");
			String password = prop.getProperty("com.pathomation.cloudPassword");

			// Whatever the prefill branches do, DataStorage ends up holding the decoded stored
			// values, because the same assignments repeat after them.
			DataStorage.name = PmaClient.decode(username);
			DataStorage.password = PmaClient.decode(password);

			if (username != null && saveLogCred.equals("yes")) {
				usernameField.setText(PmaClient.decode(username));
				DataStorage.name = usernameField.getText();
			}
			if (password != null && saveLogCred.equals("yes")) {
				passwordField.setText(PmaClient.decode(password));
				DataStorage.password = passwordField.getText();
			}

			DataStorage.name = PmaClient.decode(username);
			DataStorage.password = PmaClient.decode(password);

		} catch (Exception ignored) {
		}
	}

	@FXML
	private void onCancelClick(ActionEvent event) {
		FrameManager.showRootView();
	}

	@FXML
	private void onOkClick(ActionEvent event) {
		loader.setVisible(true);
		okButton.setDisable(true);

		// Cleared before the attempt so a failed login leaves no earlier cloud session. With url
		// null, reInvokeSessionID returns null.
		DataStorage.sessionIdCloud = null;
		DataStorage.url = null;

		/* FILE WRITER */

		if (saveLogin.isSelected()) {
			saveLogCred = "yes";
			try (FileOutputStream out = new FileOutputStream("checkboxCloud.txt")) {
				out.write("yes".getBytes());
				out.write(System.lineSeparator().getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The returned Properties object is not used here.
			PmaClient.loadProps();

		} else {
			saveLogCred = "no";
			try (FileOutputStream out = new FileOutputStream("checkboxCloud.txt")) {
				out.write("no".getBytes());
				out.write(System.lineSeparator().getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/* FILE WRITER */

		Thread thread = new Thread(() -> {
			// The fields are read on this background thread, using the values the user submitted.
			CloudServerData result = PmaClient.selectFileFromCloud(usernameField.getText(), passwordField.getText());

			// On success the loader stays visible and OK stays disabled; nothing here re-enables
			// them.
			if (result != null && result.isSuccess()) {
				DataStorage.sessionIdCloud = result.getSessionId();
				DataStorage.url = result.getServerUrl();
			} else {
				String error = "Failed to connect to My Pathomation!";

				if (result != null && result.getReason() != null) {
					error += "\nReason: " + result.getReason();
				}

				FrameManager.showError("BelteZa Connection error", error);

				// JavaFX controls may only be changed on the FX thread, hence runLater from this
				// worker thread.
				Platform.runLater(() -> {
					loader.setVisible(false);
					okButton.setDisable(false);
				});
			}
		});

		thread.start();
	}

	@FXML
	private void onBackClick(ActionEvent event) {
		FrameManager.showRootView();
	}

	@FXML
	private void onJoinClick(ActionEvent event) {
		try {
			// Opens the registration page in the system browser; if the desktop browse call fails,
			// nothing happens.
			Desktop.getDesktop().browse(new URI("https://portal.slidecloud.example/register"));
		} catch (IOException | URISyntaxException ignored) {
		}
	}
}
