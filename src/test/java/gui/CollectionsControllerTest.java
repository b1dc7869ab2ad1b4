/*
 * Drives the Collections window end to end: each test shows the view through FrameManager, logs in
 * against a local slide server serving a temporary copy of the slides, and works the tree web
 * page, the collection tabs and the slide cards the way a user would. The server, its URL, one
 * QuPath instance and the alerts list are shared by all tests; login wraps the tree page's alert
 * handler to fill that list, and awaitRestored drains it. Each test starts from fresh slide
 * copies, cleared preferences, no collection files and no recorded alerts, so tests don't depend
 * on each other's order. After any step that reloads the tree page, a test must call awaitRestored
 * before picking, because the controller takes checks only once the page has restored its
 * selection.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Fx.fx;
import static testsupport.Fx.node;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import network.Core;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.gui.prefs.QuPathStyleManager;
import qupath.lib.objects.PathObjects;
import qupath.lib.regions.ImagePlane;
import qupath.lib.roi.ROIs;

import slideserver.SlideServer;
import testsupport.Fx;

/**
 * The Collections window's jobs, through the view as FrameManager loads it, against the slide server stand-in.
 */
class CollectionsControllerTest {

	/**
	 * Collection files are read from and written to this folder under the user's home, outside the
	 * temporary slides, so clear deletes it before every test to keep one test's saves out of the
	 * next.
	 */
	static final Path COLLECTIONS = Paths.get(System.getProperty("user.home"), ".qpath", "collections");

	/**
	 * Static, so JUnit makes one directory for the whole class; start fills it and the server
	 * serves from it.
	 */
	@TempDir
	static Path slides;

