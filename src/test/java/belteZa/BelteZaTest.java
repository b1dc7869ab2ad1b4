/*
 * Installs the extension on a new QuPath window and fires its Run menu item twice. The checks
 * cover the toolbar separator, the window's title, the five source choices, its ownership by
 * QuPath's window, and the reuse of the same stage on the second run.
 */
package belteZa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Fx.fx;

import gui.FrameManager;
import gui.view.DataStorage;

import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import qupath.lib.gui.QuPathGUI;

import testsupport.Fx;

class BelteZaTest {

	@Test
	void runBelteZaShowsTheRootViewInOneWindow() {
		QuPathGUI qupath = Fx.newQuPath();
		Fx.run(() -> new BelteZa().installExtension(qupath));

		assertTrue(fx(() -> qupath.getToolBar().getItems().stream().anyMatch(item -> item instanceof Separator)));
		MenuItem run = Fx.menuItem(qupath, "Extensions", "Pathomation BelteZa Plugin", "Run BelteZa");

		Fx.run(run::fire);
		Stage stage = FrameManager.getStage();
		assertTrue(fx(stage::isShowing));
		assertEquals(DataStorage.versionBuildNumber, fx(stage::getTitle));
		String texts = Fx.texts(fx(() -> stage.getScene().getRoot()));
		for (String choice : new String[] { "PMA.Start", "PMA.Core", "My Pathomation", "Collections", "Import" }) {
			assertTrue(texts.contains("|" + choice), texts);
		}
		assertSame(fx(stage::getOwner), qupath.getStage());

		Fx.run(run::fire);
		// Running again must reuse the existing stage, not build a second window.
		assertSame(stage, FrameManager.getStage());
	}
}
