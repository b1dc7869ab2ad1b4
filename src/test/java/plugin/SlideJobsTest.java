/*
 * Drives the main window's slide jobs end to end: logging in to a Core server, to a start server
 * on a fixed port, or to a cloud sign-in named in the settings file; picking a slide; opening it
 * in QuPath at a chosen scale and with chosen channels; loading the server's annotations; and
 * saving QuPath's annotations back from the docked tab. One local slide server over a temporary
 * copy of the slides and one QuPath instance serve every test. A listener on QuPath's image data
 * records each opened image's name in opened, which awaitOpened waits on. Each test starts with
 * that list empty and DataStorage.treeController unset. Tests stop and restart the server on the
 * same port to end the client's session.
 */
package plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Fx.fx;
import static testsupport.Fx.node;

import gui.FrameManager;
import gui.QuPathUiExtension;
import gui.view.DataStorage;
import gui.view.TreeController;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import network.Core;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.PathObjects;
import qupath.lib.regions.ImagePlane;
import qupath.lib.roi.ROIs;
import qupath.lib.roi.interfaces.ROI;

import slideserver.SlideServer;
import testsupport.Fx;

/**
 * The BelteZa window's jobs, run through its views against the slide server stand-in.
 */
class SlideJobsTest {

	@TempDir
	static Path slides;

	static SlideServer server;
	static String coreUrl;
	static QuPathGUI qupath;
	/**
	 * Names of the images QuPath opened, in order, including the names given to split channels and
	 * to imported tiles.
	 */
	static final List<String> opened = new ArrayList<>();