	static SlideServer server;
	static String url;
	static QuPathGUI qupath;
	/** The tree page's qpath: messages, as the controller receives them. */
	static final List<String> alerts = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws IOException {
		Fx.copySlides(slides);
		// For the searches: a second biopsy.jpg, and a barcode holding biopsy.jpg's
		Files.copy(slides.resolve("cases/biopsy.jpg"), slides.resolve("research/biopsy.jpg"));
		Files.writeString(slides.resolve("research/gray_scan.png.barcode.txt"), "BC-2024-0042-B");
		// The version string given here is what the connection test expects to read back as
		// "Version: 3.0.2".
		server = Fx.server(slides, 0, "3.0.2");
		// The trailing slash matters: one collection file below stores the URL without it and must
		// still count as this server.
		url = "http://localhost:" + server.getPort() + "/core/";
		// One QuPath instance for every test, so images opened and views docked by one test are
		// still there in the next.
		qupath = Fx.newQuPath();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@BeforeEach
	void clear() throws Exception {
		// Copying happens before the preferences are cleared, so a test never starts with a
		// remembered login over stale slide files.
		Fx.copySlides(slides); // undoes annotations saved by an earlier test
		// Cleared so no remembered login or theme from an earlier test logs in or restyles the
		// view by itself.
		prefs().clear();
		deleteCollections();
		alerts.clear();
	}

	/**
	 * Removes the folder and everything in it; a missing folder is a no-op.
	 */
	static void deleteCollections() throws IOException {
		if (Files.exists(COLLECTIONS)) {
			try (Stream<Path> files = Files.walk(COLLECTIONS)) {
				// Reverse order puts each file before its parent directory, since File.delete
				// cannot remove a non-empty directory; failed deletes are ignored.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}

	static Preferences prefs() {
		// The node is chosen by CollectionsController's package, so it holds the keys the
		// controller writes, such as uiTheme.
		return Preferences.userNodeForPackage(CollectionsController.class);
	}

	static void show() {
		Fx.run(FrameManager::showCollectionsView);
		// initialize moves the collections tab pane into a split pane, laid out a pulse later
		Fx.waitFor("the collections view", () -> Fx.showing("collectionsTabPane"));
	}

	static String text(String id) {
		// Labels and buttons answer through Labeled; any other node must be a text input, or the
		// cast throws.
		return fx(() -> node(id) instanceof Labeled labeled ? labeled.getText() : ((TextInputControl) node(id)).getText());
	}

	static void login(String password, boolean remember) {
		Fx.type("urlField", url);
		Fx.type("usernameField", Fx.USER);
		Fx.type("passwordField", password);
		// Everything runs in one FX task so the alert handler is read right after the login has
		// been fired.
		Fx.run(() -> {
			((CheckBox) node("rememberCheckBox")).setSelected(remember);
			((Button) node("loginButton")).fire();
			WebEngine engine = tree().getEngine();
			// Read after fire, so this is the handler the login installed on the tree page's
			// engine.
			EventHandler<WebEvent<String>> controller = engine.getOnAlert();
			// The wrapper records each message first and then forwards it, so the controller still
			// receives every alert it did before.
			engine.setOnAlert(event -> {
				alerts.add(event.getData());
				controller.handle(event);
			});
		});
	}

	/** Shows the view, logs in and returns the first collection once the tree page is ready. */
	static Tab loggedIn() {
		show();
		login(Fx.PASSWORD, false);
		awaitRestored();
		// tabs() returns a copy, so index 0 is the tab as it stood at login and does not shift if
		// tabs are added later.
		return tabs().get(0);
	}

	static WebView tree() {
		return node("treeWebView");
	}

	/** Waits until the tree page reports restoring its selection (the controller takes checks only after that). */
	static void awaitRestored() {
		Fx.waitFor("the tree restored", () -> {
			// The page of the location must have loaded: just after a reload starts, the location can still be the old page's
			String location = tree().getEngine().getLocation();
			// The token is what follows "restoreToken=" (13 characters) in the page address; the
			// page's restored message must carry that same token, which ties the message to the
			// current load.
			int at = location == null ? -1 : location.indexOf("restoreToken=");
			return at >= 0 && tree().getEngine().getLoadWorker().getState() == javafx.concurrent.Worker.State.SUCCEEDED
					&& alerts.contains("qpath:tree-restored:" + location.substring(at + 13));
		});
		// Cleared so the next wait cannot be satisfied by a message from this load.
		alerts.clear();
	}

	/** Clicks the rows of the tree page: folders (expand) and slides (check). */
	static void pick(String... names) {
		for (String name : names) {
			// A name with a dot is clicked as a slide row, any other as a folder row; clicking a
			// checked slide again unchecks it.
			Fx.clickInPage(tree(), name, name.contains(".") ? ".slide > .row" : ".folder > .row");
		}
	}

	static String checkedInPage() {
		// Runs in the page against its slideItems object: the paths whose boxes are checked,
		// sorted and comma-joined, or an empty string when none are.
		return fx(() -> (String) tree().getEngine().executeScript(
				"Object.keys(slideItems).filter(p => slideItems[p].box.checked).sort().join()"));
	}

	static TabPane collections() {
		return node("collectionsTabPane");
	}

	static List<Tab> tabs() {
		// A copy, so callers can read it off the FX thread and it does not change when tabs are
		// added or closed.
		return fx(() -> List.copyOf(collections().getTabs()));
	}

	static List<String> names() {
		return tabs().stream().map(Tab::getText).toList();
	}

	/** The slide cards below the node, in order (a card is a row holding its slide's path). */
	static List<HBox> rows(Node node) {
		List<HBox> rows = new ArrayList<>();
		// A card ends the search, so rows nested inside a card are not counted separately.
		if (node instanceof HBox row && row.getUserData() instanceof String) {
			rows.add(row);
		} else if (node instanceof ScrollPane scroll) {
			// A ScrollPane's content is not among its children, so it is followed explicitly.
			rows.addAll(rows(scroll.getContent()));
		} else if (node instanceof Parent parent) {
			// Walks depth first, so cards come back in the order they are laid out; callers must
			// run this on the FX thread.
			parent.getChildrenUnmodifiable().forEach(child -> rows.addAll(rows(child)));
		}
		return rows;
	}

	static List<String> cards(Node node) {
		return fx(() -> rows(node).stream().map(row -> (String) row.getUserData()).toList());
	}

	static List<String> cards(Tab tab) {
		return cards(fx(tab::getContent));
	}

	static HBox card(Tab tab, String path) {
		// Throws when no card holds that path.
		return fx(() -> rows(tab.getContent()).stream().filter(row -> path.equals(row.getUserData())).findFirst().orElseThrow());
	}

	/** Waits until the card shows the text (its details load in the background), then returns it. */
	static HBox awaitCard(Tab tab, String path, String text) {
		// Both conditions are checked together because the card can appear before its details have
		// loaded.
		Fx.waitFor(text + " on " + path, () -> cards(tab).contains(path) && Fx.texts(card(tab, path)).contains("|" + text));
		return card(tab, path);
	}

	/** The label with this text below the node: an icon, or the title of a badge (its parent). */
	static Label label(Node node, String text) {
		// lookupAll also matches the node itself; throws when no label has exactly this text.
		return fx(() -> node.lookupAll(".label").stream().map(Label.class::cast).filter(label -> text.equals(label.getText()))
				.findFirst().orElseThrow());
	}

	/** Copies a badge's value with its context menu and returns the clipboard's text. */
	static String copy(HBox card, String title) {
		// The badge is the label's parent, and it carries the context menu.
		Node badge = fx(label(card, title)::getParent);
		Fx.run(() -> {
			Point2D at = badge.localToScreen(0, 0);
			// The request is fired at the badge's own screen position, so the menu opens where a
			// right-click would put it.
			badge.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, at.getX(), at.getY(), false, null));
			// Looked up in the same FX task that requested it, so the menu is showing; the first
			// showing ContextMenu is taken and its first item does the copy.
			ContextMenu menu = Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
					.map(ContextMenu.class::cast).findFirst().orElseThrow();
			menu.getItems().get(0).fire();
			menu.hide();
		});
		return fx(() -> Clipboard.getSystemClipboard().getString());
	}

	static void mouse(Node node, EventType<MouseEvent> type, double screenX, double screenY) {
		// Only screen coordinates vary, which is what the dock handle reads; the primary button
		// counts as down for every event except the release.
		Fx.run(() -> node.fireEvent(new MouseEvent(type, 0, 0, screenX, screenY, MouseButton.PRIMARY, 1, false, false,
				false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false, true, null)));
	}

	static void click(Node node) {
		mouse(node, MouseEvent.MOUSE_CLICKED, 0, 0);
	}

	static String popupTexts() {
		// Joins the texts of every showing popup, which is where the connection test shows its
		// version or error.
		return fx(() -> Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing())
				.map(w -> Fx.texts(w.getScene().getRoot())).reduce("", String::concat));
	}

	static void rename(Tab tab, String name) {
		Fx.run(() -> {
			// Rename puts a TextField in the tab's graphic; setting its text and firing an
			// ActionEvent in the same task commits it as Enter would.
			tab.getContextMenu().getItems().stream().filter(item -> "Rename".equals(item.getText())).findFirst().orElseThrow().fire();
			TextField field = (TextField) tab.getGraphic();
			field.setText(name);
			field.fireEvent(new ActionEvent());
		});
	}

	static Map<String, List<String>> savedCollections() throws IOException {
		// A TreeMap, so the collections come back sorted by name; a second file with the same name
		// replaces the first.
		Map<String, List<String>> saved = new TreeMap<>();
		// Throws if the folder does not exist, so call this only after something has been saved.
		try (Stream<Path> files = Files.list(COLLECTIONS)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				JSONObject root = new JSONObject(Files.readString(file));
				// Every file must carry the collection format marker, or the test fails here.
				assertEquals("qpath-collection", root.getString("format"));
				JSONArray list = root.getJSONArray("slides");
				saved.put(root.getString("collectionName"),
						IntStream.range(0, list.length()).mapToObj(i -> list.getJSONObject(i).getString("path")).toList());
			}
		}
		return saved;
	}

