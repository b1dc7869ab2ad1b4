/*
 * Takes the user from a chosen server to a slide opened in QuPath. Each selectFileFrom method gets
 * a session, registers it with Core's session-to-server map and hands a ViewState to the tree
 * view. openRoiSelector and continueAfterRoi then fill that state, and continueAfterScale opens
 * the slide or, when the session no longer answers, sends the user to the re-login view, whose
 * continueAfterSessionRenew signs in again and opens it. openInQupath downloads the region images
 * and waits on the JavaFX thread for each one to open. Logins and imports share one properties
 * file under the user's home.
 */
package plugin;

import gui.FrameManager;
import gui.QuPathUiExtension;
import gui.ViewState;
import gui.view.DataStorage;
import gui.view.LoaderController;
import gui.view.LoginCloudController;
import gui.view.LoginCoreController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import network.CloudServerData;
import network.Core;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.images.ImageData;
import qupath.lib.images.servers.WrappedBufferedImageServer;

/**
 * Steps from choosing a server to a slide open in QuPath: logging in, showing the tree, reading the
 * slide's info, downloading its regions and opening them.
 */
public class PmaClient {

	/** PMA.Start runs on this machine and needs no login. */
	public static final String START_URL = "http://localhost:54001/";
	/**
	 * Fixed session id used for the local server that needs no login; registering it lets Core's
	 * session-based calls route there like any real session.
	 */
	public static final String START_SESSION = "pma.core.lite";

	/** Plain-text setting: the address of the cloud sign-in. */
	public static final String CLOUD_SIGN_IN_KEY = "com.pathomation.cloudSignInUrl";

	/**
	 * Both loadProps and saveCredentials use this file, so a save keeps every key that is already
	 * present.
	 */
	public static final Path SETTINGS_FILE = Paths.get(System.getProperty("user.home"), ".qpath", "pathomation.properties");