	@BeforeAll
	static void start() throws IOException {
		// Removed so no saved login from an earlier run fills in or skips a login view.
		Files.deleteIfExists(PmaClient.SETTINGS_FILE);
		server = Fx.server(Fx.copySlides(slides), 0, "3.0.2");
		coreUrl = "http://localhost:" + server.getPort() + "/core/";
		qupath = Fx.newQuPath();
		// Every new image data adds its server's path, so a test can wait on the name without
		// polling QuPath itself.
		Fx.run(() -> qupath.imageDataProperty().addListener((obs, old, data) -> opened.add(data.getServer().getPath())));
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@BeforeEach
	void clear() {
		opened.clear();
		// Unset so a tree from an earlier test is never the one a test reads.
		DataStorage.treeController = null;
	}

	static TreeController loginCore(boolean saveLogin) {
		return Fx.loginCore(coreUrl, saveLogin);
	}

	static void pick(TreeController tree, String path) {
		// Hands the path to the tree's Java side the way the page would, without clicking through
		// folders.
		Fx.run(() -> tree.getJavaConnector().passPath(path));
	}

	static void awaitOpened(String name) {
		Fx.waitFor(name + " in QuPath", () -> opened.contains(name));
	}

	static BufferedImage openImage() {
		// The default thumbnail of the open image at the first z-slice and time point; the tests
		// compare its size with the size the image was opened at.
		return fx(() -> qupath.getImageData().getServer().getDefaultThumbnail(0, 0));
	}

	static Tab pathomationTab() {
		// Only the first tab pane found in QuPath's scene is searched; null when the tab is not
		// there.
		return fx(() -> ((TabPane) qupath.getStage().getScene().getRoot().lookup(".tab-pane")).getTabs().stream()
				.filter(tab -> "save-annotations-tab".equals(tab.getId())).findFirst().orElse(null));
	}

	@Test
	void pmaStartListsTheSlidesAndOpensThePickInQuPath() {
		// With no server on that port the call fails and explains itself in an alert.
		assertFalse(fx(PmaClient::selectFileFromStart));
		assertTrue(Fx.closeAlert().contains("PMA.Start"));

		SlideServer start = Fx.server(slides, 54001, "3.0.2");
		try {
			assertTrue(fx(PmaClient::selectFileFromStart));
			TreeController tree = Fx.awaitTree();
			Fx.clickInPage(tree.getWebViewer(), "cases", ".folder > .row");
			Fx.clickInPage(tree.getWebViewer(), "tissue.png", ".slide > .row");
			Fx.waitFor("the thumbnail", () -> tree.getThumbnailImage().getImage() != null && !node("okButton").isDisabled());
			Fx.click("okButton");
			awaitOpened("tissue.png");
			// Opened at Full, so the image keeps the slide's full width.
			assertEquals(3000, openImage().getWidth());
			Fx.waitFor("the Pathomation tab", () -> pathomationTab() != null);
		} finally {
			start.stop();
		}
	}

	/** OK on a login the server refuses: the error, then OK usable again, changed on the FX thread. */
	static void refusedLogin(String error) {
		// Records every change of the OK button's disabled state together with whether it happened
		// on the FX thread.
		List<Boolean> okOnFx = Fx.changesOnFx(((Button) node("okButton")).disableProperty());
		Fx.click("okButton");
		assertTrue(Fx.closeAlert().contains(error));
		Fx.waitFor("OK usable again", () -> !node("okButton").isDisabled());
		// A false in the list would be a change made off the FX thread.
		assertFalse(okOnFx.contains(false), "the view changes on the FX thread");
	}

	@Test
	void pmaCoreLoginRefusesWrongPasswordsAndOldServersAndKeepsASavedLogin() throws Exception {
		Fx.run(FrameManager::showLoginCoreView);
		Fx.type("urlField", coreUrl);
		Fx.type("usernameField", Fx.USER);
		Fx.type("passwordField", "wrong");
		refusedLogin("Failed to connect to PMA.CoreX!");

		// A server reporting this version must be refused with its own message.
		SlideServer old = Fx.server(slides, 0, "1.9.0");
		try {
			Fx.run(FrameManager::showLoginCoreView);
			Fx.type("urlField", "http://localhost:" + old.getPort() + "/core/");
			Fx.click("okButton");
			assertTrue(Fx.closeAlert().contains("no longer supported"));
		} finally {
			old.stop();
		}

		loginCore(true);
		Properties saved = PmaClient.loadProps();
		// The saved password is the Base64 text of its bytes, stored under that key.
		assertEquals(Base64.getEncoder().encodeToString(Fx.PASSWORD.getBytes()), saved.getProperty("com.pathomation.password"));
		Fx.run(FrameManager::showLoginCoreView);
		// A saved login fills every field the next time the login view is shown.
		assertEquals(coreUrl, fx(() -> ((TextField) node("urlField")).getText()));
		assertEquals(Fx.USER, fx(() -> ((TextField) node("usernameField")).getText()));
		assertEquals(Fx.PASSWORD, fx(() -> ((TextField) node("passwordField")).getText()));
	}

	@Test
	void aPickedSlideShowsItsSizesAndOpensAtTheScaleWithTheChosenChannels() {
		TreeController tree = loginCore(false);
		pick(tree, "cases/tissue.png");
		assertTrue(fx(() -> tree.getThumbnailImage().getImage() != null));
		// A colour slide offers one channel only.
		assertEquals(List.of("RGB"), fx(() -> List.copyOf(tree.channelsBox.getItems())), "a colour slide is one channel");
		assertEquals(List.of("Small", "Medium", "Full"), fx(() -> List.copyOf(tree.scaleBox.getItems())));
		// Full is 3000x2000; Medium is 2500 wide, so the height is 2000 × 2500 / 3000 = 1666.67,
		// shown as 1667, and Small is 1000 wide, giving 666.67, shown as 667.
		assertEquals("3000x2000", fx(tree.sizeLabel::getText));
		Fx.run(() -> tree.scaleBox.setValue("Medium"));
		assertEquals("2500x1667", fx(tree.sizeLabel::getText));
		Fx.run(() -> tree.scaleBox.setValue("Small"));
		assertEquals("1000x667", fx(tree.sizeLabel::getText));

		pick(tree, "research/fluorescence.tif");
		assertEquals(List.of("Red", "Green", "Blue"), fx(() -> List.copyOf(tree.channelsBox.getItems())));
		// Every channel starts checked.
		assertEquals(List.of(0, 1, 2), fx(() -> List.copyOf(tree.channelsBox.getCheckModel().getCheckedIndices())));
		Fx.run(() -> {
			tree.channelsBox.getCheckModel().clearCheck(1);
			tree.scalebarCheckbox.setSelected(true);
			tree.scaleBox.setValue("Small");
		});
		Fx.click("okButton");
		awaitOpened("fluorescence.tif");
		BufferedImage twoOfThree = openImage();
		// The slide is 1600x1200, so Small at 1000 wide gives 1200 × 1000 / 1600 = 750 rows.
		assertEquals(750, twoOfThree.getHeight());
		// Bits 16 to 23 hold red, 8 to 15 green and 0 to 7 blue.
		int rgb = twoOfThree.getRGB(500, 100);
		assertTrue((rgb >> 16 & 0xFF) > 0 && (rgb & 0xFF) > 0, "red and blue kept");
		assertEquals(0, rgb >> 8 & 0xFF, "green left out");
		// The pixel five in from the left and five up from the bottom must have zero in all three
		// colours.
		assertEquals(0, twoOfThree.getRGB(5, 745) & 0xFFFFFF, "the scale bar's box at the bottom left");

		// Channels in different windows: the first in QuPath's viewer, each further one in a window of its own
		pick(tree, "research/fluorescence.tif");
		Fx.run(() -> tree.windowsCheckbox.setSelected(true));
		Fx.click("okButton");
		awaitOpened("fluorescence.tif [Red]");
		// The further channels' windows are the stages owned by QuPath's window whose titles start
		// with the slide's name.
		List<Stage> windows = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage stage && stage.getOwner() == qupath.getStage()
				&& stage.getTitle().startsWith("fluorescence")).map(Stage.class::cast).toList());
		assertEquals(List.of("fluorescence.tif [Green]", "fluorescence.tif [Blue]"), windows.stream().map(w -> fx(w::getTitle)).toList());
		// The last channel is shown only in its own window, never opened in QuPath's viewer.
		assertFalse(opened.contains("fluorescence.tif [Blue]"));
		windows.forEach(w -> Fx.run(w::close));
		Fx.run(() -> tree.windowsCheckbox.setSelected(false));