	@Test
	void testConnectionTurnsGreenWithTheVersionAndRedWhenNothingAnswers() {
		show();
		Fx.type("urlField", url);
		Fx.click("testConnectionButton");
		Fx.waitFor("OK", () -> "OK".equals(text("testConnectionButton")));
		// The button's style must carry the success colour after OK and a different colour after
		// Failed.
		assertTrue(fx(() -> node("testConnectionButton").getStyle().contains("#27ae60")));
		assertTrue(popupTexts().contains("Version: 3.0.2"));

		// Nothing is expected to answer on port 1, so the same button must report a failure.
		Fx.type("urlField", "http://localhost:1/core/");
		Fx.click("testConnectionButton");
		Fx.waitFor("Failed", () -> "Failed".equals(text("testConnectionButton")));
		assertTrue(fx(() -> node("testConnectionButton").getStyle().contains("#e74c3c")));
		assertTrue(popupTexts().contains("PMA.Core is not responding"));
	}

	@Test
	void loginShowsTheErrorOnAWrongPasswordLogsInByItselfWhenRememberedAndLogsOut() {
		show();
		// A refused login with "remember" checked must leave the view logged out and show the
		// error.
		login("wrong", true);
		assertEquals("Not logged in", text("statusLabel"));
		assertTrue(fx(() -> node("errorLabel").isVisible()));
		assertTrue(text("errorLabel").startsWith("Login failed"));

		login(Fx.PASSWORD, true);
		assertEquals("Log Out", text("loginButton"));
		// Showing the view again logs in by itself from the remembered login, with the URL filled
		// in.
		show();
		assertEquals("Logged in", text("statusLabel"));
		assertEquals(url, text("urlField"));

		// Logging out also closes every collection tab.
		Fx.click("loginButton");
		assertEquals("Not logged in", text("statusLabel"));
		assertEquals("Log In", text("loginButton"));
		assertTrue(tabs().isEmpty());

		// Logging in without "remember" and out again forgets the login: the next view waits for one
		Fx.run(() -> ((CheckBox) node("rememberCheckBox")).setSelected(false));
		// Logs in with the fields still filled and then logs out, which must forget the URL.
		Fx.click("loginButton");
		Fx.click("loginButton");
		assertEquals("", text("urlField"));
		show();
		assertEquals("Not logged in", text("statusLabel"));
		assertEquals("", text("urlField"));
	}

