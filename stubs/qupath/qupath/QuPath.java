// Stand-in for the QuPath host's main class: opens the stand-in window and installs the extensions found on the class path.
package qupath;

import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.stage.Stage;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.gui.extensions.QuPathExtension;

/**
 * Starts JavaFX without an Application subclass (JavaFX runs from the class path) and exits when the
 * main window is closed.
 */
public class QuPath {

	/**
	 * Arguments are ignored here, while QuPath's launcher parses command-line options.
	 */
	public static void main(String[] args) throws InterruptedException {
		CountDownLatch closed = new CountDownLatch(1);
		Platform.startup(() -> {
			Stage stage = new Stage();
			stage.setTitle("QuPath (stand-in)");
			QuPathGUI gui = new QuPathGUI(stage);
			for (QuPathExtension ext : ServiceLoader.load(QuPathExtension.class, QuPath.class.getClassLoader())) {
				ext.installExtension(gui);
			}
			stage.setOnHidden(e -> closed.countDown());
			stage.show();
		});
		closed.await();
		Platform.exit();
		System.exit(0);
	}
}