	/**
	 * The settings file; empty properties when there is none.
	 */
	public static Properties loadProps() {
		Properties props = new Properties();
		if (Files.exists(SETTINGS_FILE)) {
			// A read failure is only printed, and whatever was loaded until then is returned, so
			// callers find missing keys rather than an exception.
			try (Reader reader = Files.newBufferedReader(SETTINGS_FILE)) {
				props.load(reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return props;
	}

	/**
	 * Reverses the Base64 encoding of a saved value; null stays null.
	 */
	public static String decode(String value) {
		// Input that is not valid Base64 makes the decoder throw IllegalArgumentException.
		return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	/**
	 * Takes key/value pairs in turn and encodes each value in Base64. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a null value throws NullPointerException.
	 */
	private static void saveCredentials(String... keysAndValues) {
		// Reloads before writing, so a later cloud login adds its two keys and keeps the url,
		// username and password keys written by a Core login.
		Properties props = loadProps();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.setProperty(keysAndValues[i],
					Base64.getEncoder().encodeToString(keysAndValues[i + 1].getBytes(StandardCharsets.UTF_8)));
		}
		try {
			// The folder may not exist yet, and opening the writer would fail without it.
			Files.createDirectories(SETTINGS_FILE.getParent());
			try (Writer writer = Files.newBufferedWriter(SETTINGS_FILE)) {
				props.store(writer, "BelteZa settings");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean selectFileFromStart() {
		// Serves as a reachability probe: null means no reply, a non-200 answer, or a reply that
		// is not a JSON string.
		if (Core.getVersionInfo(START_URL) == null) {
			FrameManager.showError("BelteZa Connection error", "PMA.Start is not running at " + START_URL);
			return false;
		}
		// Core ignores the server kind, so 0 has no effect.
		Core.addServer(START_SESSION, START_URL, 0);
		showTree(PmaServerTypes.Start, START_URL, START_SESSION);
		return true;
	}

	public static boolean selectFileFromCore(String url, String username, String password) {
		String sessionId = Core.connect(url, username, password);
		if (sessionId == null) {
			return false;
		}
		DataStorage.setCredentials(url, username, password);
		DataStorage.sessionIdCore = sessionId;
		// Saves only when the login view's flag is exactly "yes"; a null flag means no save.
		if ("yes".equals(LoginCoreController.saveLogCred)) {
			saveCredentials("com.pathomation.url", url, "com.pathomation.username", username,
					"com.pathomation.password", password);
		}
		showTree(PmaServerTypes.Core, url, sessionId);
		return true;
	}

	public static CloudServerData selectFileFromCloud(String username, String password) {
		CloudServerData result = cloudSignIn(username, password);
		// The result is never null here, because the private cloudSignIn replaces a missing answer
		// with a failure object; on failure it is returned so the caller can show its reason.
		if (!result.isSuccess()) {
			return result;
		}
		// The rest of the flow uses the server named in the sign-in answer, not the sign-in
		// address.
		DataStorage.setCredentials(result.getServerUrl(), username, password);
		DataStorage.sessionIdCloud = result.getSessionId();
		if ("yes".equals(LoginCloudController.saveLogCred)) {
			saveCredentials("com.pathomation.cloudUsername", username, "com.pathomation.cloudPassword", password);
		}
		showTree(PmaServerTypes.Cloud, result.getServerUrl(), result.getSessionId());
		return result;
	}

	private static CloudServerData cloudSignIn(String username, String password) {
		// Read as plain text, unlike the Base64-encoded credentials, so it is not decoded.
		String signInUrl = loadProps().getProperty(CLOUD_SIGN_IN_KEY);
		if (signInUrl == null) {
			return new CloudServerData(false, null, null, "No sign-in address: set " + CLOUD_SIGN_IN_KEY + " in " + SETTINGS_FILE);
		}
		CloudServerData result = Core.cloudSignIn(signInUrl, username, password);
		// Core.cloudSignIn gives null when the reply is not a JSON object, for example when the
		// server is unreachable or answers with a non-200 status.
		return result != null ? result : new CloudServerData(false, null, null, "The sign-in server does not answer");
	}

	private static void showTree(PmaServerTypes serverType, String serverUrl, String sessionId) {
		ViewState state = new ViewState();
		state.serverType = serverType;
		state.serverUrl = serverUrl;
		state.sessionId = sessionId;
		state.startDir = "";
		// Queued on the JavaFX thread, so showTree returns before the tree view exists.
		Platform.runLater(() -> FrameManager.showTreeView(state));
	}

	/**
	 * Reads the picked slide's info into the state, noting the server it came from.
	 */
	public static void openRoiSelector(ViewState state, String path) {
		// Stays null when the session is unknown or the slide is not found.
		state.imageInfo = readImageInfo(state.serverUrl, path, state.sessionId);
	}

	private static ImageInfo readImageInfo(String serverUrl, String path, String sessionId) {
		Map<String, Object> info = Core.getSlideInfo(path, sessionId);
		if (info == null) {
			return null;
		}
		// Stored with a trailing slash, which openInQupath relies on when it appends "region" to
		// the base address.
		info.put(ImageInfo.BASE_URL, Core.withSlash(serverUrl));
		return new ImageInfo(info);
	}

	/**
	 * Hands the chosen rectangles on to the load step: one loading entry per rectangle.
	 */
	public static void continueAfterRoi(ViewState state) {
		resetLoadingState(state.rectangles);
	}

	private static void resetLoadingState(RoiRectangle[] rectangles) {
		FrameManager.resetLoadingState();
		// Each rectangle gets an entry at 0 of 0, which LoadingStateModel reports as progress 0
		// until openInQupath sets a real total.
		for (int i = 0; i < rectangles.length; i++) {
			FrameManager.updateLoadingState(i, 0, 0);
		}
	}

	/**
	 * Opens the slide while its session still answers; otherwise asks for the login again. Says
	 * whether it opened the slide.
	 */
	public static boolean continueAfterScale(QuPathGUI qupath, RoiRectangle[] rectangles, Integer[] channels,
			boolean scalebar, double scale, PmaServerTypes serverType, String path, String sessionId,
			ImageInfo imageInfo, boolean openInDifferentWindows, int layer, int timeFrame) {
		// Gives false for an unknown session, a failed request, or any reply other than JSON true.
		if (Core.ping(sessionId)) {
			// Downloads from the server recorded in the slide's info, not from DataStorage.
			openInQupath(rectangles, imageInfo.getBaseUrl(), scalebar, scale, serverType, path, sessionId, imageInfo,
					channels, openInDifferentWindows, layer, timeFrame);
			return true;
		}
		// Only Cloud counts as cloud, so a Start session that fails the ping goes to the non-cloud
		// re-login.
		FrameManager.showLoginCloudViewRenew(rectangles, scale, serverType == PmaServerTypes.Cloud, path,
				DataStorage.url, channels, openInDifferentWindows, layer, timeFrame);
		return false;
	}

	/**
	 * Logs in again, then shows the loader and opens the slide; false when the login fails.
	 */
	public static boolean continueAfterSessionRenew(String username, String password, RoiRectangle[] rectangles,
			boolean isCloud, String serverUrl, String path, double scale, Integer[] channels,
			boolean openInDifferentWindows, int layer, int timeFrame) {
		String sessionId;
		if (isCloud) {
			CloudServerData result = cloudSignIn(username, password);
			if (!result.isSuccess()) {
				return false;
			}
			// The cloud answer can name a different server, so the given serverUrl is replaced
			// before the info is read.
			serverUrl = result.getServerUrl();
			sessionId = result.getSessionId();
			DataStorage.sessionIdCloud = sessionId;
		} else {
			sessionId = Core.connect(serverUrl, username, password);
			if (sessionId == null) {
				return false;
			}
			DataStorage.sessionIdCore = sessionId;
		}
		DataStorage.setCredentials(serverUrl, username, password);
		// The info is read again with the new session, since the old session may no longer work.
		ImageInfo imageInfo = readImageInfo(serverUrl, path, sessionId);
		if (imageInfo == null) {
			return false;
		}
		PmaServerTypes serverType = isCloud ? PmaServerTypes.Cloud : PmaServerTypes.Core;
		resetLoadingState(rectangles);
		// Only queued, so the download below starts without waiting for the loader window to
		// appear.
		Platform.runLater(() -> FrameManager.loadController(FrameManager.getStage(), "/gui/view/LoaderLayout.fxml",
				(LoaderController controller) -> {
					controller.setParams(serverType, path);
					return null;
				}, null));
		// The scale bar is always off on this path, whatever was chosen before.
		openInQupath(rectangles, imageInfo.getBaseUrl(), false, scale, serverType, path, sessionId, imageInfo, channels,
				openInDifferentWindows, layer, timeFrame);
		// The new session reaches the Pathomation tab's tree, as an opened slide hands it on
		if (DataStorage.treeController != null) {
			// The tree keeps working with the renewed session rather than the expired one.
			DataStorage.treeController.getState().sessionId = sessionId;
		}
		new QuPathUiExtension().installExtension(QuPathGUI.getInstance());
		return true;
	}

	/**
	 * Downloads each rectangle at the scale with the chosen channels (each channel as its own image
	 * when openInDifferentWindows: the first in QuPath's viewer, each further one in a window of its
	 * own) and opens the images in QuPath; returns once they are open.
	 */
	public static void openInQupath(RoiRectangle[] rectangles, String serverUrl, boolean scalebar, double scale,
			PmaServerTypes serverType, String path, String sessionId, ImageInfo imageInfo, Integer[] channels,
			boolean openInDifferentWindows, int layer, int timeFrame) {
		String base = Core.withSlash(serverUrl);
		// Takes the last path segment: "cases/biopsy.jpg" gives "biopsy.jpg", and a path with no
		// slash is kept whole because lastIndexOf gives -1.
		String slideName = path.substring(path.lastIndexOf('/') + 1);
		// Each row is the channel list of one downloaded image. For channels {0, 2} separate
		// windows give {{0}, {2}}, two images per rectangle, and otherwise the result is {{0, 2}},
		// one image.
		Integer[][] images = openInDifferentWindows
				? Arrays.stream(channels).map(channel -> new Integer[] { channel }).toArray(Integer[][]::new)
				: new Integer[][] { channels };
		try {
			for (int i = 0; i < rectangles.length; i++) {
				RoiRectangle rect = rectangles[i];
				// The total is the number of images for this rectangle, so the progress reaches 1
				// after its last image.
				FrameManager.updateLoadingState(i, 0, images.length);
				for (int j = 0; j < images.length; j++) {
					// Session and path are URL-encoded and the numbers are not. A scale of 0.5 is
					// written as "0.5", and channels {0, 2} as "0,2".
					String url = base + "region?sessionID=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8)
							+ "&pathOrUid=" + URLEncoder.encode(path, StandardCharsets.UTF_8)
							+ "&x=" + rect.x + "&y=" + rect.y + "&width=" + rect.width + "&height=" + rect.height
							+ "&scale=" + scale + "&drawScaleBar=" + scalebar + "&channels="
							+ Arrays.stream(images[j]).map(String::valueOf).collect(Collectors.joining(","));
					// ImageIO.read gives null when no registered reader understands the reply,
					// which becomes an IOException so the loop stops.
					BufferedImage image = ImageIO.read(URI.create(url).toURL());
					if (image == null) {
						throw new IOException("no image at " + url);
					}
					// With two rectangles and separate windows, the second rectangle's image for
					// channel 2 is named "biopsy.jpg tile 2 [name]". The channel number indexes
					// getChannels() directly, so a number past the array throws
					// ArrayIndexOutOfBoundsException, which the handler below does not catch.
					String name = slideName + (rectangles.length > 1 ? " tile " + (i + 1) : "")
							+ (openInDifferentWindows ? " [" + imageInfo.getChannels()[images[j][0]].getName() + "]" : "");
					// The first image of every rectangle goes to the main viewer, so that viewer
					// ends with the last rectangle's first image.
					showInQupath(name, image, j > 0);
					FrameManager.updateLoadingState(i, j + 1, images.length);
				}
			}
		} catch (IOException e) {
			// One message stops the remaining images and rectangles, and images already opened
			// stay open.
			FrameManager.showError("BelteZa loading error", "Failed to load " + path + ": " + e.getMessage());
		}
	}

	private static void showInQupath(String name, BufferedImage image, boolean ownWindow) {
		Runnable open = ownWindow ? () -> showInOwnWindow(name, image) : () -> QuPathGUI.getInstance().getViewer()
				.setImageData(new ImageData<>(new WrappedBufferedImageServer(name, image)));
		// On the JavaFX thread the action runs directly, because waiting on a task queued to that
		// same thread would never return.
		if (Platform.isFxApplicationThread()) {
			open.run();
			return;
		}
		FutureTask<Void> task = new FutureTask<>(open, null);
		Platform.runLater(task);
		try {
			// Blocking here keeps the images in order and lets openInQupath return only after all
			// of them are open.
			task.get();
		} catch (InterruptedException | ExecutionException e) {
			// Wrapped as an unchecked exception, so it passes through openInQupath's IOException
			// handler.
			throw new IllegalStateException(e);
		}
	}

	/** A window owned by QuPath's window, titled with the image's name, showing the image. */
	private static void showInOwnWindow(String name, BufferedImage image) {
		Stage window = new Stage();
		// The owner keeps the window tied to QuPath's main window.
		window.initOwner(QuPathGUI.getInstance().getStage());
		window.setTitle(name);
		// The ScrollPane lets an image larger than the fixed 800 by 600 scene be panned.
		window.setScene(new Scene(new ScrollPane(new ImageView(SwingFXUtils.toFXImage(image, null))), 800, 600));
		window.show();
	}

	/**
	 * Reads a .histoj file (a properties file: serverUrl, cloud, path, scale, rectangles as
	 * "x,y,width,height;...", channels as "0,1,...", openInDifferentWindows, layer, timeFrame) and
	 * opens the re-login view with it; logging in there opens the slide.
	 */
	public static void openImportedFile(File file) {
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			props.load(reader);
		} catch (IOException e) {
			FrameManager.showError("BelteZa import error", "Cannot read " + file + ": " + e.getMessage());
			return;
		}
		// "10,20,300,400;0,0,50,50" gives two rectangles. A missing key, fewer than four numbers
		// or text that is not a number throws here, uncaught.
		RoiRectangle[] rectangles = Arrays.stream(props.getProperty("rectangles").split(";")).map(text -> {
			int[] v = Arrays.stream(text.split(",")).mapToInt(part -> Integer.parseInt(part.trim())).toArray();
			return new RoiRectangle(v[0], v[1], v[2], v[3]);
		}).toArray(RoiRectangle[]::new);
		// Without a channels key only channel 0 is used.
		Integer[] channels = Arrays.stream(props.getProperty("channels", "0").split(","))
				.map(part -> Integer.valueOf(part.trim())).toArray(Integer[]::new);
		// Absent keys give scale 1, layer 0, time frame 0 and false for the flags, so a file
		// without "cloud" leads to a non-cloud login. The numbers are parsed inside the queued
		// lambda, so a bad value throws on the JavaFX thread.
		Platform.runLater(() -> FrameManager.showLoginCloudViewRenew(rectangles,
				Double.parseDouble(props.getProperty("scale", "1")), Boolean.parseBoolean(props.getProperty("cloud")),
				props.getProperty("path"), props.getProperty("serverUrl"), channels,
				Boolean.parseBoolean(props.getProperty("openInDifferentWindows")),
				Integer.parseInt(props.getProperty("layer", "0")), Integer.parseInt(props.getProperty("timeFrame", "0"))));
	}
}