	@Test
	void theFirstCollectionIsMadeAtLoginAndCheckedSlidesShowCardsWithTheirDetails() throws Exception {
		Tab first = loggedIn();
		assertEquals(1, tabs().size());
		// The text is "Collection 1 - " followed by more, so only the start is checked.
		assertTrue(first.getText().startsWith("Collection 1 - "), first.getText());

		pick("cases", "tissue.png", "biopsy.jpg");
		// Cards follow the order in which the slides were checked, not the tree's order.
		Fx.waitFor("two cards", () -> cards(first).equals(List.of("cases/tissue.png", "cases/biopsy.jpg")));
		awaitCard(first, "cases/tissue.png", "Annotations: 5");
		HBox biopsy = awaitCard(first, "cases/biopsy.jpg", "Annotations: 0");
		// The size is bytes divided by 1024 with two decimals; for 2048 bytes the card reads
		// "Size: 2.00 KB".
		assertTrue(Fx.texts(biopsy).contains(String.format("|Size: %.2f KB", Files.size(slides.resolve("cases/biopsy.jpg")) / 1024.0)));
		// A separate session of the test's own gives the server's values to compare with what the
		// badges copy.
		String session = Core.connect(url, Fx.USER, Fx.PASSWORD);
		assertEquals(Core.getSlideInfo("cases/biopsy.jpg", session).get("UID"), copy(biopsy, "UID"));
		assertEquals("BC-2024-0042", copy(biopsy, "Barcode"));
		assertEquals(Core.getFingerPrint("cases/biopsy.jpg", session), copy(biopsy, "Fingerprint"));
		// The copy icon on the card puts the slide's path, not a badge value, on the clipboard.
		click(label(biopsy, "⧉"));
		assertEquals("cases/biopsy.jpg", fx(() -> Clipboard.getSystemClipboard().getString()));

		// Picking a checked slide again unchecks it and removes its card.
		pick("tissue.png");
		Fx.waitFor("tissue.png unchecked", () -> cards(first).equals(List.of("cases/biopsy.jpg")));
	}

	@Test
	void addedCollectionsGetUniqueNamesWhenRenamed() {
		loggedIn();
		Fx.click("addCollectionButton");
		Fx.click("addCollectionButton");
		List<Tab> tabs = tabs();
		assertEquals(3, tabs.size());
		// Each added collection becomes the selected tab.
		assertSame(tabs.get(2), fx(() -> collections().getSelectionModel().getSelectedItem()));

		// Leading and trailing spaces are trimmed, so the first tab becomes exactly "Tumours".
		rename(tabs.get(0), "  Tumours ");
		rename(tabs.get(1), "Tumours");
		rename(tabs.get(2), "Tumours");
		// Clashing names get " (n)" with n counting from 2 in tab order.
		assertEquals(List.of("Tumours", "Tumours (2)", "Tumours (3)"), names());
		// Renaming a tab to the name it already has keeps it unchanged, and an empty name falls
		// back to "Collection".
		rename(tabs.get(1), "Tumours (2)");
		rename(tabs.get(2), "");
		assertEquals(List.of("Tumours", "Tumours (2)", "Collection"), names());
	}

	@Test
	void savedCollectionsAreLoadedBackAfterLoggingOutAndIn() throws IOException {
		Tab first = loggedIn();
		pick("cases", "tissue.png");
		Fx.waitFor("the card", () -> cards(first).equals(List.of("cases/tissue.png")));
		// The tab's own Save Collection button writes only that tab's file.
		Fx.run(() -> first.getContent().lookupAll(".button").stream().map(Button.class::cast)
				.filter(b -> "Save Collection".equals(b.getText())).findFirst().orElseThrow().fire());
		// The file's collection name is the tab's text.
		assertEquals(Map.of(first.getText(), List.of("cases/tissue.png")), savedCollections());

		Fx.click("addCollectionButton");
		// Adding a collection reloads the tree page, so its restore must be awaited before
		// picking.
		awaitRestored();
		Tab second = tabs().get(1);
		pick("cases", "biopsy.jpg");
		Fx.waitFor("the card", () -> cards(second).equals(List.of("cases/biopsy.jpg")));
		Fx.click("saveAllCollectionsButton");
		Map<String, List<String>> saved = savedCollections();
		assertEquals(Map.of(first.getText(), List.of("cases/tissue.png"), second.getText(), List.of("cases/biopsy.jpg")), saved);

		// Logging out and in again must rebuild the tabs from the saved files.
		Fx.click("loginButton");
		login(Fx.PASSWORD, false);
		// The loaded tabs come in name order, which savedCollections' sorted keys give.
		assertEquals(List.copyOf(saved.keySet()), names());
		assertEquals(List.of("cases/tissue.png"), cards(tabs().get(0)));
		assertEquals(List.of("cases/biopsy.jpg"), cards(tabs().get(1)));
	}

