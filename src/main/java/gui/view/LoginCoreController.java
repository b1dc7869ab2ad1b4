/*
 * PMA.CoreX login form controller. initialize clears the DataStorage credentials, reads the
 * "remember" flag from checkboxCore.txt and loads the stored URL, user name and password. It fills
 * the fields only when the flag is "yes", but it copies the decoded stored values into DataStorage
 * either way. onOkClick rewrites the flag file and then, on a new thread, checks the server
 * version before logging in through selectFileFromCore. A successful login hides the frame. A
 * missing version, a 1.x version or a failed login shows an error and re-enables the form.
 */
package gui.view;

import gui.FrameManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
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

import network.Core;

import plugin.PmaClient;

public class LoginCoreController implements Initializable, IPmaController {

	@FXML
	private Button okButton;
	@FXML
	private Button cancelButton;
	@FXML
	private Button backButton;

	@FXML
	private TextField urlField;
	@FXML
	private TextField usernameField;
	@FXML
	private PasswordField passwordField;

	@FXML
	private ProgressIndicator loader;

	@FXML
	private CheckBox saveLogin;
	/**
	 * Static "yes"/"no" flag. While it is null, the equals calls in initialize throw, and the
	 * ignored catch skips the prefill.
	 */
	public static String saveLogCred;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		loader.setVisible(false);

		// Cleared first, so if loading the properties throws, these fields stay null rather than
		// keeping values from an earlier login.
		DataStorage.url = null;
		DataStorage.name = null;
		DataStorage.password = null;

		StringBuilder text = new StringBuilder();

		/* FILE READER */
		try (FileInputStream in = new FileInputStream("checkboxCore.txt")) {
			int read;
			while ((read = in.read()) != -1) {
				text.append((char) read);
			}

			// Whitespace is stripped so the trailing line separator does not stop "yes" from
			// matching.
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

			String serverUrl = prop.getProperty("com.pathomation.url");
			String username = prop.getProperty("com.pathomation.username");
			String password = prop.getProperty("com.pathomation.password");

			DataStorage.url = PmaClient.decode(serverUrl);
			DataStorage.name = PmaClient.decode(username);
			DataStorage.password = PmaClient.decode(password);

			if (serverUrl != null && saveLogCred.equals("yes")) {
				urlField.setText(PmaClient.decode(serverUrl));
				DataStorage.url = urlField.getText();
			}
			if (username != null && saveLogCred.equals("yes")) {
				usernameField.setText(PmaClient.decode(username));
				DataStorage.name = usernameField.getText();
			}
			if (password != null && saveLogCred.equals("yes")) {
				passwordField.setText(PmaClient.decode(password));
				DataStorage.password = passwordField.getText();
			}

			// Repeats the assignments, so DataStorage holds the decoded stored values even when
			// the fields were filled.
			DataStorage.url = PmaClient.decode(serverUrl);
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

		/* FILE WRITER */

		if (saveLogin.isSelected()) {
			saveLogCred = "yes";
			try (FileOutputStream out = new FileOutputStream("checkboxCore.txt")) {
				out.write("yes".getBytes());
				out.write(System.lineSeparator().getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The returned Properties object is not used here.
			PmaClient.loadProps();

		} else {
			saveLogCred = "no";
			try (FileOutputStream out = new FileOutputStream("checkboxCore.txt")) {
				out.write("no".getBytes());
				out.write(System.lineSeparator().getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/* FILE WRITER */

		try {
			Thread thread = new Thread(() -> {

				String version = Core.getVersionInfo(urlField.getText());

				// A null version is treated as an unreachable server, so the login is never
				// attempted.
				if (version == null) {
					showConnectionError();
					return;
				} else if (version.startsWith("1.")) {
					FrameManager.showError("BelteZa Connection error",
							"PMA.CoreX 1.X version is no longer supported. PMA.CoreX 2 version required.");

					Platform.runLater(() -> {
						loader.setVisible(false);
						okButton.setDisable(false);
					});

					return;
				}

				boolean result = PmaClient.selectFileFromCore(urlField.getText(), usernameField.getText(), passwordField.getText());

				// On success the frame is hidden, and the loader and button are left as they are.
				if (result) {
					FrameManager.setVisible(false);
				} else {
					showConnectionError();
				}
			});

			thread.start();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Shared by the null-version path and the failed-login path. It shows the error and then
	 * restores the controls on the FX thread.
	 */
	private void showConnectionError() {
		FrameManager.showError("BelteZa Connection error", "Failed to connect to PMA.CoreX!");
		Platform.runLater(() -> {
			loader.setVisible(false);
			okButton.setDisable(false);
		});
	}

	@FXML
	private void onBackClick(ActionEvent event) {
		FrameManager.showRootView();
	}
}
