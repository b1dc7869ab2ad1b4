/*
 * Drives a JavaFX UI from test code. The toolkit starts once, and newQuPath builds a QuPath window
 * plus an owned stage that it registers with FrameManager. Every UI read or write goes through fx,
 * which runs it on the FX application thread and hands the result or failure back to the caller.
 * waitFor polls such reads until they hold, and the login, alert, menu and web-page helpers build
 * on lookups by fx:id plus that polling. copySlides and server prepare a file copy of stubs/slides
 * and a SlideServer with the demo account.
 */
package testsupport;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import gui.FrameManager;
import gui.view.DataStorage;
import gui.view.TreeController;

import qupath.lib.gui.QuPathGUI;

import slideserver.SlideServer;

/**
 * Test helpers: the FX toolkit, the QuPath stand-in window, a slide server over a copy of the
 * sample slides, and waiting for what the UI shows.
 */
public final class Fx {

	public static final String USER = "demo";
	public static final String PASSWORD = "demo";

	/**
	 * Guarded by the synchronized start, because Platform.startup throws if the toolkit is already
	 * running.
	 */
	private static boolean started;

	private Fx() {
	}

	public static synchronized void start() {
		if (!started) {
			Platform.startup(() -> {
			});
			// With implicit exit on, closing the last shown window, such as an alert, would stop
			// the toolkit and leave later tests nothing to run on.
			Platform.setImplicitExit(false);
			started = true;
		}
	}

	/**
	 * A new QuPath window and a new BelteZa stage, as BelteZaCommand hands them to FrameManager.
	 */
	public static QuPathGUI newQuPath() {
		start();
		return fx(() -> {
			QuPathGUI qupath = new QuPathGUI(new Stage());
			qupath.getStage().show();
			Stage stage = new Stage();
			stage.initOwner(qupath.getStage());
			FrameManager.setData(qupath, stage);
			return qupath;
		});
	}