	@Test
	void searchesFromACardsBadgesListTheOtherMatchingSlides() {
		Tab first = loggedIn();
		pick("cases", "biopsy.jpg");
		HBox biopsy = awaitCard(first, "cases/biopsy.jpg", "Annotations: 0");

		// The search icon in the Filename badge finds slides with the same file name; the card's
		// own slide is left out, so only the research copy remains.
		click(label(fx(label(biopsy, "Filename")::getParent), "🔍"));
		// The results tab pane joins the scene once it has a tab
		Fx.waitFor("the filename results", () -> Fx.showing("searchResultsTabPane")
				&& Fx.texts(node("searchResultsTabPane")).contains("Found: 1 slides")
				&& cards((Node) node("searchResultsTabPane")).equals(List.of("research/biopsy.jpg")));
		TabPane results = node("searchResultsTabPane");

		click(label(fx(label(biopsy, "Barcode")::getParent), "🔍"));
		// The barcode search finds gray_scan.png though its stored barcode text is longer than
		// biopsy.jpg's, and still leaves out the card's own slide.
		Fx.waitFor("the barcode results", () -> Fx.texts(results).contains("Search by Barcode: BC-2024-0042")
				&& cards(results).contains("research/gray_scan.png"));
		assertFalse(cards(results).contains("cases/biopsy.jpg"));
	}

	@Test
	void aCardOpensItsSlideInTheBrowserViewerAndTheCollectionsFolderIsMadeWhenOpened() throws IOException {
		Tab first = loggedIn();
		pick("cases", "tissue.png");
		HBox tissue = awaitCard(first, "cases/tissue.png", "Annotations: 5");
		// java.awt.Desktop cannot browse here: the address openSlideInBrowser builds is checked instead
		click(label(tissue, "👁"));
		String thumbnail = fx(() -> ((ImageView) tissue.lookup(".thumbnail-box .image-view")).getImage().getUrl());
		// The session id is taken from the sessionID parameter of the thumbnail's URL, and the
		// path is URL-encoded, so its slash becomes %2F.
		String viewer = url + "Viewer/index.htm?sessionID=" + thumbnail.replaceAll(".*sessionID=([^&]*).*", "$1")
				+ "&pathOrUid=cases%2Ftissue.png";
		// Fetching that address from the server must give the viewer page for the slide.
		try (InputStream page = URI.create(viewer).toURL().openStream()) {
			assertTrue(new String(page.readAllBytes()).contains("<h1>cases/tissue.png</h1>"));
		}

		// Deleted first so the button has to create the folder itself.
		deleteCollections();
		Fx.click("openCollectionsFolderButton");
		assertTrue(Files.isDirectory(COLLECTIONS));
	}

	@Test
	void eachThemeRestylesTheWindowAndIsRememberedWhenTheViewLoadsAgain() {
		show();
		for (String theme : List.of("compact", "dark", "clean")) {
			List<String> sheet = List.of("/gui/themes/" + theme + ".css");
			Fx.run(((RadioButton) node(theme + "ThemeRadio"))::fire);
			// The choice is stored under uiTheme as the theme's name in upper case.
			assertEquals(theme.toUpperCase(), prefs().get("uiTheme", null));
			// Exactly one theme sheet is on the root, so switching replaces the previous one.
			assertEquals(sheet, themeSheets());
			// Showing the view again must reapply the remembered theme and select its radio
			// button.
			show();
			Fx.waitFor(theme + " again", () -> themeSheets().equals(sheet));
			assertTrue(fx(() -> ((RadioButton) node(theme + "ThemeRadio")).isSelected()));
			// Only the dark theme switches QuPath to its dark style; the others leave it on the
			// light one.
			assertEquals(theme.equals("dark") ? "Modena Dark" : "Modena Light", QuPathStyleManager.selectedStyleProperty().get().getName());
		}
	}

	static List<String> themeSheets() {
		return fx(() -> FrameManager.getStage().getScene().getRoot().getStylesheets().stream()
				.map(sheet -> sheet.substring(sheet.indexOf("/gui/themes/"))).toList());
	}