		// A slide under 1000 pixels is never enlarged and has no Medium size
		pick(tree, "cases/biopsy.jpg");
		assertEquals(List.of("RGB"), fx(() -> List.copyOf(tree.channelsBox.getCheckModel().getCheckedItems())));
		// No Medium size is offered below 1000 pixels.
		assertEquals(List.of("Small", "Full"), fx(() -> List.copyOf(tree.scaleBox.getItems())));
		Fx.run(() -> tree.scaleBox.setValue("Small"));
		// Small stays at the slide's own 800x600 instead of being scaled up.
		assertEquals("800x600", fx(tree.sizeLabel::getText));
		Fx.click("okButton");
		awaitOpened("biopsy.jpg");
		int[] colours = fx(() -> openImage().getRGB(0, 0, 800, 600, null, 0, 800));
		// At least one pixel with red unequal to blue shows the image was not turned to grey.
		assertTrue(java.util.Arrays.stream(colours).anyMatch(c -> (c >> 16 & 0xFF) != (c & 0xFF)), "opened in colour");
	}

	@Test
	void serverAnnotationsLoadAtTheScaleOnOkAndNotOnCancel() throws InterruptedException {
		TreeController tree = loginCore(false);
		pick(tree, "cases/tissue.png");
		Fx.run(() -> tree.scaleBox.setValue("Small"));
		Fx.click("okButton");
		Fx.waitFor("the annotations window", () -> Fx.showing("annoAnchor"));
		Fx.click("cancelB");
		// Cancel in the annotations window leaves QuPath with no annotations.
		assertEquals(0, fx(() -> qupath.getImageData().getHierarchy().getAnnotationObjects().size()));

		// Medium is 2500 of 3000 pixels: every kind of shape is drawn at a 1.2 times smaller scale
		loginCore(false);
		// Read through DataStorage, where the fresh login leaves its tree.
		pick(DataStorage.treeController, "cases/tissue.png");
		Fx.run(() -> DataStorage.treeController.scaleBox.setValue("Medium"));
		Fx.click("okButton");
		Fx.waitFor("the annotations window", () -> Fx.showing("annoAnchor"));
		Fx.click("okB");
		List<PathObject> annotations = fx(() -> List.copyOf(qupath.getImageData().getHierarchy().getAnnotationObjects()));
		assertEquals(5, annotations.size());
		PathObject point = annotations.stream().filter(a -> a.getROI().toString().contains("Points")).findFirst().orElseThrow();
		// The server's point at 1500, 1000 comes in divided by 1.2: 1500 / 1.2 = 1250.
		assertEquals(1250, point.getROI().getAllPoints().get(0).getX(), 1e-9);
		assertEquals(1000 / 1.2, point.getROI().getAllPoints().get(0).getY(), 1e-9);
		assertEquals("Mitotic figure", point.getName());
		assertEquals("Mitosis", point.getPathClass().getName());
		assertEquals(0xFFFF00, point.getColor());
		PathObject rectangle = annotations.stream().filter(a -> a.getROI().toString().contains("Rectangle")).findFirst().orElseThrow();
		assertEquals(400 / 1.2, rectangle.getROI().getAllPoints().get(0).getX(), 1e-9);
		assertEquals(1400 / 1.2, rectangle.getROI().getAllPoints().get(2).getY(), 1e-9);
		PathObject polygon = annotations.stream().filter(a -> a.getROI().toString().contains("Polygon")).findFirst().orElseThrow();
		assertEquals(1500, polygon.getROI().getAllPoints().get(0).getX(), 1e-9);
		PathObject polyline = annotations.stream().filter(a -> a.getROI().toString().contains("Polyline")).findFirst().orElseThrow();
		assertEquals(1000, polyline.getROI().getAllPoints().get(0).getX(), 1e-9);

		// Save in the Pathomation tab clears the layer and writes each annotation back at full size, to the
		// open slide and not to one only picked in the tab's tree
		Fx.run(() -> qupath.getImageData().getHierarchy()
				.addObject(PathObjects.createAnnotationObject(ROIs.createPointsROI(250, 500, ImagePlane.getDefaultPlane()))));
		Fx.waitFor("the Pathomation tab", () -> pathomationTab() != null && QuPathUiExtension.instance.webViewer.isVisible());
		QuPathUiExtension tab = QuPathUiExtension.instance;
		// Sends the message the tab's tree page sends when a slide is picked, which picks
		// biopsy.jpg in the tab without opening it.
		Fx.run(() -> tab.webViewer.getEngine().executeScript("alert('qpath:path:' + encodeURIComponent('cases/biopsy.jpg'))"));
		Fx.waitFor("the thumbnail in the tab", () -> tab.thumbnailImage.getImage() != null);
		Fx.run(tab.backButton::fire);
		Path tissue = slides.resolve("cases/tissue.png.annotations.json");
		saveInTheTab();
		JSONArray records = new JSONArray(readString(tissue));
		// Five loaded annotations plus the new point; the loaded ones are written back, not added
		// twice.
		assertEquals(6, records.length());
		assertFalse(Files.exists(slides.resolve("cases/biopsy.jpg.annotations.json")));
		assertEquals("POINT(300.0 600.0)", record(records, "POINT(300").getString("Geometry"));
		JSONObject savedPoint = record(records, "POINT");
		// Letters and brackets are stripped, leaving "x y" to split on the space.
		String[] xy = savedPoint.getString("Geometry").replaceAll("[A-Z()]", "").split(" ");
		assertEquals(1500, Double.parseDouble(xy[0]), 1e-6);
		assertEquals(1000, Double.parseDouble(xy[1]), 1e-6);
		assertEquals("Mitosis", savedPoint.getString("Classification"));
		assertEquals("Mitotic figure", savedPoint.getString("Notes"));
		assertEquals(1, savedPoint.getInt("LayerID"));
		double[] stroma = java.util.Arrays.stream(record(records, "POLYGON((1800").getString("Geometry").replaceAll("[A-Z()]", "")
				.split("[ ,]")).mapToDouble(Double::parseDouble).toArray();
		// Fourteen numbers are the polygon's first seven points, the last one closing the ring on
		// the first.
		assertArrayEquals(new double[] { 1800, 1100, 2300, 1000, 2700, 1300, 2600, 1700, 2000, 1800, 1750, 1500, 1800, 1100 },
				java.util.Arrays.copyOf(stroma, 14), 1e-6);

		// Saves started together (one per added annotation in the docked Collections view) run one at a time
		List<Thread> saves = java.util.stream.Stream.generate(() -> new Thread(saveAnnotations.PushToCore::saveAnno)).limit(3).toList();
		saves.forEach(Thread::start);
		for (Thread save : saves) {
			save.join();
		}
		// Three saves together still leave six records, so none of them added its annotations
		// again.
		assertEquals(6, new JSONArray(readString(tissue)).length());

		// The next slide's annotations go to that slide, not to the one whose annotations were loaded
		String tissueRecords = readString(tissue);
		// A new login and a plain open without the annotations window.
		pick(loginCore(false), "research/gray_scan.png");
		Fx.click("okButton");
		awaitOpened("gray_scan.png");
		Fx.run(() -> qupath.getImageData().getHierarchy()
				.addObject(PathObjects.createAnnotationObject(ROIs.createPointsROI(100, 200, ImagePlane.getDefaultPlane()))));
		saveInTheTab();
		assertEquals("POINT(100.0 200.0)", record(new JSONArray(readString(slides.resolve("research/gray_scan.png.annotations.json"))), "POINT").getString("Geometry"));
		// Saving gray_scan.png's annotations must leave tissue.png's file exactly as it was.
		assertEquals(tissueRecords, readString(tissue));
	}

	static void saveInTheTab() {
		Label status = clickSave();
		// Waits until the status label beside Save reports success.
		Fx.waitFor("the saved status", () -> status.getText().contains("Annotations saved"));
	}

	/** Clicks Save in the Pathomation tab; gives the status label beside it. */
	static Label clickSave() {
		Fx.waitFor("the Pathomation tab", () -> pathomationTab() != null && QuPathUiExtension.instance.saveSection.isVisible());
		// Child 1 of the save section holds the Save button first and its status label second.
		javafx.scene.layout.HBox saveControls = (javafx.scene.layout.HBox) QuPathUiExtension.instance.saveSection.getChildren().get(1);
		Fx.run(((Button) saveControls.getChildren().get(0))::fire);
		return (Label) saveControls.getChildren().get(1);
	}

	/** A copy of biopsy.jpg under another name, so its annotations touch no other test's slide. */
	static String copyOfBiopsy(String name) throws IOException {
		// Files.copy throws if the name is already taken, so each test passes its own name.
		Files.copy(slides.resolve("cases/biopsy.jpg"), slides.resolve("cases/" + name));
		return "cases/" + name;
	}

	@Test
	void annotationsWrittenWithSpacesLoadAndASaveTheServerRefusesSaysSo() throws IOException {
		String slide = copyOfBiopsy("spaced.jpg");
		// The geometry is written with a space after each comma, which the load must accept.
		Files.writeString(slides.resolve(slide + ".annotations.json"), new JSONArray()
				.put(new JSONObject().put("AnnotationID", 1).put("Image", slide).put("LayerID", 1).put("Geometry", "LINESTRING(10 20, 30 40)"))
				.put(new JSONObject().put("AnnotationID", 2).put("Image", slide).put("LayerID", 1)
						.put("Geometry", "POLYGON((100 100, 100 200, 300 200, 300 100, 100 100))")).toString());
		pick(loginCore(false), slide);
		Fx.click("okButton");
		Fx.waitFor("the annotations window", () -> Fx.showing("annoAnchor"));
		Fx.click("okB");
		List<PathObject> annotations = fx(() -> List.copyOf(qupath.getImageData().getHierarchy().getAnnotationObjects()));
		// A closed four-corner, axis-aligned polygon loads as a rectangle.
		assertEquals(List.of("Line", "Rectangle"), annotations.stream().map(a -> a.getROI().getRoiName()).toList());
		assertEquals("[Point: 10.0, 20.0, Point: 30.0, 40.0]", annotations.get(0).getROI().getAllPoints().toString());
		assertEquals("[Point: 100.0, 100.0, Point: 300.0, 100.0, Point: 300.0, 200.0, Point: 100.0, 200.0]",
				annotations.get(1).getROI().getAllPoints().toString());

		// The slide is gone from the server: its annotations cannot be saved, and Save says so
		Files.delete(slides.resolve(slide));
		Label status = clickSave();
		// The status label reports the failure instead of success.
		Fx.waitFor("the failed status", () -> status.getText().contains("Save failed"));
	}

	@Test
	void aSessionGoneAtSaveAsksToRefreshAndThenSaves() throws IOException {
		String slide = copyOfBiopsy("session.jpg");
		pick(loginCore(false), slide);
		Fx.click("okButton");
		awaitOpened("session.jpg");
		// A shape of no kind that the save knows, such as an area, is not sent in another's form
		ROI area = new ROI() {
			public String getRoiName() {
				return "Area";
			}

			public List<qupath.lib.geom.Point2> getAllPoints() {
				return List.of();
			}

			public org.locationtech.jts.geom.Geometry getGeometry() {
				return null;
			}
		};
		Fx.run(() -> {
			qupath.getImageData().getHierarchy().addObject(PathObjects.createAnnotationObject(ROIs.createPointsROI(10, 20, ImagePlane.getDefaultPlane())));
			qupath.getImageData().getHierarchy().addObject(PathObjects.createAnnotationObject(area));
		});
		int port = server.getPort();
		// Restarting on the same port leaves the client's session unknown to the server, which
		// Save then runs into.
		server.stop();
		server = Fx.server(slides, port, "3.0.2");

		Label status = clickSave();
		// The alert asks for a refresh, and once it is closed the save goes ahead.
		assertTrue(Fx.closeAlert().contains("click on the refresh button"));
		Fx.waitFor("the saved status", () -> status.getText().contains("Annotations saved"));
		JSONArray records = new JSONArray(readString(slides.resolve(slide + ".annotations.json")));
		// Only the point is stored; the area shape is left out instead of being sent as another
		// kind.
		assertEquals(1, records.length());
		assertEquals("POINT(10.0 20.0)", records.getJSONObject(0).getString("Geometry"));

		// No server at all: Refresh in the second warning asks for a session again, which the server gives once it is back
		server.stop();
		clickSave();
		Fx.closeAlert();
		// The server is back before the second alert is closed.
		server = Fx.server(slides, port, "3.0.2");
		Fx.closeAlert();
		Fx.waitFor("the network status", () -> status.getText().contains("network connection"));
		// The session obtained by that refresh must work on the restarted server.
		assertTrue(Core.ping(DataStorage.sessionIdCore));
	}

	static JSONObject record(JSONArray records, String geometryStart) {
		// The first record in file order whose geometry starts with the prefix, so a bare "POINT"
		// picks the earliest point; throws when none matches.
		return java.util.stream.IntStream.range(0, records.length()).mapToObj(records::getJSONObject)
				.filter(r -> r.getString("Geometry").startsWith(geometryStart)).findFirst().orElseThrow();
	}

	@Test
	void thePathomationTabPicksShowsAndOpensAnotherSlide() {
		TreeController tree = loginCore(false);
		pick(tree, "cases/biopsy.jpg");
		Fx.click("okButton");
		awaitOpened("biopsy.jpg");
		Fx.waitFor("the Pathomation tab", () -> pathomationTab() != null && QuPathUiExtension.instance.webViewer.isVisible());
		QuPathUiExtension tab = QuPathUiExtension.instance;

		// The same message the tab's tree page sends when a slide is picked there.
		Fx.run(() -> tab.webViewer.getEngine().executeScript("alert('qpath:path:' + encodeURIComponent('research/fluorescence.tif'))"));
		Fx.waitFor("the thumbnail in the tab", () -> tab.thumbnailImage.isVisible() && tab.thumbnailImage.getImage() != null);
		assertTrue(fx(tab.scalePanel::isVisible));
		assertEquals(List.of("Red", "Green", "Blue"), fx(() -> List.copyOf(tab.channelsBox.getItems())));
		assertEquals("1600x1200", fx(tab.sizeLabel::getText));
		Fx.run(tab.backButton::fire);
		assertTrue(fx(() -> tab.webViewer.isVisible() && !tab.thumbnailImage.isVisible()));
		// The tab's own choices must not change the main window's tree.
		assertEquals("Full", fx(tree.scaleBox::getValue), "Back leaves the BelteZa window's scale as it was");

		Fx.run(() -> tab.webViewer.getEngine().executeScript("alert('qpath:path:' + encodeURIComponent('research/gray_scan.png'))"));
		// A grey slide offers and checks the single Gray channel.
		assertEquals(List.of("Gray"), fx(() -> List.copyOf(tab.channelsBox.getCheckModel().getCheckedItems())));
		Fx.run(() -> tab.scaleBox.setValue("Small"));
		Fx.run(tab.loadNextImageButton::fire);
		awaitOpened("gray_scan.png");
		// Small is 1000 pixels wide, as in the main window.
		assertEquals(1000, openImage().getWidth());

		// The tab's channel checks and boxes reach the load (the open installed a new tab)
		Fx.waitFor("the new Pathomation tab", () -> QuPathUiExtension.instance != tab && QuPathUiExtension.instance.webViewer != null);
		QuPathUiExtension next = QuPathUiExtension.instance;
		Fx.run(() -> next.webViewer.getEngine().executeScript("alert('qpath:path:' + encodeURIComponent('research/fluorescence.tif'))"));
		Fx.run(() -> {
			next.channelsBox.getCheckModel().clearCheck(1);
			next.scalebarCheckbox.setSelected(true);
			next.scaleBox.setValue("Small");
		});
		Fx.run(next.loadNextImageButton::fire);
		awaitOpened("fluorescence.tif");
		// Channel 1 unchecked in the tab leaves green at zero in the opened image.
		assertEquals(0, openImage().getRGB(500, 100) >> 8 & 0xFF, "green left out");
		assertEquals(0, openImage().getRGB(5, 745) & 0xFFFFFF, "the scale bar's box at the bottom left");

		// Three opens, one menu item and one button
		assertEquals(1, fx(() -> ((javafx.scene.control.Menu) Fx.menuItem(qupath, "Automate")).getItems().stream()
				.filter(item -> "My action\u2026".equals(item.getText())).count()));
		assertEquals(1, fx(() -> qupath.getToolBar().getItems().stream().filter(item -> item instanceof Button b && "MyBtn".equals(b.getText())).count()));
		// Fired with runLater because the alert it shows must be closed from the test thread.
		javafx.application.Platform.runLater(Fx.menuItem(qupath, "Automate", "My action\u2026")::fire);
		assertTrue(Fx.closeAlert().endsWith("Action completed"));
		Button myButton = fx(() -> (Button) qupath.getToolBar().getItems().stream()
				.filter(item -> item instanceof Button b && "MyBtn".equals(b.getText())).findFirst().orElseThrow());
		javafx.application.Platform.runLater(myButton::fire);
		assertTrue(Fx.closeAlert().endsWith("The button is pressed"));
	}

	@Test
	void myPathomationSignsInAtTheSettingAndOpensASlideOfTheServerItNames() throws IOException {
		Properties settings = PmaClient.loadProps();
		// The sign-in address becomes the local server's root, and the settings are written to the
		// file the client reads.
		settings.setProperty(PmaClient.CLOUD_SIGN_IN_KEY, "http://localhost:" + server.getPort() + "/");
		Files.createDirectories(PmaClient.SETTINGS_FILE.getParent());
		try (Writer writer = Files.newBufferedWriter(PmaClient.SETTINGS_FILE)) {
			settings.store(writer, null);
		}

		Fx.run(FrameManager::showLoginCloudView);
		Fx.type("usernameField", Fx.USER);
		Fx.type("passwordField", "wrong");
		// The error message comes from the sign-in's refusal.
		refusedLogin("Reason: Invalid username or password");

		Fx.run(FrameManager::showLoginCloudView);
		Fx.type("usernameField", Fx.USER);
		Fx.type("passwordField", Fx.PASSWORD);
		Fx.click("okButton");
		TreeController tree = Fx.awaitTree();
		assertEquals(PmaServerTypes.Cloud, tree.getState().serverType);
		// The tree's server is the sign-in address with "my/" added.
		assertEquals("http://localhost:" + server.getPort() + "/my/", tree.getState().serverUrl);
		pick(tree, "research/gray_scan.png");
		Fx.click("okButton");
		awaitOpened("gray_scan.png");
	}

	@Test
	void aGoneSessionAsksForTheLoginAgainFilledFromTheSavedOneAndThenOpensTheSlide() throws InterruptedException {
		// The login is saved as typed, without the last slash
		pick(Fx.loginCore(coreUrl.substring(0, coreUrl.length() - 1), true), "cases/tissue.png");
		int port = server.getPort();
		// Restarting on the same port ends the saved login's session.
		server.stop();
		server = Fx.server(slides, port, "3.0.2");

		Fx.click("okButton");
		Fx.waitFor("the re-login view", () -> Fx.showing("usernameField") && !Fx.showing("webViewer"));
		// Waits a further 1.5 seconds to show that nothing replaces the re-login view.
		Thread.sleep(1500);
		assertTrue(Fx.showing("usernameField"), "the re-login view stays, not replaced by the slide's annotations");
		// Nothing may open while the login is still pending.
		assertTrue(opened.isEmpty());
		assertEquals(Fx.USER, fx(() -> ((TextField) node("usernameField")).getText()));
		assertEquals(Fx.PASSWORD, fx(() -> ((TextField) node("passwordField")).getText()));
		Fx.click("okButton");
		// The loader view appears before the slide opens.
		Fx.waitFor("the loader", () -> Fx.showing("gridPane"));
		awaitOpened("tissue.png");
	}

	@Test
	void anImportedFileLeadsToTheLoginAndOpensItsSlide() throws IOException {
		Path file = slides.resolve("biopsy.histoj");
		// Half scale and two rectangles, each given as x, y, width, height and separated by
		// semicolons.
		Files.writeString(file, "serverUrl=" + coreUrl + "\ncloud=false\npath=cases/biopsy.jpg\nscale=0.5\n"
				+ "rectangles=0,0,800,600;400,300,400,300\nchannels=0,1,2\n");
		PmaClient.openImportedFile(file.toFile());
		Fx.waitFor("the re-login view", () -> Fx.showing("usernameField") && Fx.showing("backButton"));
		Fx.type("usernameField", Fx.USER);
		Fx.type("passwordField", Fx.PASSWORD);
		Fx.click("okButton");
		awaitOpened("biopsy.jpg tile 2");
		// Each rectangle opens as a tile of its own, in file order.
		assertEquals(List.of("biopsy.jpg tile 1", "biopsy.jpg tile 2"), opened);
		// The second rectangle is 400 wide, so at half scale it opens 200 pixels wide.
		assertEquals(200, openImage().getWidth());
		// The second loading state shows full progress.
		assertEquals(1.0, fx(() -> FrameManager.getLoadingState().get(1).getProgress()));

		// The next view gets a window of its own size, not the loader's
		Fx.run(FrameManager::showRootView);
		// The scene must be at least as tall as the next view's preferred height, so the loader's
		// smaller size is not kept.
		assertTrue(fx(() -> FrameManager.getStage().getScene().getHeight() >= FrameManager.getStage().getScene().getRoot().prefHeight(-1)));
	}

	@Test
	void anImportThatCannotLoadKeepsTheLoaderUntilCancelStopsIt() throws IOException {
		Path file = slides.resolve("huge.histoj");
		// A single rectangle of 50000 by 50000 pixels, which the load must fail on.
		Files.writeString(file, "serverUrl=" + coreUrl + "\ncloud=false\npath=cases/biopsy.jpg\nscale=1\nrectangles=0,0,50000,50000\n");
		PmaClient.openImportedFile(file.toFile());
		Fx.waitFor("the re-login view", () -> Fx.showing("usernameField") && Fx.showing("backButton"));
		Fx.type("usernameField", Fx.USER);
		Fx.type("passwordField", "wrong");
		// With the import's login the refusal has its own message.
		refusedLogin("Failed renew connection!");

		Fx.type("passwordField", Fx.PASSWORD);
		Fx.click("okButton");
		// The failed load is reported, yet the loader view stays.
		assertTrue(Fx.closeAlert().contains("Failed to load cases/biopsy.jpg"));
		ProgressBar bar = fx(() -> (ProgressBar) node("gridPane").lookup(".progress-bar"));
		List<Boolean> progressOnFx = Fx.changesOnFx(bar.progressProperty());
		// The test's own change is the first entry; the loader's next update is the second, and
		// both must be on the FX thread.
		Fx.run(() -> bar.setProgress(-1));
		Fx.waitFor("the loader's next look at the load", () -> progressOnFx.size() == 2);
		assertEquals(List.of(true, true), progressOnFx, "the progress is shown on the FX thread");

		Fx.run(() -> FrameManager.getStage().getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
				.filter(button -> "Cancel".equals(button.getText())).findFirst().orElseThrow().fire());
		// Waits until no thread is running a frame of the loader's class or its inner classes,
		// which shows Cancel stopped its checks.
		Fx.waitFor("the loader to stop looking", () -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(gui.view.LoaderController.class.getName())));
	}

	static String readString(Path file) {
		try {
			// Unchecked so that tests which declare no IOException can read files.
			return Files.readString(file);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