	/**
	 * When already on the FX thread the task runs inline: queueing it with runLater and then
	 * blocking on get would wait on the very thread that is blocked. Any failure, including
	 * interruption, surfaces as IllegalStateException.
	 */
	public static <T> T fx(Callable<T> callable) {
		FutureTask<T> task = new FutureTask<>(callable);
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
		try {
			return task.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void run(Runnable runnable) {
		fx(() -> {
			runnable.run();
			return null;
		});
	}

	/** For each later change of the value, whether it came on the FX thread. */
	public static List<Boolean> changesOnFx(ObservableValue<?> value) {
		// A concurrent list, since changes may be recorded from any thread while the test reads
		// it.
		List<Boolean> onFx = new CopyOnWriteArrayList<>();
		// The listener is added on the FX thread, so changes made before this call are not
		// recorded.
		run(() -> value.addListener((obs, old, now) -> onFx.add(Platform.isFxApplicationThread())));
		return onFx;
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is checked only after a false result, so a condition that becomes true at
		// 19.9 seconds still passes.
		long end = System.currentTimeMillis() + 20_000;
		// The condition is evaluated on the FX thread each round, and the loop sleeps 50 ms
		// between tries.
		while (!fx(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Waits for an alert, returns its header and content text and closes it with its first button.
	 */
	public static String closeAlert() {
		waitFor("an alert", () -> dialog() != null);
		return fx(() -> {
			DialogPane pane = dialog();
			// With header "Error" and content "Bad" the result is "Error\nBad". With no header it
			// is just "Bad".
			String text = (pane.getHeaderText() == null ? "" : pane.getHeaderText() + "\n") + pane.getContentText();
			// The first listed button is taken whatever its role, so it may be OK or Cancel.
			ButtonType button = pane.getButtonTypes().get(0);
			((javafx.scene.control.Button) pane.lookupButton(button)).fire();
			return text;
		});
	}

	private static DialogPane dialog() {
		// Windows without a scene map to null, which the instanceof filter then drops. Only the
		// first showing dialog is found.
		return Window.getWindows().stream().filter(Window::isShowing)
				.map(window -> window.getScene() == null ? null : window.getScene().getRoot())
				.filter(root -> root instanceof DialogPane).map(root -> (DialogPane) root).findFirst().orElse(null);
	}

	/** The node with this fx:id in the BelteZa stage. */
	@SuppressWarnings("unchecked")
	public static <T extends Node> T node(String id) {
		// Null if no node has this id. The unchecked cast means a wrong type fails where the
		// caller uses the node.
		return fx(() -> (T) FrameManager.getStage().getScene().lookup("#" + id));
	}

	public static boolean showing(String id) {
		// Unlike node, type and click, this tolerates a stage without a scene.
		return fx(() -> FrameManager.getStage().getScene() != null && FrameManager.getStage().getScene().lookup("#" + id) != null);
	}

	public static void type(String id, String text) {
		run(() -> ((TextInputControl) FrameManager.getStage().getScene().lookup("#" + id)).setText(text));
	}

	public static void click(String id) {
		run(() -> ((javafx.scene.control.ButtonBase) FrameManager.getStage().getScene().lookup("#" + id)).fire());
	}

	/** Logs in to PMA.Core through its login view and waits for the tree. */
	public static TreeController loginCore(String url, boolean saveLogin) {
		run(FrameManager::showLoginCoreView);
		type("urlField", url);
		type("usernameField", USER);
		type("passwordField", PASSWORD);
		run(() -> ((CheckBox) node("saveLogin")).setSelected(saveLogin));
		click("okButton");
		return awaitTree();
	}

	public static TreeController awaitTree() {
		// Both must hold: the controller is published and the web viewer node is in the scene.
		waitFor("the tree view", () -> DataStorage.treeController != null && showing("webViewer"));
		return DataStorage.treeController;
	}

	/** The texts of every labelled node below the root. */
	public static String texts(Parent root) {
		return fx(() -> {
			StringBuilder texts = new StringBuilder();
			// Each label adds '|' then its text, in depth-first order. The recursive call already
			// runs on the FX thread, so fx runs it inline.
			if (root instanceof Labeled labeled) {
				texts.append('|').append(labeled.getText());
			}
			for (Node child : root.getChildrenUnmodifiable()) {
				if (child instanceof Parent parent) {
					texts.append(texts(parent));
				}
			}
			return texts.toString();
		});
	}

	/** The menu item at the path of texts in the QuPath menu bar. */
	public static MenuItem menuItem(QuPathGUI qupath, String... path) {
		return fx(() -> {
			javafx.scene.control.MenuBar bar = (javafx.scene.control.MenuBar) qupath.getStage().getScene().lookup(".menu-bar");
			java.util.List<MenuItem> items = new java.util.ArrayList<>(bar.getMenus());
			MenuItem found = null;
			for (String text : path) {
				// A missing text throws NoSuchElementException, which fx wraps in
				// IllegalStateException.
				found = items.stream().filter(item -> text.equals(item.getText())).findFirst().orElseThrow();
				if (found instanceof javafx.scene.control.Menu menu) {
					items = menu.getItems();
				}
			}
			return found;
		});
	}

	/** Clicks the tree page's row (selector ".folder > .row" or ".slide > .row") labelled text, once it is there. */
	public static void clickInPage(WebView view, String text, String selector) {
		// Evaluates to the first matching row whose last child's text equals text, or undefined.
		// The "!!" below turns that into a boolean.
		String find = "Array.from(document.querySelectorAll('" + selector + "')).find(r => r.lastChild.textContent === '"
				+ text + "')";
		waitFor(text + " in the page", () -> (Boolean) view.getEngine().executeScript("!!" + find));
		run(() -> view.getEngine().executeScript(find + ".click()"));
	}

	public static Path copySlides(Path target) {
		Path source = Paths.get("stubs", "slides");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk lists a directory before its contents, so each directory exists before
			// its files are copied.
			for (Path file : (Iterable<Path>) files::iterator) {
				// Resolving the relative path as a String keeps this working when target lies on
				// another file system provider.
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					// Replacing existing files lets the copy refresh a target that already holds
					// slides.
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return target;
	}

	public static SlideServer server(Path slides, int port, String version) {
		try {
			// The server accepts exactly one account, USER with PASSWORD.
			return SlideServer.start(slides, port, Map.of(USER, PASSWORD), version);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