	@Test
	void eachTutorialOpensAndStepsThroughToFinish() {
		show();
		List<Button> guides = fx(() -> node("tipsPane").lookupAll(".guide-tip-button").stream().map(Button.class::cast).toList());
		// Login, collections folder, create, rename, add slides, save all
		List<Integer> steps = List.of(6, 1, 2, 1, 1, 1);
		// One guide button per tutorial, in the order the step counts list them.
		assertEquals(steps.size(), guides.size());
		for (int i = 0; i < guides.size(); i++) {
			Fx.run(guides.get(i)::fire);
			List<String> titles = new ArrayList<>(List.of(tutorialTitle()));
			// A one-step tutorial has no Next, so the loop is skipped and Finish is pressed at
			// once.
			while (tutorialButton("Next") != null) {
				Fx.run(tutorialButton("Next")::fire);
				titles.add(tutorialTitle());
				// On the second step, Back must return to the first title, and Next then goes
				// forward again without adding a title.
				if (titles.size() == 2) {
					Fx.run(tutorialButton("Back")::fire);
					assertEquals(titles.get(0), tutorialTitle());
					Fx.run(tutorialButton("Next")::fire);
				}
			}
			Fx.run(tutorialButton("Finish")::fire);
			// Distinct titles are counted, so the number of steps matches only if every step has
			// its own title.
			assertEquals(steps.get(i), new HashSet<>(titles).size(), titles.toString());
			// Finish must close the tutorial, leaving no visible Finish button.
			assertNull(tutorialButton("Finish"));
		}
	}

