/*
 * Each run passes QuPath and one stage, created on first use and reused after that, to
 * FrameManager, then shows its root view.
 */
package belteZa;

import gui.FrameManager;
import gui.view.DataStorage;

import javafx.stage.Stage;

import qupath.lib.gui.QuPathGUI;

/**
 * Opens the BelteZa window owned by the QuPath main stage.
 */
public class BelteZaCommand  implements Runnable{

	private final QuPathGUI qupath;
	private Stage stage;

	public BelteZaCommand(QuPathGUI qupath) {
		this.qupath = qupath;
	}

	@Override
	public void run() {
		try {
			if (stage == null) {
				this.stage = new Stage();
				this.stage.initOwner(this.qupath.getStage());
				this.stage.setTitle(DataStorage.versionBuildNumber);
			}
			FrameManager.setData(this.qupath, this.stage);
			FrameManager.showRootView();

		} catch (Exception e) {
			// Exceptions are printed, not rethrown, so a failed run ends quietly.
			e.printStackTrace();
		}
	}
}