	static Button tutorialButton(String text) {
		// The first visible button with that text in any showing Popup, or null when none is
		// found.
		return fx(() -> Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing())
				.flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream()).map(Button.class::cast)
				.filter(b -> b.isVisible() && text.equals(b.getText())).findFirst().orElse(null));
	}

	static String tutorialTitle() {
		Button button = tutorialButton("Next") != null ? tutorialButton("Next") : tutorialButton("Finish");
		// The step's title is the first child of the button's grandparent, whether the step ends
		// with Next or with Finish.
		return fx(() -> ((Label) button.getParent().getParent().getChildrenUnmodifiable().get(0)).getText());
	}

	@Test
	void collectionsOpenInQuPathAsADockableTabThatOpensSlidesAndSavesNewAnnotations() throws Exception {
		Tab first = loggedIn();
		pick("cases", "tissue.png", "biopsy.jpg");
		Fx.waitFor("two cards", () -> cards(first).size() == 2);
		Parent root = fx(() -> FrameManager.getStage().getScene().getRoot());

		// Fired with runLater and not waited on, because the alert it opens must be closed from
		// the test thread.
		Platform.runLater(((Button) node("openCollectionsQuPathButton"))::fire);
		// The alert lists each collection opened, one bullet per collection.
		assertTrue(Fx.closeAlert().contains("• " + first.getText()));
		Fx.waitFor("the collections tab in QuPath", () -> pathomationTab() != null);
		Tab tab = pathomationTab();
		// The collections tab sits in the same tab pane as QuPath's Project tab.
		assertTrue(fx(() -> tab.getTabPane().getTabs().stream().anyMatch(t -> "Project".equals(t.getText()))));
		// The window's root node itself is moved into the tab, and the window is hidden.
		assertSame(root, fx(tab::getContent));
		assertFalse(fx(FrameManager.getStage()::isShowing));
		Fx.waitFor("tissue.png in QuPath", () -> opened("tissue.png") && qupath.getImageData().getHierarchy().getAnnotationObjects().size() == 5);

		// Hierarchy events count as the server's annotations loading for two seconds: wait that out on the FX clock
		CountDownLatch later = new CountDownLatch(1);
		Fx.run(() -> {
			// Just over the two seconds, timed on the FX clock so the wait ends after the same
			// clock has run out.
			PauseTransition pause = new PauseTransition(Duration.seconds(2.1));
			pause.setOnFinished(event -> later.countDown());
			pause.play();
		});
		later.await();
		Fx.run(() -> qupath.getImageData().getHierarchy()
				.addObject(PathObjects.createAnnotationObject(ROIs.createPointsROI(100, 200, ImagePlane.getDefaultPlane()))));
		String session = Core.connect(url, Fx.USER, Fx.PASSWORD); // the server reads the slide's annotations sidecar
		// Five annotations from the server plus the added point make six.
		Fx.waitFor("the new annotation on the server", () -> Core.getAnnotations("cases/tissue.png", session).length() == 6
				&& Core.getAnnotations("cases/tissue.png", session).toString().contains("POINT(100.0 200.0)"));
		// The card's count follows the server's new total.
		awaitCard(first, "cases/tissue.png", "Annotations: 6");

		// Choosing PMA.Core in BelteZa and logging in there leaves the auto-save on the slide open in QuPath
		Fx.run(FrameManager::showRootView);
		Fx.run(() -> FrameManager.getStage().getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
				.filter(button -> "PMA.Core".equals(button.getText())).findFirst().orElseThrow().fire());
		Fx.loginCore(url, false);
		Fx.run(() -> qupath.getImageData().getHierarchy()
				.addObject(PathObjects.createAnnotationObject(ROIs.createPointsROI(300, 400, ImagePlane.getDefaultPlane()))));
		Fx.waitFor("the second annotation on the server",
				() -> Core.getAnnotations("cases/tissue.png", session).toString().contains("POINT(300.0 400.0)"));

		// Clicking a card's path opens that slide in QuPath.
		click(fx(() -> card(first, "cases/biopsy.jpg").lookup(".slide-path")));
		Fx.waitFor("biopsy.jpg in QuPath", () -> opened("biopsy.jpg"));

		// Dragging the handle out of QuPath's window detaches the view, dragging it back docks it again
		Node handle = fx(() -> root.lookup("#windowDockHandle"));
		mouse(handle, MouseEvent.MOUSE_PRESSED, 300, 300);
		mouse(handle, MouseEvent.MOUSE_DRAGGED, 400, 400);
		// Released far outside QuPath's window, which must detach the view into a window of its
		// own.
		mouse(handle, MouseEvent.MOUSE_RELEASED, 5000, 5000);
		Window detached = fx(() -> root.getScene().getWindow());
		assertTrue(detached instanceof Stage stage && "Pathomation".equals(fx(stage::getTitle)) && fx(stage::isShowing));
		assertFalse(fx(() -> tab.getContent() == root));
		// Fifty pixels inside QuPath's window, so releasing there must dock the view again.
		double x = fx(qupath.getStage()::getX) + 50, y = fx(qupath.getStage()::getY) + 50;
		mouse(handle, MouseEvent.MOUSE_PRESSED, 5000, 5000);
		mouse(handle, MouseEvent.MOUSE_DRAGGED, x, y);
		mouse(handle, MouseEvent.MOUSE_RELEASED, x, y);
		assertSame(root, fx(tab::getContent));
		assertFalse(fx(detached::isShowing));

		// Opening Collections in QuPath again while the view floats brings it out of the window into the new tab
		mouse(handle, MouseEvent.MOUSE_PRESSED, 300, 300);
		mouse(handle, MouseEvent.MOUSE_DRAGGED, 400, 400);
		mouse(handle, MouseEvent.MOUSE_RELEASED, 5000, 5000);
		Window floating = fx(() -> root.getScene().getWindow());
		Platform.runLater(((Button) fx(() -> root.lookup("#openCollectionsQuPathButton")))::fire);
		Fx.closeAlert();
		// A new tab is made, and the root must be back in QuPath's window.
		Fx.waitFor("the view in QuPath's window", () -> pathomationTab() != tab && root.getScene() != null
				&& root.getScene().getWindow() == qupath.getStage());
		assertFalse(fx(floating::isShowing));
	}

	@Test
	void aSecondDockedViewAloneSavesQuPathsAnnotations() throws Exception {
		// The server keeps each slide's annotations in this file beside the slide, so its text
		// shows whether anything was pushed.
		Path sidecar = slides.resolve("cases/tissue.png.annotations.json");
		String original = Files.readString(sidecar);
		for (int view = 0; view < 2; view++) {
			// Kept so the wait below is met only by the image this round opens, not by the one
			// already open.
			Object before = fx(qupath::getImageData);
			Tab first = loggedIn();
			// On the second round the card can already be there, and picking it again would
			// uncheck it.
			if (!cards(first).contains("cases/tissue.png")) {
				pick("cases", "tissue.png");
			}
			Fx.waitFor("the card", () -> cards(first).contains("cases/tissue.png"));
			Platform.runLater(((Button) node("openCollectionsQuPathButton"))::fire);
			Fx.closeAlert();
			Fx.waitFor("tissue.png in QuPath with its annotations", () -> qupath.getImageData() != before && opened("tissue.png")
					&& qupath.getImageData().getHierarchy().getAnnotationObjects().size() == 5);
			Thread.sleep(2500); // hierarchy events count as the view's own load for two seconds
		}
		// The first view no longer listens, so it does not take the second view's load for additions and push it back
		assertEquals(original, Files.readString(sidecar));

		Fx.run(() -> qupath.getImageData().getHierarchy()
				.addObject(PathObjects.createAnnotationObject(ROIs.createPointsROI(100, 200, ImagePlane.getDefaultPlane()))));
		String session = Core.connect(url, Fx.USER, Fx.PASSWORD);
		Fx.waitFor("the point saved once", () -> Core.getAnnotations("cases/tissue.png", session).length() == 6
				&& Core.getAnnotations("cases/tissue.png", session).toString().split("POINT\\(100.0 200.0\\)").length == 2);
	}

	static Tab pathomationTab() {
		// Searches every tab pane in QuPath's scene for the collections tab's id; null when it is
		// not there.
		return fx(() -> qupath.getStage().getScene().getRoot().lookupAll(".tab-pane").stream()
				.flatMap(pane -> ((TabPane) pane).getTabs().stream())
				.filter(tab -> "pathomation-collections-tab".equals(tab.getId())).findFirst().orElse(null));
	}

	static boolean opened(String name) {
		// Compared with the path of the open image's server; false while nothing is open.
		return qupath.getImageData() != null && name.equals(qupath.getImageData().getServer().getPath());
	}

	@Test
	void switchingCollectionsRestoresEachOnesSelectionInTheTree() {
		Tab first = loggedIn();
		pick("cases", "tissue.png");
		Fx.waitFor("the card", () -> cards(first).equals(List.of("cases/tissue.png")));

		Fx.click("addCollectionButton");
		awaitRestored();
		Tab second = tabs().get(1);
		// A new collection starts with nothing checked in the tree.
		assertEquals("", checkedInPage());
		// A folder's box checks every slide under it
		Fx.run(() -> tree().getEngine().executeScript("Array.from(document.querySelectorAll('.folder > .row'))"
				+ ".find(r => r.lastChild.textContent === 'research').querySelector('input').click()"));
		// Compared as sets because the order in which the folder's slides are added is not fixed.
		Fx.waitFor("the folder's slides", () -> Set.copyOf(cards(second)).equals(Set.of("research/biopsy.jpg", "research/fluorescence.tif", "research/gray_scan.png")));
		// A slide of another collection can be checked into this one too
		pick("cases", "tissue.png");
		Fx.waitFor("tissue.png in the second collection", () -> cards(second).contains("cases/tissue.png"));

		// Selecting a tab reloads the tree page with that collection's selection, so the restore
		// must be awaited before reading the checks.
		Fx.run(() -> collections().getSelectionModel().select(first));
		awaitRestored();
		assertEquals("cases/tissue.png", checkedInPage());
		Fx.run(() -> collections().getSelectionModel().select(second));
		awaitRestored();
		assertEquals("cases/tissue.png,research/biopsy.jpg,research/fluorescence.tif,research/gray_scan.png", checkedInPage());
		// Checking tissue.png into the second collection leaves the first one's cards unchanged.
		assertEquals(List.of("cases/tissue.png"), cards(first));
	}

	@Test
	void collectionFilesLoadOnlyForTheirServerAndFollowRenamingAndClosing() throws IOException {
		Files.createDirectories(COLLECTIONS);
		// Three files: one for this server with its URL written without the last slash, one for
		// another server, and one in another format; only the first must load.
		String[][] files = { { "a", "Tumours", url.substring(0, url.length() - 1), "qpath-collection" },
				{ "b", "Elsewhere", "http://localhost:1/core/", "qpath-collection" }, { "c", "Other", url, "other-format" } };
		for (String[] file : files) {
			Files.writeString(COLLECTIONS.resolve(file[0] + ".json"), new JSONObject().put("format", file[3])
					.put("collectionName", file[1]).put("serverUrl", file[2])
					.put("slides", new JSONArray().put(new JSONObject().put("path", "cases/tissue.png"))).toString());
		}
		Tab tab = loggedIn();
		assertEquals(List.of("Tumours"), names());
		assertEquals(List.of("cases/tissue.png"), cards(tab));

		rename(tab, "Margins / 2024");
		// Renaming moves the file: the old one is removed.
		assertFalse(Files.exists(COLLECTIONS.resolve("a.json")));
		// The new file name comes from the collection name with the space, slash and space each
		// turned into an underscore.
		JSONObject renamed = new JSONObject(Files.readString(COLLECTIONS.resolve("Margins___2024.json")));
		assertEquals("Margins / 2024", renamed.getString("collectionName"));
		assertEquals("cases/tissue.png", renamed.getJSONArray("slides").getJSONObject(0).getString("path"));

		Node close = fx(() -> collections().lookup(".tab-close-button"));
		// Press and release on the close button close the tab, which must also delete its file.
		mouse(close, MouseEvent.MOUSE_PRESSED, 0, 0);
		mouse(close, MouseEvent.MOUSE_RELEASED, 0, 0);
		assertTrue(tabs().isEmpty());
		assertFalse(Files.exists(COLLECTIONS.resolve("Margins___2024.json")));
	}
}
