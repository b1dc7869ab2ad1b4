/*
 * Drives a JavaFX panel that logs into a slide server, shows the server's folder tree in an
 * embedded web page, and lets the user gather slide paths into named collection tabs that are
 * saved as JSON files under the user's .qpath/collections folder. A successful login loads the
 * tree page, restores saved collections for the same server and starts a timer that reconnects
 * periodically. Checkbox changes in the tree arrive as alert messages and rewrite the per-tab path
 * sets in collectionSelections, from which slide cards, save buttons and files are rebuilt. Most
 * state is kept in parallel maps keyed by collection Tab, which a tab's close handler clears
 * together. When hosted in a QuPath tab, one view listens to the open image's annotation hierarchy
 * and pushes additions, deletions and edits back to the server in the background. Themes swap one
 * stylesheet and reset style classes, and a popup overlay walks the user through guided steps.
 */
package gui;

import gui.view.DataStorage;
import gui.view.TreeController;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.ColorScheme;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

import loadAnnotations.ParsAnnoToLoad;

import network.Core;

import org.json.JSONArray;
import org.json.JSONObject;

import plugin.ImageInfo;
import plugin.PmaClient;
import plugin.PmaServerTypes;
import plugin.RoiRectangle;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.gui.prefs.QuPathStyleManager;
import qupath.lib.images.ImageData;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;
import qupath.lib.objects.hierarchy.events.PathObjectHierarchyEvent;
import qupath.lib.objects.hierarchy.events.PathObjectHierarchyListener;
import qupath.lib.roi.interfaces.ROI;

import saveAnnotations.PushToCore;

public class CollectionsController {

	/**
	 * Per-user preference node for this package. It holds the server URL, username, remember-login
	 * flag and theme name, plus the password while remember-login is on; initialize reads it and
	 * login, logout and window close write it.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(CollectionsController.class);

	/**
	 * Keys under prefs; handleLogin, handleLogout and handleWindowClosingWithoutLogin write and
	 * remove them together so that initialize can refill the login form and decide whether to log
	 * in automatically.
	 */
	private static final String PREF_SERVER_URL = "serverUrl";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_REMEMBER_LOGIN = "rememberLogin";
	private static final String PREF_UI_THEME = "uiTheme";
	
	/**
	 * Classpath locations of the three theme stylesheets. applyThemeStylesheet drops any attached
	 * stylesheet whose URL contains one of these before adding the current one, so a theme switch
	 * leaves exactly one of them on the root.
	 */
	private static final String CLEAN_THEME_CSS = "/gui/themes/clean.css";
	private static final String COMPACT_THEME_CSS = "/gui/themes/compact.css";
	private static final String DARK_THEME_CSS = "/gui/themes/dark.css";

	/**
	 * Used only to recognise theme stylesheets for removal; a new theme file must be added here as
	 * well as to the switch in applyThemeStylesheet, or switching away from it would leave it
	 * attached.
	 */
	private static final List<String> THEME_CSS_FILES = List.of(
			CLEAN_THEME_CSS,
			COMPACT_THEME_CSS,
			DARK_THEME_CSS
			);

	/**
	 * Every style class that setUiClasses may assign. setUiClasses removes all of these before
	 * adding new ones, so a class that must be replaced on a theme switch or card rebuild has to
	 * appear here; classes outside this list, such as the guide ones, are left alone.
	 */
	private static final List<String> UI_STYLE_CLASSES = List.of(
			"histo-root",
			"histo-back-root",
			"histo-tools-pane",
			"histo-side-pane",
			"histo-collections-pane",
			"histo-tab-pane",
			"histo-window-root",
			"histo-content-scroll",
			"histo-content-box",
			"histo-button",
			"primary-button",
			"secondary-button",
			"accent-button",
			"back-root-button",
			"action-icon",
			"remove-icon",
			"slide-card",
			"slide-card-active",
			"slide-path",
			"slide-path-clickable",
			"metadata-badge",
			"metadata-text",
			"size-badge",
			"annotation-badge",
			"thumbnail-box",
			"back-root-text"
			);

	/**
	 * Current server session. Null or blank means logged out, which handleLogin uses to choose
	 * between logging in and logging out. refreshSession replaces it, and background tasks read it
	 * when they build requests.
	 */
	private String sessionID;
	/**
	 * Repeating timeline that calls refreshSession; at most one exists because
	 * startSessionRefreshTimer stops the previous one first.
	 */
	private Timeline sessionRefreshTimer;

	/**
	 * Copy of the selected collection's paths, refilled whenever a tab's selection is restored or
	 * a saved collection is loaded.
	 */
	private final Set<String> selectedSlidePaths = new LinkedHashSet<>();
	/**
	 * Paths the tree page last reported as checked, before the tab's baseline is subtracted;
	 * restoreTreeSelectionForTab overwrites it with the tab's own paths.
	 */
	private final Set<String> currentTreeSelection = new LinkedHashSet<>();

	/**
	 * Period of the reconnect timer; the timeline fires refreshSession once every 165 minutes for
	 * as long as it runs.
	 */
	private static final double SESSION_REFRESH_MINUTES = 165.0;
	/**
	 * Slide paths per collection tab, in insertion order. This map drives the slide cards, the
	 * JSON files, the save buttons' visibility and the paths sent back to the tree page. Most
	 * writers put a fresh set rather than editing the stored one.
	 */
	private final Map<Tab, Set<String>> collectionSelections = new HashMap<>();
	/**
	 * The single search-result tab belonging to each collection tab; a second search from the same
	 * collection reuses and relabels it.
	 */
	private final Map<Tab, Tab> collectionSearchTabs = new HashMap<>();
	/**
	 * Paths found by the last search for each collection tab. The same set object is shared with
	 * the result cards and the Add-all handler, so removing a card also keeps that path out of Add
	 * all.
	 */
	private final Map<Tab, Set<String>> collectionSearchResults = new HashMap<>();
	/**
	 * The Save Collection button of each tab. The button is created once and moved into a new
	 * right-aligned row every time the tab's cards are rebuilt.
	 */
	private final Map<Tab, Button> collectionSaveButtons = new HashMap<>();
	/**
	 * The JSON file last written or loaded for each tab; used to rename the file when the tab is
	 * renamed and to delete it when the tab is closed.
	 */
	private final Map<Tab, Path> collectionJsonFiles = new HashMap<>();
	/**
	 * Metadata per slide path (size, annotation count, UID, barcode, fingerprint), filled by the
	 * async loaders and by loaded JSON files. saveCollectionToJson writes whatever is cached here,
	 * so a save made before loading finishes stores empty strings.
	 */
	private final Map<String, SearchSlideInfo> searchSlideInfoCache = new HashMap<>();
	/**
	 * Vertical split pane created on first use in place of the search and collection tab panes;
	 * null until setupSearchCollectionsSplitPane succeeds.
	 */
	private SplitPane searchCollectionsSplitPane;
	/**
	 * Shared timeline that adds dots to every label in animatedLoadingLabels and to the warning
	 * label; it exists only while at least one label is still loading.
	 */
	private Timeline loadingDotsTimeline;
    private final List<Label> animatedLoadingLabels = new ArrayList<>();
	/**
	 * Position in the four-step dot cycle, advanced every 350 ms: 1 → one dot, 2 → two, 3 → three,
	 * 0 → none, so a full cycle takes 1.4 s.
	 */
	private int loadingDotsStep = 0;
	/**
	 * Folder holding one JSON file per saved collection; created on demand by
	 * initializeCollectionsDirectory.
	 */
	private final Path collectionsDirectory =
			Paths.get(System.getProperty("user.home"), ".qpath", "collections");
	
	/**
	 * Set true when the tree page finishes loading and reset before every reload;
	 * clearTreeSelectionSafely runs page script only while it is true.
	 */
	private boolean treePageReady = false;
	
	/**
	 * Never reassigned in this class, so it stays true. While true, selecting a tab reloads the
	 * tree page with that tab's paths, and new tabs start with an empty baseline.
	 */
	private boolean embeddedInQuPath = true;
	/**
	 * Turned on by prepareForQuPathTab. While on, clicking a card's path opens the slide in QuPath
	 * and the card of the open slide is highlighted.
	 */
	private boolean slideCardsClickable = false;
	/**
	 * True while the tree page is rebuilding a tab's checked paths; selection messages are ignored
	 * meanwhile, otherwise the restore itself would overwrite the tab's paths.
	 */
	private boolean restoringTreeSelection = false;
	/**
	 * Incremented on every tree reload and passed to the page; only a tree-restored message
	 * carrying the latest value ends the restore, so a late message from an older reload is
	 * ignored.
	 */
	private int treeRestoreToken = 0;
	/**
	 * Paths that were already checked in the tree when each tab was created; updateSelectedSlides
	 * subtracts them from what the tree reports.
	 */
	private final Map<Tab, Set<String>> collectionTreeBaselines = new HashMap<>();

	/**
	 * Root of the window that hosts this view, set from outside; used as the stylesheet target and
	 * given the window-root style class.
	 */
	private static Parent mainRoot;
	/** The view whose annotation listeners are installed: one view alone listens. */
	private static CollectionsController listeningView;
	/**
	 * Whether the server tree pane is shrunk to a narrow strip; toggled only by
	 * toggleServerTreeHorizontal.
	 */
	private boolean serverTreeCollapsed = false;
	/**
	 * Path of the slide last opened in QuPath from this view; used to highlight its card and mark
	 * the tab that contains it.
	 */
	private String activeSlidePath = null;

	/**
	 * Theme in use; restored from prefs in setupThemeSelector and saved there whenever the user
	 * picks another.
	 */
	private UiTheme currentTheme = UiTheme.CLEAN;

	/**
	 * Hierarchy that annotationListener is currently attached to, kept so the listener can be
	 * removed before attaching to another image.
	 */
	private PathObjectHierarchy annotationHierarchy;
	private PathObjectHierarchyListener annotationListener;
	/**
	 * Annotations present when the listener was attached, compared by identity; cleared and
	 * refilled on every attach.
	 */
	private final Set<PathObject> knownAnnotations =
			Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Listener on QuPath's current image data; re-attaches the annotation listener whenever the
	 * open image changes.
	 */
	private ChangeListener<ImageData<BufferedImage>> imageDataListener;
	/**
	 * True while annotations fetched from the server are being added to QuPath, so the hierarchy
	 * listener does not push them back.
	 */
	private boolean loadingServerAnnotations = false;
	/**
	 * Annotation count after the last handled event, or -1 when unknown; a deletion is only
	 * recognised once it is 0 or more.
	 */
	private int lastAnnotationCount = -1;
	
	/**
	 * Titles that showCurrentTip looks up by currentTipIndex; only the first two titles start a
	 * tutorial there.
	 */
	private final List<String> interactiveTips = List.of(
			"Login to PMA.Core",
			"Open Collections Folder",
			"Create Collection",
			"Add Slides To Collection",
			"Open Slide In QuPath",
			"Save Collections",
			"Annotations"
	);

	private int currentTipIndex = 0;
	
	/**
	 * Overlay popup of the tutorial step being shown; null when no step is visible.
	 */
	private Popup tutorialPopup;
	private int tutorialStepIndex = 0;
	/**
	 * Steps of the running tutorial; tutorialStepIndex must stay within this list, which the Back
	 * and Next buttons ensure by hiding Back on the first step and closing on the last.
	 */
	private List<TutorialStep> currentTutorialSteps = new ArrayList<>();
	/**
	 * Scene and window whose size and position listeners re-lay the overlay; set by
	 * showTutorialStep and cleared by closeTutorialOverlay.
	 */
	private Scene tutorialScene;
	private Window tutorialWindow;
	private ChangeListener<Number> tutorialLayoutListener;
	/**
	 * Coalesces bursts of resize events into one relayout per pulse.
	 */
	private boolean tutorialRelayoutScheduled = false;
	
	/**
	 * Key under which each tab stores its active-slide indicator in its properties map, so the
	 * indicator can be put back after a rename replaces the tab graphic.
	 */
	private static final String ACTIVE_SLIDE_TAB_INDICATOR_KEY = "activeSlideTabIndicator";

	/**
	 * One tutorial step: the node to highlight and the title and text shown in the card next to
	 * it.
	 */
	private static class TutorialStep {
	    Node target;
	    String title;
	    String text;

	    TutorialStep(Node target, String title, String text) {
	        this.target = target;
	        this.title = title;
	        this.text = text;
	    }
	}
	
	@FXML
	private SplitPane mainSplitPane;

	@FXML
	private TextField urlField;

	@FXML
	private TextField usernameField;

	@FXML
	private PasswordField passwordField;

	@FXML
	private CheckBox rememberCheckBox;

	@FXML
	private Button loginButton;

	@FXML
	private Button cancelButton;

	@FXML
	private Button addCollectionButton;

	@FXML
	private Button saveAllCollectionsButton;

	@FXML
	private Button openCollectionsQuPathButton;

	@FXML
	private Button openCollectionsFolderButton;

	@FXML
	private TabPane collectionsTabPane;

	@FXML
	private Label statusLabel;

	/**
	 * Incremented for every new collection and never reset, so default names keep counting up even
	 * after tabs are closed.
	 */
	private int collectionCounter = 0;

	@FXML
	private Label loginIndicator;

	@FXML
	private Label errorLabel;

	@FXML
	private Button testConnectionButton;

	@FXML
	private WebView treeWebView;

	@FXML
	private VBox collectionsPane;
	
	@FXML
	private VBox serverTreePane;

	@FXML
	private TitledPane serverTreeTitledPane;
	
	@FXML
	private Label collectionWarningLabel;

	@FXML
	private TitledPane topToolsPane;

	@FXML
	private TabPane searchResultsTabPane;

	@FXML
	private Label windowDockHandle;

	@FXML
	private HBox backToRootBox;

	@FXML
	private Button backToRootButton;
	
	@FXML
	private RadioButton cleanThemeRadio;

	@FXML
	private RadioButton compactThemeRadio;

	@FXML
	private RadioButton darkThemeRadio;
	
	@FXML
	private VBox tipsPane;

	@FXML
	private Label tipTitleLabel;

	@FXML
	private Button showTipButton;
	
	@FXML
	private Button showCollectionsFolderTipButton;
	
	
	/**
	 * Theme names are stored in prefs with name(); renaming a constant makes a stored value
	 * unreadable, and setupThemeSelector then falls back to CLEAN.
	 */
	private enum UiTheme {
		CLEAN,
		COMPACT,
		DARK
	}

	/**
	 * Creates the collections folder and any missing parents; failures are only printed, so later
	 * reads and writes in that folder fail on their own.
	 */
	private void initializeCollectionsDirectory() {
		try {
			if (!Files.exists(collectionsDirectory)) {
				Files.createDirectories(collectionsDirectory);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs once after FXML injection. The theme selector must be set up before the theme is
	 * applied, because it loads the saved theme into currentTheme. Collection buttons stay hidden
	 * until a login succeeds, and with remember-login on the stored credentials are used to log in
	 * at once.
	 */
	@FXML
	private void initialize() {
		setupThemeSelector();
		initializeInteractiveTips();
		// Deferred to a later pulse so it runs after initialize returns, when mainRoot may already
		// be set by the code that loaded this view.
		Platform.runLater(this::applyCurrentTheme);

		addCollectionButton.setVisible(false);
		addCollectionButton.setManaged(false);
		
		saveAllCollectionsButton.setVisible(false);
		saveAllCollectionsButton.setManaged(false);
		

		openCollectionsQuPathButton.setVisible(false);
		openCollectionsQuPathButton.setManaged(false);
		
		openCollectionsFolderButton.setVisible(false);
		openCollectionsFolderButton.setManaged(false);
		
		
		windowDockHandle.setVisible(false);
		windowDockHandle.setManaged(false);

		// The window does not exist while initialize runs, so the close handler is attached on a
		// later pulse; if the view is still not in a window then, no handler is attached.
		Platform.runLater(() -> {
			if (cancelButton.getScene() != null && cancelButton.getScene().getWindow() != null) {
				cancelButton.getScene().getWindow().setOnCloseRequest(e -> handleWindowClosingWithoutLogin());
			}
		});

		// The URL and username are refilled even without remember-login, because
		// handleWindowClosingWithoutLogin stores them on close.
		boolean rememberLogin = prefs.getBoolean(PREF_REMEMBER_LOGIN, false);

		urlField.setText(prefs.get(PREF_SERVER_URL, ""));
		usernameField.setText(prefs.get(PREF_USERNAME, ""));

		if (rememberLogin) {
			passwordField.setText(prefs.get(PREF_PASSWORD, ""));
			rememberCheckBox.setSelected(true);
			handleLogin();
		} else {
			passwordField.clear();
			rememberCheckBox.setSelected(false);

			statusLabel.setText("Not logged in");
			loginIndicator.setVisible(true);
			loginIndicator.setText("●");
			loginIndicator.setStyle("-fx-text-fill: #e74c3c; -fx-font-size: 14px;");
			loginButton.setText("Log In");

		
		}

		// Both steps need the nodes to have their layout parents and scene, which are only certain
		// after initialize has returned.
		Platform.runLater(() -> {
			setupSearchCollectionsSplitPane();
			setupMainLayoutResizeFix();
		});
		
		// Only restyles tabs; the tree itself is reloaded by each tab's own selection-changed
		// handler set in createCollectionTab.
		collectionsTabPane.getSelectionModel()
		.selectedItemProperty()
		.addListener((obs, oldTab, newTab) -> styleCollectionTabs());
		
		// Whenever the tab pane joins a scene, for example when the view is moved into another
		// window, the tab styles and all cards are rebuilt after a 150 ms pause.
		collectionsTabPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene != null) {
				Platform.runLater(() -> {
					PauseTransition delay = new PauseTransition(Duration.millis(150));

					delay.setOnFinished(e -> {
						styleCollectionTabs();
						rebuildVisibleCollectionCards();
					});

					delay.play();
				});
			}
		});
		
	}

	/**
	 * Acts as a toggle: with a live session it logs out instead. On success it locks the form,
	 * stores or clears the remembered login, shows the tree and collection controls, loads the
	 * tree page and saved collections, starts the reconnect timer, and ensures at least one
	 * collection tab exists.
	 */
	@FXML
	private void handleLogin() {
		if (sessionID != null && !sessionID.isBlank()) {
			handleLogout();
			return;
		}

		errorLabel.setText("");
		errorLabel.setVisible(false);
		errorLabel.setManaged(false);

		String serverUrl = urlField.getText();
		String username = usernameField.getText();
		String password = passwordField.getText();
		boolean rememberLogin = rememberCheckBox.isSelected();

		// The connection is made synchronously on the calling thread; a null or blank session
		// counts as a failed login.
		sessionID = Core.connect(serverUrl, username, password);
		if (sessionID != null && !sessionID.isBlank()) {
			statusLabel.setText("Logged in");
			loginIndicator.setVisible(true);
			loginIndicator.setText("●");
			loginIndicator.setStyle("-fx-text-fill: #2ecc71; -fx-font-size: 14px;");
			loginButton.setText("Log Out");
			loginButton.setDisable(false);

			urlField.setDisable(true);
			usernameField.setDisable(true);
			passwordField.setDisable(true);
			rememberCheckBox.setDisable(true);

			// With remember-login on, the URL, username and password are all stored in prefs,
			// which is what lets initialize log in automatically next time; otherwise all three
			// are removed.
			if (rememberLogin) {
				prefs.put(PREF_SERVER_URL, serverUrl);
				prefs.put(PREF_USERNAME, username);
				prefs.put(PREF_PASSWORD, password);
				prefs.putBoolean(PREF_REMEMBER_LOGIN, true);
			} else {
				prefs.remove(PREF_SERVER_URL);
				prefs.remove(PREF_USERNAME);
				prefs.remove(PREF_PASSWORD);
				prefs.putBoolean(PREF_REMEMBER_LOGIN, false);
			}

			treeWebView.setVisible(true);
			treeWebView.setManaged(true);

			serverTreePane.setVisible(true);
			serverTreePane.setManaged(true);

			collectionsPane.setVisible(true);
			collectionsPane.setManaged(true);
			addCollectionButton.setVisible(true);
			addCollectionButton.setManaged(true);
			
			saveAllCollectionsButton.setVisible(true);
			saveAllCollectionsButton.setManaged(true);
			
			openCollectionsQuPathButton.setVisible(true);
			openCollectionsQuPathButton.setManaged(true);
			
			openCollectionsFolderButton.setVisible(true);
            openCollectionsFolderButton.setManaged(true);
			
			// Order matters: the tree is loaded first, then the folder is created before
			// loadSavedCollections reads it, and the saved collections are loaded after the URL
			// field holds the server they must match.
			loadServerTree(serverUrl, sessionID);

			initializeCollectionsDirectory();
			startSessionRefreshTimer();
			loadSavedCollections();
			
			Platform.runLater(() -> {
			    styleCollectionTabs();
			    rebuildVisibleCollectionCards();
			});

			updateSaveAllCollectionsButtonVisibility();

			// A first login with no saved collections gets one empty tab. Otherwise the selected
			// tab's paths are pushed to the tree after 1.5 s, giving the first tree page load time
			// to start.
			if (collectionsTabPane.getTabs().isEmpty()) {
				handleAddCollection(false);
			} else {
				Tab selectedTab = collectionsTabPane.getSelectionModel().getSelectedItem();
				if (selectedTab != null) {
					PauseTransition delay = new PauseTransition(Duration.seconds(1.5));
					delay.setOnFinished(e -> {
						Platform.runLater(() -> restoreTreeSelectionForTab(selectedTab));
					});
					delay.play();
				}
			}

			// The tools pane is folded only for remembered logins, so a user typing credentials
			// still sees the form after logging in.
			if (rememberLogin) {
				topToolsPane.setExpanded(false);
			}

		} else {
			statusLabel.setText("Not logged in");
			loginIndicator.setVisible(true);
			loginIndicator.setText("●");
			loginIndicator.setStyle("-fx-text-fill: #e74c3c; -fx-font-size: 14px;");
			loginButton.setText("Log In");
			loginButton.setDisable(false);

			urlField.setDisable(false);
			usernameField.setDisable(false);
			passwordField.setDisable(false);
			rememberCheckBox.setDisable(false);

			showTemporaryError("Login failed. Please check server URL, username and password.");
			stopSessionRefreshTimer();
		}
	}

	/**
	 * Disconnects and hides the tree and collections, then resets the form. Errors from
	 * disconnecting are printed and do not stop the reset, so the view always ends up logged out.
	 */
	private void handleLogout() {
		try {
			Core.disconnect(sessionID);
			clearServerTree();
		} catch (Exception e) {
			e.printStackTrace();
		}

		sessionID = null;
		statusLabel.setText("Not logged in");
		loginIndicator.setVisible(true);
		loginIndicator.setText("●");
		loginIndicator.setStyle("-fx-text-fill: #e74c3c; -fx-font-size: 14px;");
		loginButton.setText("Log In");
		loginButton.setDisable(false);

		stopSessionRefreshTimer();

		urlField.setDisable(false);
		usernameField.setDisable(false);
		passwordField.setDisable(false);
		rememberCheckBox.setDisable(false);

		// Without remember-login the stored login and the form fields are cleared; with it the
		// fields keep their values for the next login.
		if (!rememberCheckBox.isSelected()) {
			prefs.remove(PREF_SERVER_URL);
			prefs.remove(PREF_USERNAME);
			prefs.remove(PREF_PASSWORD);
			prefs.putBoolean(PREF_REMEMBER_LOGIN, false);

			urlField.clear();
			usernameField.clear();
			passwordField.clear();
		}
	}

	/**
	 * Hides the tree and collection panes and removes every collection tab, then empties the
	 * selection sets and the metadata cache. Each pane is null-checked separately, so a layout
	 * missing one of them still clears the rest.
	 */
	private void clearServerTree() {
		if (treeWebView != null) {
			treeWebView.getEngine().loadContent("");
			treeWebView.setVisible(false);
			treeWebView.setManaged(false);
		}

		if (serverTreePane != null) {
			serverTreePane.setVisible(false);
			serverTreePane.setManaged(false);
		}

		if (collectionsPane != null) {
			collectionsPane.setVisible(false);
			collectionsPane.setManaged(false);
			addCollectionButton.setVisible(false);
			addCollectionButton.setManaged(false);
			
			saveAllCollectionsButton.setVisible(false);
			saveAllCollectionsButton.setManaged(false);
			
			openCollectionsQuPathButton.setVisible(false);
			openCollectionsQuPathButton.setManaged(false);
			
			openCollectionsFolderButton.setVisible(false);
            openCollectionsFolderButton.setManaged(false);
		}

		collectionsTabPane.getTabs().clear();
		updateSaveAllCollectionsButtonVisibility();
		selectedSlidePaths.clear();
		currentTreeSelection.clear();
		searchSlideInfoCache.clear();
	}

	/**
	 * When closing without a session the URL and username are kept for next time but the password
	 * is removed and remember-login is switched off; with a live session prefs are left as login
	 * set them.
	 */
	private void handleWindowClosingWithoutLogin() {
		boolean loggedIn = sessionID != null && !sessionID.isBlank();

		if (!loggedIn) {
			prefs.put(PREF_SERVER_URL, urlField.getText());
			prefs.put(PREF_USERNAME, usernameField.getText());
			prefs.remove(PREF_PASSWORD);
			prefs.putBoolean(PREF_REMEMBER_LOGIN, false);
		}
	}

	/**
	 * Checks that the server answers a version request, on a daemon thread so the UI stays
	 * responsive. The button turns blue while testing, then green with OK or red with Failed,
	 * shows a popup for 3 s and returns to Test 3 s later.
	 */
	@FXML
	private void handleTestConnection() {
		String serverUrl = urlField.getText();

		testConnectionButton.setDisable(true);
		testConnectionButton.setText("Testing...");

		setTestButtonBlue();

		Task<String> task = new Task<>() {
			@Override
			protected String call() {
				try {
					String version = Core.getVersionInfo(serverUrl);

					// A null or blank version and any thrown error both return null, which the
					// success handler shows as a failed connection.
					if (version == null || version.isBlank()) {
						return null;
					}

					return "PMA.Core server is online\nVersion: " + version;

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		};

		task.setOnSucceeded(event -> {
			testConnectionButton.setDisable(false);

			String result = task.getValue();

			if (result != null && !result.isBlank()) {
				testConnectionButton.setText("OK");
				setTestButtonGreen();
				showConnectionPopup(result, true);
			} else {
				testConnectionButton.setText("Failed");
				setTestButtonRed();
				showConnectionPopup("Connection failed.\nPMA.Core is not responding.", false);
			}

			resetTestButtonAfterDelay();
		});

		task.setOnFailed(event -> {
			testConnectionButton.setDisable(false);
			testConnectionButton.setText("Failed");
			setTestButtonRed();
			showConnectionPopup("Connection failed.\nPMA.core is not responding.", false);
			resetTestButtonAfterDelay();
		});

		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Shows a green (success) or red popup 8 px to the right of the top edge of the Test button;
	 * it hides itself after 3 s or on the next outside click.
	 */
	private void showConnectionPopup(String message, boolean success) {
		Popup popup = new Popup();

		Label label = new Label(message);
		label.setStyle(
				"-fx-text-fill: white;" +
						"-fx-font-weight: bold;" +
						"-fx-font-size: 12px;"
				);

		StackPane content = new StackPane(label);
		content.setStyle(
				"-fx-background-color: " + (success ? "#27ae60" : "#e74c3c") + ";" +
						"-fx-background-radius: 6;" +
						"-fx-padding: 10;" +
						"-fx-border-radius: 6;"
				);

		popup.getContent().add(content);
		popup.setAutoHide(true);

		Point2D screenPoint = testConnectionButton.localToScreen(
				testConnectionButton.getWidth() + 8,
				0
				);

		popup.show(testConnectionButton, screenPoint.getX(), screenPoint.getY());

		PauseTransition delay = new PauseTransition(Duration.seconds(3));
		delay.setOnFinished(event -> popup.hide());
		delay.play();
	}

	private void resetTestButtonAfterDelay() {
		PauseTransition reset = new PauseTransition(Duration.seconds(3));
		reset.setOnFinished(event -> {
			testConnectionButton.setText("Test");
			setTestButtonBlue();
		});
		reset.play();
	}

	private void setTestButtonBlue() {
		testConnectionButton.setStyle(
				"-fx-background-color: #2f80ed; " +
						"-fx-text-fill: white; " +
						"-fx-font-weight: bold;"
				);
	}

	private void setTestButtonGreen() {
		testConnectionButton.setStyle(
				"-fx-background-color: #27ae60; " +
						"-fx-text-fill: white; " +
						"-fx-font-weight: bold;"
				);
	}

	private void setTestButtonRed() {
		testConnectionButton.setStyle(
				"-fx-background-color: #e74c3c; " +
						"-fx-text-fill: white; " +
						"-fx-font-weight: bold;"
				);
	}

	/**
	 * The label is shown and managed only while a message is displayed, so it takes no space
	 * otherwise. Each call starts its own 3 s timer, so an earlier timer can clear a newer message
	 * early.
	 */
	private void showTemporaryError(String message) {
		errorLabel.setText(message);
		errorLabel.setVisible(true);
		errorLabel.setManaged(true);

		PauseTransition delay = new PauseTransition(Duration.seconds(3));
		delay.setOnFinished(event -> {
			errorLabel.setText("");
			errorLabel.setVisible(false);
			errorLabel.setManaged(false);
		});
		delay.play();
	}

	/**
	 * Stops any running timer first, so repeated logins never leave two timers reconnecting.
	 */
	private void startSessionRefreshTimer() {
		stopSessionRefreshTimer();

		sessionRefreshTimer = new Timeline(
				new KeyFrame(
						Duration.minutes(SESSION_REFRESH_MINUTES),
						event -> refreshSession()
						)
				);

		sessionRefreshTimer.setCycleCount(Animation.INDEFINITE);
		sessionRefreshTimer.play();
	}

	/**
	 * Reconnects with the form's current values, which the disabled fields keep unchanged while
	 * logged in. A success swaps in the new session; a failure leaves the view logged out with
	 * "Session expired" and stops the timer. The tree page keeps the session it was loaded with.
	 */
	private void refreshSession() {
		String serverUrl = urlField.getText();
		String username = usernameField.getText();
		String password = passwordField.getText();

		String newSessionID = Core.connect(serverUrl, username, password);

		if (newSessionID != null && !newSessionID.isBlank()) {
			sessionID = newSessionID;

			statusLabel.setText("Logged in");
			loginIndicator.setVisible(true);
			loginIndicator.setText("●");
			loginIndicator.setStyle("-fx-text-fill: #2ecc71; -fx-font-size: 14px;");
		} else {
			sessionID = null;
			statusLabel.setText("Session expired");
			loginIndicator.setVisible(false);
			loginButton.setText("Log In");
			loginButton.setDisable(false);

			urlField.setDisable(false);
			usernameField.setDisable(false);
			passwordField.setDisable(false);
			rememberCheckBox.setDisable(false);
			stopSessionRefreshTimer();
		}
	}

	private void stopSessionRefreshTimer() {
		if (sessionRefreshTimer != null) {
			sessionRefreshTimer.stop();
			sessionRefreshTimer = null;
		}
	}


	/**
	 * Loads the tree page with the server URL and session in its URL fragment and listens for the
	 * page's messages. treePageReady is reset here and set true by the load listener once the page
	 * has loaded.
	 */
	private void loadServerTree(String serverUrl, String sessionId) {
		try {
			WebEngine webEngine = treeWebView.getEngine();
			treePageReady = false;
			
			webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
				if (newState == Worker.State.SUCCEEDED) {
					treePageReady = true;
				}
			});

			// The tree page reports its events through alert() messages with a "qpath:" prefix
			webEngine.setOnAlert(event -> {
				String data = event.getData();

				// Debug, single-slide and directory messages carry nothing this view uses and are
				// dropped.
				if (data != null && data.startsWith("qpath:debug:")) {
					return;
				}

				if (data != null && data.startsWith("qpath:slide-selected:")) {
					return;
				}

				if (data != null && data.startsWith("qpath:directory-selected:")) {
					return;
				}
				
				// Sent by the page when it finishes checking the paths of a restore. Example:
				// after two quick tab switches the token is 2; a late message with token 1 is
				// ignored, and only token 2 ends the restore. An unreadable token ends it at once.
				if (data != null && data.startsWith("qpath:tree-restored:")) {
					String encodedToken = data.substring("qpath:tree-restored:".length());
					String tokenText = URLDecoder.decode(encodedToken, StandardCharsets.UTF_8);

					try {
						int token = Integer.parseInt(tokenText);

						if (token == treeRestoreToken) {
							restoringTreeSelection = false;
						}
					} catch (Exception ignored) {
						restoringTreeSelection = false;
					}

					return;
				}

				// Carries the URL-encoded JSON array of checked items; each item's "path" becomes
				// part of the selected tab. Without any tab the user is warned instead, and the
				// selection is not stored anywhere.
				if (data != null && data.startsWith("qpath:multi-selected:")) {
					String encodedJson = data.substring("qpath:multi-selected:".length());
					String selectedJson = URLDecoder.decode(encodedJson, StandardCharsets.UTF_8);

					if (restoringTreeSelection) {
						return;
					}

					if (collectionsTabPane.getTabs().isEmpty()) {
						showCollectionWarning("Create a collection before selecting slides.");
						return;
					}

					updateSelectedSlides(selectedJson);
					updateCurrentCollectionTab();
				}
			});

			// The page is a bundled resource; the server URL, session, start folder and server
			// name reach it as URL-encoded fragment parameters, for example
			// "#serverUrl=...&sessionId=...&startDir=&serverName=...".
			String webUrl = TreeController.class
					.getResource("/gui/view/pmaUiTreeCheckboxes.html")
					.toURI()
					.toString();

			String fullUrl =
					webUrl +
					"#serverUrl=" + enc(serverUrl) +
					"&sessionId=" + enc(sessionId) +
					"&startDir=" + enc("") +
					"&serverName=" + enc("PMA.Core");

			webEngine.load(fullUrl);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads the tree page with the tab's paths in a selectedPaths JSON array and a new restore
	 * token, so the tree shows that tab's checked slides. Does nothing while logged out or when
	 * the tab or web view is missing.
	 */
	private void reloadTreeForCollection(Tab collectionTab) {
		if (collectionTab == null || treeWebView == null || sessionID == null || sessionID.isBlank()) {
			return;
		}

		Set<String> paths = collectionSelections.getOrDefault(collectionTab, Collections.emptySet());

		JSONArray selectedArray = new JSONArray();

		for (String path : paths) {
			selectedArray.put(path);
		}

		try {
			String webUrl = TreeController.class
					.getResource("/gui/view/pmaUiTreeCheckboxes.html")
					.toURI()
					.toString();

			// Selection events are ignored until the page reports this restore token as done
			treeRestoreToken++;
			int restoreToken = treeRestoreToken;
			restoringTreeSelection = true;
			String fullUrl =
					webUrl +
					"#serverUrl=" + enc(urlField.getText()) +
					"&sessionId=" + enc(sessionID) +
					"&startDir=" + enc("") +
					"&serverName=" + enc("PMA.Core") +
					"&selectedPaths=" + enc(selectedArray.toString()) +
					"&restoreToken=" + enc(String.valueOf(restoreToken));

			treePageReady = false;
			// The page is blanked first and the new URL is loaded on the next pulse, so the tree
			// page starts fresh and reads the new fragment parameters.
			treeWebView.getEngine().loadContent("");
			Platform.runLater(() -> treeWebView.getEngine().load(fullUrl));
			
			// If the page never reports the token, selection events are accepted again after 3 s;
			// the token check keeps an older timer from ending a newer restore.
			PauseTransition fallback = new PauseTransition(Duration.seconds(3));
			fallback.setOnFinished(e -> {
				if (restoringTreeSelection && restoreToken == treeRestoreToken) {
					restoringTreeSelection = false;
				}
			});
			fallback.play();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same reload as reloadTreeForCollection but with an empty selectedPaths array, used after the
	 * last tab closes. No fallback timer is started here, so selection events stay ignored until
	 * the page reports this token.
	 */
	private void reloadTreeEmpty() {
		if (treeWebView == null || sessionID == null || sessionID.isBlank()) {
			return;
		}

		try {
			String webUrl = TreeController.class
					.getResource("/gui/view/pmaUiTreeCheckboxes.html")
					.toURI()
					.toString();

			treeRestoreToken++;
			int restoreToken = treeRestoreToken;
			restoringTreeSelection = true;
			String fullUrl =
			        webUrl +
			        "#serverUrl=" + enc(urlField.getText()) +
			        "&sessionId=" + enc(sessionID) +
			        "&startDir=" + enc("") +
			        "&serverName=" + enc("PMA.Core") +
			        "&selectedPaths=" + enc("[]") +
			        "&restoreToken=" + enc(String.valueOf(restoreToken));

			treePageReady = false;

			treeWebView.getEngine().loadContent("");

			Platform.runLater(() -> treeWebView.getEngine().load(fullUrl));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the tree's checked paths and assigns them, minus the tab's baseline, to the selected
	 * tab. Example: the tree reports A, B and C and the tab's baseline is {A}, so the tab's paths
	 * become {B, C}. Items without a path or with a blank one are skipped.
	 */
	private void updateSelectedSlides(String selectedJson) {
		Set<String> rawTreeSelection = new LinkedHashSet<>();

		JSONArray array = new JSONArray(selectedJson);

		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			String path = item.optString("path", "");

			if (!path.isBlank()) {
				rawTreeSelection.add(path);
			}
		}
		
		currentTreeSelection.clear();
		currentTreeSelection.addAll(rawTreeSelection);
		
		Tab selectedTab = collectionsTabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) {
			return;
		}
		
		// Slides already checked when the collection was created do not belong to it
		Set<String> baseline = collectionTreeBaselines.getOrDefault(selectedTab, Collections.emptySet());

		Set<String> collectionPaths = new LinkedHashSet<>(rawTreeSelection);
		collectionPaths.removeAll(baseline);

		collectionSelections.put(selectedTab, collectionPaths);

		updateSaveCollectionButtonVisibility(selectedTab);
		updateSaveAllCollectionsButtonVisibility();
	}

	/**
	 * The per-tab Save Collection button appears only while that tab has at least one path; tabs
	 * without a registered button are left alone.
	 */
	private void updateSaveCollectionButtonVisibility(Tab tab) {
		Button saveButton = collectionSaveButtons.get(tab);

		if (saveButton == null) {
			return;
		}

		Set<String> paths = collectionSelections.getOrDefault(tab, Collections.emptySet());

		boolean hasSlides = !paths.isEmpty();
		saveButton.setVisible(hasSlides);
		saveButton.setManaged(hasSlides);
	}

	/**
	 * Save All and Open in QuPath appear only when some tab has at least one path; both are hidden
	 * again once every tab is empty.
	 */
	private void updateSaveAllCollectionsButtonVisibility() {
		boolean hasNonEmptyCollection = false;

		for (Tab tab : collectionsTabPane.getTabs()) {
			if (!collectionSelections.getOrDefault(tab, Collections.emptySet()).isEmpty()) {
				hasNonEmptyCollection = true;
				break;
			}
		}

		saveAllCollectionsButton.setVisible(hasNonEmptyCollection);
		saveAllCollectionsButton.setManaged(hasNonEmptyCollection);
		
		openCollectionsQuPathButton.setVisible(hasNonEmptyCollection);
		openCollectionsQuPathButton.setManaged(hasNonEmptyCollection);
	}

	/**
	 * Rebuilds the cards of the selected tab from collectionSelections, expecting the tab content
	 * to be a ScrollPane around a VBox, and moves the tab's save button into a new row at the end.
	 * Any other content shape is left unchanged.
	 */
	private void updateCurrentCollectionTab() {
		Tab selectedTab = collectionsTabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) {
			return;
		}

		Node tabContent = selectedTab.getContent();
		if (!(tabContent instanceof ScrollPane)) {
			return;
		}
		ScrollPane scrollPane = (ScrollPane) tabContent;
		if (!(scrollPane.getContent() instanceof VBox)) {
			return;
		}
		VBox content = (VBox) scrollPane.getContent();
		setUiClasses(scrollPane, "histo-content-scroll");
		setUiClasses(content, "histo-content-box");
		Button saveButton = collectionSaveButtons.get(selectedTab);
		// Clearing the VBox also detaches the save button from its old row, which lets the same
		// button be placed in a new row below.
		content.getChildren().clear();

		Set<String> paths = collectionSelections.getOrDefault(selectedTab, Collections.emptySet());	
		for (String path : paths) {
			content.getChildren().add(createSlideCard(path, false, content));
		}
		if (saveButton != null) {
			HBox saveButtonRow = new HBox(saveButton);
			saveButtonRow.setAlignment(Pos.CENTER_RIGHT);
			saveButtonRow.setMaxWidth(Double.MAX_VALUE);
			content.getChildren().add(saveButtonRow);
		}

		updateSaveCollectionButtonVisibility(selectedTab);
	}
	
	/**
	 * Normalises heights now and again on every scene resize, with listeners on the current scene
	 * and on any later scene. Each resize schedules the work for the next pulse instead of running
	 * it inside the resize.
	 */
	private void setupMainLayoutResizeFix() {
		normalizeMainLayoutHeights();
		if (mainSplitPane.getScene() != null) {
			mainSplitPane.getScene().widthProperty().addListener((obs, oldValue, newValue) -> Platform.runLater(this::normalizeMainLayoutHeights));
			mainSplitPane.getScene().heightProperty().addListener((obs, oldValue, newValue) -> Platform.runLater(this::normalizeMainLayoutHeights));
		}

		mainSplitPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene == null) {
				return;
			}

			newScene.widthProperty().addListener((o, oldValue, newValue) -> Platform.runLater(this::normalizeMainLayoutHeights));
			newScene.heightProperty().addListener((o, oldValue, newValue) -> Platform.runLater(this::normalizeMainLayoutHeights));
			Platform.runLater(this::normalizeMainLayoutHeights);
		});
	}

	/**
	 * Gives the main panes a minimum height of 0, an unbounded maximum and full vertical growth,
	 * so the layout can shrink and grow with the window instead of keeping a content-based
	 * minimum. Panes not present in the layout are skipped.
	 */
	private void normalizeMainLayoutHeights() {
		if (mainSplitPane == null) {
			return;
		}

		mainSplitPane.setMinHeight(0);
		mainSplitPane.setMaxHeight(Double.MAX_VALUE);
		VBox.setVgrow(mainSplitPane, Priority.ALWAYS);

		if (mainSplitPane.getParent() instanceof VBox) {
			VBox parent = (VBox) mainSplitPane.getParent();
			parent.setFillWidth(true);
		}

		if (serverTreeTitledPane != null) {
			serverTreeTitledPane.setMinHeight(0);
			serverTreeTitledPane.setMaxHeight(Double.MAX_VALUE);
			SplitPane.setResizableWithParent(serverTreeTitledPane, true);
		}

		if (serverTreePane != null) {
			serverTreePane.setMinHeight(0);
			serverTreePane.setMaxHeight(Double.MAX_VALUE);
			VBox.setVgrow(serverTreePane, Priority.ALWAYS);
		}

		if (treeWebView != null) {
			treeWebView.setMinHeight(0);
			treeWebView.setMaxHeight(Double.MAX_VALUE);
			VBox.setVgrow(treeWebView, Priority.ALWAYS);
		}

		if (collectionsPane != null) {
			collectionsPane.setMinHeight(0);
			collectionsPane.setMaxHeight(Double.MAX_VALUE);
			VBox.setVgrow(collectionsPane, Priority.ALWAYS);
			SplitPane.setResizableWithParent(collectionsPane, true);
		}

		if (searchCollectionsSplitPane != null) {
			searchCollectionsSplitPane.setMinHeight(0);
			searchCollectionsSplitPane.setMaxHeight(Double.MAX_VALUE);
			VBox.setVgrow(searchCollectionsSplitPane, Priority.ALWAYS);
		}

		if (collectionsTabPane != null) {
			collectionsTabPane.setMinHeight(0);
			collectionsTabPane.setMaxHeight(Double.MAX_VALUE);
			VBox.setVgrow(collectionsTabPane, Priority.ALWAYS);
		}

		mainSplitPane.requestLayout();
	}

	/**
	 * Replaces the search and collection tab panes with one vertical split pane holding them,
	 * inserted where the earlier of the two stood; for example, with search at index 2 and
	 * collections at 3, the split pane goes to index 2. It runs once, and only when both panes
	 * share a VBox parent.
	 */
	private void setupSearchCollectionsSplitPane() {
		if (searchCollectionsSplitPane != null) {
			return;
		}	
		if (!(searchResultsTabPane.getParent() instanceof VBox)) {
			return;
		}	
		VBox parent = (VBox) searchResultsTabPane.getParent();
		if (collectionsTabPane.getParent() != parent) {
			return;
		}
		int searchIndex = parent.getChildren().indexOf(searchResultsTabPane);
		int collectionsIndex = parent.getChildren().indexOf(collectionsTabPane);
		parent.getChildren().remove(collectionsTabPane);
		parent.getChildren().remove(searchResultsTabPane);
		searchCollectionsSplitPane = new SplitPane();
		searchCollectionsSplitPane.setOrientation(Orientation.VERTICAL);
		VBox.setVgrow(searchCollectionsSplitPane, Priority.ALWAYS);
		parent.getChildren().add(Math.min(searchIndex, collectionsIndex), searchCollectionsSplitPane);
		refreshSearchCollectionsSplitPane();
	}

	/**
	 * Refills the split pane: with search results visible the results sit above the collections
	 * with the divider at 35% of the height and minimum heights of 120 and 150; otherwise the
	 * collections fill it alone.
	 */
	private void refreshSearchCollectionsSplitPane() {
		if (searchCollectionsSplitPane == null) {
			return;
		}

		searchCollectionsSplitPane.getItems().clear();

		boolean searchVisible = searchResultsTabPane.isVisible()
				&& searchResultsTabPane.isManaged()
				&& !searchResultsTabPane.getTabs().isEmpty();

		if (searchVisible) {
			searchResultsTabPane.setMinHeight(120);
			collectionsTabPane.setMinHeight(150);

			searchCollectionsSplitPane.getItems().addAll(searchResultsTabPane, collectionsTabPane);
			searchCollectionsSplitPane.setDividerPositions(0.35);
		} else {
			searchCollectionsSplitPane.getItems().add(collectionsTabPane);
		}
	}

	/**
	 * Fetches the UID synchronously from the slide info and wraps it in a copy badge; on failure
	 * or a missing UID the badge holds an empty value and says the UID is empty on hover.
	 */
	private HBox createUidLabel(String path) {
		String uid = "";

		try {
			Map<?, ?> info = Core.getSlideInfo(path, sessionID);

			Object uidValue = info.get("UID");

			if (uidValue != null) {
				uid = uidValue.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return createCopyBadge("UID", uid);
	}

	/**
	 * Fetches the barcode synchronously; a failed request leaves the badge value empty.
	 */
	private HBox createBarcodeLabel(String path) {
		String barcodeText = "";

		try {
			barcodeText = Core.getBarcodeText(path, sessionID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return createCopyBadge("Barcode", barcodeText);
	}

	/**
	 * Fetches the fingerprint synchronously; a failed request leaves the badge value empty.
	 */
	private HBox createFingerprintLabel(String path) {
		String fingerprint = "";

		try {
			fingerprint = Core.getFingerPrint(path, sessionID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return createCopyBadge("Fingerprint", fingerprint);
	}

	/**
	 * Badge showing only its title; the value is cleaned and shown in a hover popup, or "<title>
	 * is empty" when nothing is left. The popup is kept in a one-element array because the lambdas
	 * cannot reassign a local variable, and the exit handler must hide the one shown on entry.
	 */
	private HBox createPlainBadge(String title, String value) {
		Label titleLabel = new Label(title);
		HBox box = new HBox(6, titleLabel);
		box.setAlignment(Pos.CENTER);
		box.setMinHeight(24);
		box.setPrefHeight(24);
		styleMetadataBadge(box);
		styleMetadataText(titleLabel);
		Popup[] hoverPopup = new Popup[1];

		box.setOnMouseEntered(e -> {
			String safeHoverValue = cleanCopyValue(value);
			if (safeHoverValue.isEmpty()) {
				safeHoverValue = title + " is empty";
			}
			hoverPopup[0] = showHoverPopup(box, safeHoverValue);
		});

		box.setOnMouseExited(e -> {
			if (hoverPopup[0] != null) {
				hoverPopup[0].hide();
				hoverPopup[0] = null;
			}
		});

		return box;
	}

	/**
	 * Badge with a fixed value plus a magnifier that starts a search for that value in the
	 * selected collection; a right-click menu copies the value. Empty values show a red popup
	 * instead of searching or copying.
	 */
	private HBox createCopyBadge(String title, String value) {
		Label titleLabel = new Label(title);
		Label searchButton = new Label("🔍");
		HBox box = new HBox(6, titleLabel, searchButton);
		box.setAlignment(Pos.CENTER);
		box.setMinHeight(24);
		box.setPrefHeight(24);
		styleMetadataBadge(box);
		Popup[] hoverPopup = new Popup[1];

		box.setOnMouseEntered(e -> {
			String safeHoverValue = cleanCopyValue(value);
			if (safeHoverValue.isEmpty()) {
				safeHoverValue = title + " is empty";
			}
			hoverPopup[0] = showHoverPopup(box, safeHoverValue);
		});

		box.setOnMouseExited(e -> {
			if (hoverPopup[0] != null) {
				hoverPopup[0].hide();
				hoverPopup[0] = null;
			}
		});
		styleMetadataText(titleLabel);
		styleMetadataText(searchButton);

		searchButton.setOnMouseClicked(e -> {
			String safeValue = cleanCopyValue(value);

			if (safeValue.isEmpty()) {
				showCopyPopup(searchButton, title + " is empty", false);
				return;
			}

			createSearchResultsTab(title, safeValue);
		});

		MenuItem copyItem = new MenuItem("Copy " + title);
		ContextMenu contextMenu = new ContextMenu(copyItem);

		box.setOnContextMenuRequested(e -> {
			contextMenu.show(box, e.getScreenX(), e.getScreenY());
		});

		copyItem.setOnAction(e -> {
			String safeValue = cleanCopyValue(value);

			if (safeValue.isEmpty()) {
				showCopyPopup(searchButton, title + " is empty", false);
				return;
			}

			copyTextToClipboard(safeValue, searchButton);
			showCopyPopup(searchButton, title + ": " + safeValue + "\nCopied", true);
		});

		return box;
	}
	
	/**
	 * Disables and dims the tree, the collection tabs and the Add button while a search runs, so
	 * the collection being searched cannot change underneath it.
	 */
	private void setSearchBusy(boolean busy) {
	    treeWebView.setDisable(busy);
	    collectionsTabPane.setDisable(busy);
	    addCollectionButton.setDisable(busy);

	    treeWebView.setOpacity(busy ? 0.45 : 1.0);
	    collectionsTabPane.setOpacity(busy ? 0.45 : 1.0);
	    addCollectionButton.setOpacity(busy ? 0.45 : 1.0);
	}
	
	/**
	 * Runs a server search for a barcode or filename and shows the results in the search tab of
	 * the collection selected now. The result tab remembers that collection, so Add all targets it
	 * even if another tab is selected later. The UI stays busy until the search succeeds, fails or
	 * is stopped.
	 */
	private void createSearchResultsTab(String searchType, String searchValue) {
		Tab activeCollectionTab = collectionsTabPane.getSelectionModel().getSelectedItem();

		if (activeCollectionTab == null) {
			showCollectionWarning("Create/select a collection first");
			return;
		}

		searchResultsTabPane.setVisible(true);
		searchResultsTabPane.setManaged(true);

		// One search tab per collection: a new search replaces the content of the existing tab
		// instead of adding another.
		Tab searchTab = collectionSearchTabs.get(activeCollectionTab);

		if (searchTab == null) {
			searchTab = new Tab();
			searchTab.setClosable(true);
			collectionSearchTabs.put(activeCollectionTab, searchTab);
			searchResultsTabPane.getTabs().add(searchTab);

			// Registered only when the tab is created; closing it forgets the collection's search
			// tab and results and hides the search area once no search tab is left.
			searchTab.setOnClosed(e -> {
				collectionSearchTabs.remove(activeCollectionTab);
				collectionSearchResults.remove(activeCollectionTab);

				if (searchResultsTabPane.getTabs().isEmpty()) {
					searchResultsTabPane.setVisible(false);
					searchResultsTabPane.setManaged(false);
					refreshSearchCollectionsSplitPane();
				}
			});
		}

		searchTab.setText("Search: " + searchType + " / " + activeCollectionTab.getText());

		VBox content = new VBox(10);
		content.setStyle("-fx-padding: 12;");

		Label headerLabel = new Label("Search by " + searchType + ": " + searchValue + "\nSearching...");
		headerLabel.setStyle("-fx-font-weight: bold;-fx-text-fill: #24527a;-fx-font-size: 13px;");

		ProgressIndicator spinner = new ProgressIndicator();
		spinner.setPrefSize(32, 32);

		Label loadingLabel = new Label("Searching...");
		loadingLabel.setStyle("-fx-text-fill: #555555;-fx-font-size: 12px;");
		Button stopSearchButton = new Button("Stop Search");
		stopSearchButton.setStyle("-fx-background-color: #e74c3c;-fx-text-fill: white;-fx-font-weight: bold;-fx-background-radius: 6;-fx-padding: 6 12 6 12;-fx-cursor: hand;");
		HBox loadingBox = new HBox(10, spinner, loadingLabel, stopSearchButton);
		loadingBox.setAlignment(Pos.CENTER_LEFT);
		content.getChildren().setAll(headerLabel, loadingBox);
		setSearchBusy(true);
		ScrollPane scrollPane = new ScrollPane(content);
		scrollPane.setFitToWidth(true);
		searchTab.setContent(scrollPane);
		searchResultsTabPane.getSelectionModel().select(searchTab);
		refreshSearchCollectionsSplitPane();
		Tab currentSearchTab = searchTab;
		// Copied on the FX thread before the task starts, so the background thread never reads the
		// live set; paths already in the collection are left out of the results.
		Set<String> selectedSnapshot = new LinkedHashSet<>(
				collectionSelections.getOrDefault(activeCollectionTab, Collections.emptySet())
				);
		Task<Set<String>> searchTask = new Task<>() {
			@Override
			protected Set<String> call() {
				JSONArray results;

				// Only the Barcode and Filename search types query the server; any other type
				// finds nothing.
				if ("Barcode".equals(searchType)) {
					results = Core.getMetadata(sessionID, 1, searchValue);
				} else if ("Filename".equals(searchType)) {
					results = Core.getMetadata(sessionID, 0, searchValue);
				} else {
					results = new JSONArray();
				}

				Set<String> paths = new LinkedHashSet<>();

				// Each result is checked with a slide-info request before it is kept, so a search
				// can take one server call per hit. Cancellation is checked before each item and
				// returns what was collected so far.
				for (int i = 0; i < results.length(); i++) {
					if (isCancelled()) {
						return paths;
					}
					String path = results.getString(i);
					if (selectedSnapshot.contains(path)) {
						continue;
					}
					if (isValidSlidePath(path)) {
						paths.add(path);
					}
				}
				return paths;
			}
		};

		// Cancelling the task means the success handler does not run, so the tab is removed here
		// and the busy state lifted directly.
		stopSearchButton.setOnAction(e -> {
			searchTask.cancel();

			collectionSearchResults.remove(activeCollectionTab);
			collectionSearchTabs.remove(activeCollectionTab);
			searchResultsTabPane.getTabs().remove(currentSearchTab);

			if (searchResultsTabPane.getTabs().isEmpty()) {
				searchResultsTabPane.setVisible(false);
				searchResultsTabPane.setManaged(false);
				refreshSearchCollectionsSplitPane();
			}

			setSearchBusy(false);
		});
		// Runs on the FX thread after the search. The results go into collectionSearchResults, and
		// each card is built on a later pulse, so the header count appears before all cards are in
		// place.
		searchTask.setOnSucceeded(e -> {
			// This search's results replace those of an earlier search for the collection
			Set<String> foundPaths = new LinkedHashSet<>(searchTask.getValue());
			collectionSearchResults.put(activeCollectionTab, foundPaths);

			VBox resultsContainer = new VBox(10);
			headerLabel.setText("Search by " + searchType + ": " + searchValue + "\nFound: " + foundPaths.size() + " slides");

			for (String path : foundPaths) {
				Platform.runLater(() -> {
					Node card = createSearchResultCard(path, resultsContainer, foundPaths, headerLabel, searchType, searchValue);
					resultsContainer.getChildren().add(card);
				});
			}

			Button addAllButton = new Button("Add all to collection");
			stylePrimaryButton(addAllButton);
			addAllButton.setVisible(!foundPaths.isEmpty());
			addAllButton.setManaged(!foundPaths.isEmpty());

			// Adds every remaining result to the collection the search started from, pushes the
			// merged paths to the tree, rebuilds the selected tab's cards and closes the search
			// tab.
			addAllButton.setOnAction(evt -> {
				Set<String> paths =
						collectionSelections.getOrDefault(activeCollectionTab, new LinkedHashSet<>());

				paths.addAll(foundPaths);

				collectionSelections.put(activeCollectionTab, new LinkedHashSet<>(paths));

				updateSaveCollectionButtonVisibility(activeCollectionTab);
				restoreTreeSelectionForTab(activeCollectionTab);
				updateCurrentCollectionTab();

				collectionSearchResults.remove(activeCollectionTab);
				collectionSearchTabs.remove(activeCollectionTab);
				searchResultsTabPane.getTabs().remove(currentSearchTab);

				if (searchResultsTabPane.getTabs().isEmpty()) {
					searchResultsTabPane.setVisible(false);
					searchResultsTabPane.setManaged(false);
					refreshSearchCollectionsSplitPane();
				}
			});

			content.getChildren().setAll(headerLabel, addAllButton, resultsContainer);
			setSearchBusy(false);
		});

		searchTask.setOnFailed(e -> {
			headerLabel.setText("Search by " + searchType + ": " + searchValue + "\nSearch failed");
			Label searchErrorLabel = new Label("Search failed. Please check console.");
			searchErrorLabel.setStyle("-fx-text-fill: #e74c3c;-fx-font-weight: bold;");
			content.getChildren().setAll(headerLabel, searchErrorLabel);

			Throwable exception = searchTask.getException();

			if (exception != null) {
				exception.printStackTrace();
			}
			setSearchBusy(false);
		});

		Thread thread = new Thread(searchTask);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A path counts as a slide when the server returns slide info for it; any error counts as not
	 * a slide.
	 */
	private boolean isValidSlidePath(String path) {
	    try {
	        return Core.getSlideInfo(path, sessionID) != null;
	    } catch (Exception e) {
	        return false;
	    }
	}

	/**
	 * Fetches size, annotation count, UID, barcode and fingerprint on a daemon thread, then fills
	 * the card's labels and badges and the metadata cache on the FX thread. Each value has its own
	 * try, so one failed request leaves only its own default: "Size: error", "Annotations: 0" or
	 * an empty string.
	 */
	private void loadSlideCardDetailsAsync(
	        String path,
	        Label sizeLabel,
	        Label annotationsLabel,
	        BadgeRef uidBadge,
	        BadgeRef barcodeBadge,
	        BadgeRef fingerprintBadge) {

	    Task<Object[]> task = new Task<>() {
	        @Override
	        protected Object[] call() {
	            String sizeText = "Size: error";
	            String annotationsText = "Annotations: 0";

	            String uid = "";
	            String barcode = "";
	            String fingerprint = "";
	            
	            try {
	                Map<?, ?> info = Core.getSlideInfo(path, sessionID);

	                if (info != null) {
	                    Object physicalSize = info.get("PhysicalSize");

	                    if (physicalSize != null) {
	                        // PhysicalSize is parsed as a whole number of bytes; a non-numeric
	                        // value throws before the UID is read, so both the size and the UID
	                        // keep their defaults.
	                        long bytes = Long.parseLong(physicalSize.toString());
	                        sizeText = "Size: " + formatBytes(bytes);
	                    }

	                    Object uidValue = info.get("UID");

	                    if (uidValue != null) {
	                    	uid = uidValue.toString();
	                    }
	                }
	            } catch (Exception ignored) {
	            }

	            try {
	                JSONArray annotations = Core.getAnnotations(path, sessionID);

	                if (annotations != null) {
	                    annotationsText = "Annotations: " + annotations.length();
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	            try {
	            	barcode = Core.getBarcodeText(path, sessionID);
	            } catch (Exception ignored) {
	            }

	            try {
	            	fingerprint = Core.getFingerPrint(path, sessionID);
	            } catch (Exception ignored) {
	            }

	            return new Object[] { sizeText, annotationsText, uid, barcode, fingerprint };
	        }
	    };

	    task.setOnSucceeded(e -> {
	        Object[] result = task.getValue();

	        String sizeText = (String) result[0];
	        String annotationsText = (String) result[1];
	        String uid = (String) result[2];
	        String barcode = (String) result[3];
	        String fingerprint = (String) result[4];

	        stopAnimatingLabel(sizeLabel, sizeText);
	        stopAnimatingLabel(annotationsLabel, annotationsText);

	        uidBadge.value = uid;
	        barcodeBadge.value = barcode;
	        fingerprintBadge.value = fingerprint;

	        SearchSlideInfo info =
	                searchSlideInfoCache.computeIfAbsent(path, p -> new SearchSlideInfo());

	        info.sizeText = sizeText;
	        info.annotationsText = annotationsText;
	        info.uid = uid;
	        info.barcode = barcode;
	        info.fingerprint = fingerprint;
	    });

	    Thread thread = new Thread(task);
	    thread.setDaemon(true);
	    thread.start();
	}
	
	/**
	 * Holds a badge and its current value. The badge's handlers read value when hovered or
	 * clicked, so the async loader can fill it in later without rebuilding the badge.
	 */
	private static class BadgeRef {
	    HBox node;
	    String value = "";
	}
	
	/**
	 * Cached text for one slide; all fields start empty and are overwritten by whichever loader or
	 * JSON file supplies them.
	 */
	private static class SearchSlideInfo {
	    String sizeText = "";
	    String annotationsText = "";
	    String uid = "";
	    String barcode = "";
	    String fingerprint = "";
	}
	
	/**
	 * Keeps cache entries only for paths in some collection; metadata fetched for search results
	 * that were never added is dropped too.
	 */
	private void cleanupSlideInfoCache() {
	    Set<String> usedPaths = new HashSet<>();

	    for (Set<String> paths : collectionSelections.values()) {
	        usedPaths.addAll(paths);
	    }

	    searchSlideInfoCache.keySet().removeIf(path -> !usedPaths.contains(path));
	}
	
	/**
	 * Like createCopyBadge, but the value lives in the returned BadgeRef and may be filled after
	 * creation; until then hover, search and copy treat it as empty.
	 */
	private BadgeRef createAsyncBadge(String title) {
	    BadgeRef ref = new BadgeRef();

	    Label titleLabel = new Label(title);
	    Label searchButton = new Label("🔍");

	    HBox box = new HBox(6, titleLabel, searchButton);
	    box.setAlignment(Pos.CENTER);
	    box.setMinHeight(24);
	    box.setPrefHeight(24);

	    styleMetadataBadge(box);
	    styleMetadataText(titleLabel);
	    styleMetadataText(searchButton);

	    Popup[] hoverPopup = new Popup[1];

	    box.setOnMouseEntered(e -> {
	        String safeHoverValue = cleanCopyValue(ref.value);
	        if (safeHoverValue.isEmpty()) {
	            safeHoverValue = title + " is empty";
	        }
	        hoverPopup[0] = showHoverPopup(box, safeHoverValue);
	    });

	    box.setOnMouseExited(e -> {
	        if (hoverPopup[0] != null) {
	            hoverPopup[0].hide();
	            hoverPopup[0] = null;
	        }
	    });

	    searchButton.setOnMouseClicked(e -> {
	        String safeValue = cleanCopyValue(ref.value);

	        if (safeValue.isEmpty()) {
	            showCopyPopup(searchButton, title + " is empty", false);
	            return;
	        }

	        createSearchResultsTab(title, safeValue);
	    });

	    MenuItem copyItem = new MenuItem("Copy " + title);
	    ContextMenu contextMenu = new ContextMenu(copyItem);

	    box.setOnContextMenuRequested(e -> {
	        contextMenu.show(box, e.getScreenX(), e.getScreenY());
	    });

	    copyItem.setOnAction(e -> {
	        String safeValue = cleanCopyValue(ref.value);

	        if (safeValue.isEmpty()) {
	            showCopyPopup(searchButton, title + " is empty", false);
	            return;
	        }

	        copyTextToClipboard(safeValue, searchButton);
	        showCopyPopup(searchButton, title + ": " + safeValue + "\nCopied", true);
	    });

	    ref.node = box;
	    return ref;
	}
	
	/**
	 * Builds one card for a path: path label, open/info/copy icons, size and annotation badges,
	 * metadata badges, a thumbnail and a remove button. Cached metadata fills the badges at once
	 * and a background load then refreshes them. In collection mode the remove button also takes
	 * the path out of the selected tab.
	 */
	private Node createSlideCard(String path, boolean searchMode, VBox parentContainer) {
		HBox row = new HBox(8);
		// The path is stored as user data so refreshSlideCardStyles and updateSlideAnnotationCount
		// can find this card later.
		row.setUserData(path);
		applySlideCardStyle(row, path);

		Label pathLabel = new Label(path);
		pathLabel.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(pathLabel, Priority.ALWAYS);
		setUiClasses(pathLabel, "slide-path");
		if (slideCardsClickable) {
			pathLabel.getStyleClass().add("slide-path-clickable");
		}	
		pathLabel.setOnMouseClicked(e -> openSlideFromCollectionCard(path));

		Label openButton = createActionIcon("👁", "Open slide");
		openButton.setOnMouseClicked(e -> openSlideInBrowser(path));

		Label infoButton = createActionIcon("i", "Slide information");
		infoButton.setOnMouseClicked(e -> showSlideInfoPopup(path));

		Label copyButton = createActionIcon("⧉", "Copy path");
		copyButton.setOnMouseClicked(e -> copyPathToClipboard(path, copyButton));

		Label sizeLabel = createLoadingSizeLabel();
		Label annotationsLabel = createLoadingAnnotationsLabel();
		HBox filenameBadge = createCopyBadge("Filename", getFilenameFromPath(path));
		BadgeRef uidBadge = createAsyncPlainBadge("UID");
		BadgeRef barcodeBadge = createAsyncBadge("Barcode");
		BadgeRef fingerprintBadge = createAsyncPlainBadge("Fingerprint");
		// Of the cached values only the size text is applied to its label here; the annotation
		// count keeps animating until the background load finishes.
		SearchSlideInfo cachedInfo = searchSlideInfoCache.get(path);
		if (cachedInfo != null) {
		    if (cachedInfo.sizeText != null && !cachedInfo.sizeText.isBlank()) {
		        stopAnimatingLabel(sizeLabel, cachedInfo.sizeText);
		    }

		    uidBadge.value = cachedInfo.uid == null ? "" : cachedInfo.uid;
		    barcodeBadge.value = cachedInfo.barcode == null ? "" : cachedInfo.barcode;
		    fingerprintBadge.value = cachedInfo.fingerprint == null ? "" : cachedInfo.fingerprint;
		}
		loadSlideCardDetailsAsync(path, sizeLabel, annotationsLabel, uidBadge, barcodeBadge, fingerprintBadge);

		ImageView thumbnailView = new ImageView();
		try {
			String serverUrl = urlField.getText();
			// The thumbnail is requested from the server's thumbnail endpoint with the session and
			// the URL-encoded path, adding a "/" only if the server URL lacks one; the Image loads
			// in the background so building the card does not wait for it.
			String thumbnailUrl =
					serverUrl +
					(serverUrl.endsWith("/") ? "" : "/") +
					"thumbnail?sessionID=" +
					URLEncoder.encode(sessionID, StandardCharsets.UTF_8) +
					"&pathOrUid=" +
					URLEncoder.encode(path, StandardCharsets.UTF_8);

			thumbnailView.setImage(new Image(thumbnailUrl, true));
		} catch (Exception e) {
			e.printStackTrace();
		}

		thumbnailView.setFitWidth(48);
		thumbnailView.setFitHeight(48);
		thumbnailView.setPreserveRatio(true);
		addThumbnailHoverPreview(thumbnailView);
		StackPane thumbnailBox = new StackPane(thumbnailView);
		setUiClasses(thumbnailBox, "thumbnail-box");

		VBox textAndActions = new VBox(8);
		HBox actionsRow = new HBox(8);
		actionsRow.setAlignment(Pos.CENTER_LEFT);

		HBox buttonsBox = new HBox(6, openButton, infoButton, copyButton);
		buttonsBox.setPrefWidth(92);

		sizeLabel.setPrefWidth(115);
		annotationsLabel.setPrefWidth(130);
		actionsRow.getChildren().addAll(buttonsBox, sizeLabel, annotationsLabel, filenameBadge, barcodeBadge.node, uidBadge.node, fingerprintBadge.node);

		textAndActions.getChildren().addAll(
				pathLabel,
				actionsRow
				);

		HBox.setHgrow(textAndActions, Priority.ALWAYS);

		row.getChildren().addAll(
				textAndActions,
				thumbnailBox
				);

		// The remove icon sits in its own VBox at the end of the row and is fixed at 20 by 20
		// pixels.
		Label removeButton = createActionIcon(
				"×",
				searchMode ? "Remove from search results" : "Remove from collection"
				);

		VBox removeBox = new VBox(removeButton);
		
		row.getChildren().add(removeBox);
		removeButton.setMinSize(20, 20);
		removeButton.setPrefSize(20, 20);
		removeButton.setMaxSize(20, 20);
		setUiClasses(removeButton, "action-icon", "remove-icon");
		StackPane.setAlignment(removeButton, Pos.TOP_RIGHT);
		StackPane.setMargin(removeButton, new Insets(6, 72, 0, 0));

		// In collection mode the path is removed from a fresh copy of the selected tab's paths,
		// the cache is pruned, buttons are updated, the tab's cards are rebuilt and the new set is
		// pushed back to the tree page.
		removeButton.setOnMouseClicked(e -> {
			parentContainer.getChildren().remove(row);

			if (searchMode) {
				return;
			}

			Tab selectedTab = collectionsTabPane.getSelectionModel().getSelectedItem();

			if (selectedTab == null) {
				return;
			}

			Set<String> paths = new LinkedHashSet<>(
					collectionSelections.getOrDefault(selectedTab, Collections.emptySet())
					);

			paths.remove(path);
			collectionSelections.put(selectedTab, paths);
			cleanupSlideInfoCache();
			updateSaveCollectionButtonVisibility(selectedTab);
			updateSaveAllCollectionsButtonVisibility();
			updateCurrentCollectionTab();
			restoreTreeSelectionForTab(selectedTab);
		});

		return row;
	}
	
	/**
	 * Card for one search hit; like a collection card but with plain badges and separate loaders.
	 * Its remove button only affects the search results, and the shared foundPaths set keeps Add
	 * all and the header count in step.
	 */
	private Node createSearchResultCard(
			String path,
			VBox parentContainer,
			Set<String> foundPaths,
			Label headerLabel,
			String searchType,
			String searchValue) {

		HBox row = new HBox(8);
		row.setUserData(path);
		applySlideCardStyle(row, path);
		Label pathLabel = new Label(path);
		pathLabel.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(pathLabel, Priority.ALWAYS);

		Label openButton = createActionIcon("👁", "Open slide");
		openButton.setOnMouseClicked(e -> openSlideInBrowser(path));

		Label infoButton = createActionIcon("i", "Slide information");
		infoButton.setOnMouseClicked(e -> showSlideInfoPopup(path));

		Label copyButton = createActionIcon("⧉", "Copy path");
		copyButton.setOnMouseClicked(e -> copyPathToClipboard(path, copyButton));

		HBox buttonsBox = new HBox(6, openButton, infoButton, copyButton);

		Label sizeLabel = createLoadingSizeLabel();
		Label annotationsLabel = createLoadingAnnotationsLabel();
		HBox filenameBadge = createPlainBadge("Filename", getFilenameFromPath(path));
		BadgeRef uidBadge = createAsyncPlainBadge("UID");
		BadgeRef barcodeBadge = createAsyncPlainBadge("Barcode");
		BadgeRef fingerprintBadge = createAsyncPlainBadge("Fingerprint");
		loadSearchCardMetadataAsync(path, uidBadge, barcodeBadge, fingerprintBadge);
		
		sizeLabel.setPrefWidth(115);
		annotationsLabel.setPrefWidth(130);
		loadSearchCardDetailsAsync(path, sizeLabel, annotationsLabel);

		ImageView thumbnailView = new ImageView();

		try {
			String serverUrl = urlField.getText();
			String thumbnailUrl =
					serverUrl +
					(serverUrl.endsWith("/") ? "" : "/") +
					"thumbnail?sessionID=" +
					URLEncoder.encode(sessionID, StandardCharsets.UTF_8) +
					"&pathOrUid=" +
					URLEncoder.encode(path, StandardCharsets.UTF_8);

			thumbnailView.setImage(new Image(thumbnailUrl, true));
		} catch (Exception e) {
			e.printStackTrace();
		}

		thumbnailView.setFitWidth(48);
		thumbnailView.setFitHeight(48);
		thumbnailView.setPreserveRatio(true);
		addThumbnailHoverPreview(thumbnailView);
		StackPane thumbnailBox = new StackPane(thumbnailView);
		thumbnailBox.setStyle(
				"-fx-border-color: #d0d0d0;" +
						"-fx-border-width: 1;" +
						"-fx-background-color: white;" +
						"-fx-padding: 2;"
				);

		Label removeButton = createActionIcon("×", "Remove from search results");
		removeButton.setMinSize(20, 20);
		removeButton.setPrefSize(20, 20);
		removeButton.setMaxSize(20, 20);

		removeButton.setOnMouseClicked(e -> {
			foundPaths.remove(path);
			parentContainer.getChildren().remove(row);

			// When the last result is removed the whole search tab closes, and the loading label
			// is hidden once no search tab is left.
			if (foundPaths.isEmpty()) {
				Tab searchTab = searchResultsTabPane.getSelectionModel().getSelectedItem();
				// The collection whose search tab this is, not the collection selected now
				Tab collectionTab = collectionSearchTabs.entrySet().stream().filter(entry -> entry.getValue() == searchTab)
						.map(Map.Entry::getKey).findFirst().orElse(null);

				if (collectionTab != null) {
					collectionSearchResults.remove(collectionTab);
					collectionSearchTabs.remove(collectionTab);
				}

				if (searchTab != null) {
					searchResultsTabPane.getTabs().remove(searchTab);
				}

				if (searchResultsTabPane.getTabs().isEmpty()) {
					searchResultsTabPane.setVisible(false);
					searchResultsTabPane.setManaged(false);
					refreshSearchCollectionsSplitPane();
					hideFileLoadingLabel();
				}

				return;
			}

			headerLabel.setText("Search by " + searchType + ": " + searchValue + "\nFound: " + foundPaths.size() + " slides");
		});

		VBox textAndActions = new VBox(8);
		HBox actionsRow = new HBox(8);
		actionsRow.setAlignment(Pos.CENTER_LEFT);
		buttonsBox.setPrefWidth(92);
		actionsRow.getChildren().addAll(
				buttonsBox,
				sizeLabel,
				annotationsLabel,
				filenameBadge,
				barcodeBadge.node,
				uidBadge.node,
				fingerprintBadge.node
		);
		textAndActions.getChildren().addAll(
				pathLabel,
				actionsRow
		);
		HBox.setHgrow(textAndActions, Priority.ALWAYS);
		VBox removeBox = new VBox(removeButton);
		removeBox.setAlignment(Pos.TOP_RIGHT);
		row.getChildren().addAll(
				textAndActions,
				thumbnailBox,
				removeBox
		);

		return row;
	}
	
	/**
	 * Title-only badge whose value is filled later through the returned BadgeRef; it offers hover
	 * display and right-click copy but no search.
	 */
	private BadgeRef createAsyncPlainBadge(String title) {
		BadgeRef ref = new BadgeRef();
		Label titleLabel = new Label(title);
		HBox box = new HBox(6, titleLabel);
		box.setAlignment(Pos.CENTER);
		box.setMinHeight(24);
		box.setPrefHeight(24);
		styleMetadataBadge(box);
		styleMetadataText(titleLabel);

		Popup[] hoverPopup = new Popup[1];

		box.setOnMouseEntered(e -> {
			String safeHoverValue = cleanCopyValue(ref.value);
			if (safeHoverValue.isEmpty()) {
				safeHoverValue = title + " is empty";
			}
			hoverPopup[0] = showHoverPopup(box, safeHoverValue);
		});

		box.setOnMouseExited(e -> {
			if (hoverPopup[0] != null) {
				hoverPopup[0].hide();
				hoverPopup[0] = null;
			}
		});

		MenuItem copyItem = new MenuItem("Copy " + title);
		ContextMenu contextMenu = new ContextMenu(copyItem);

		box.setOnContextMenuRequested(e -> {
			contextMenu.show(box, e.getScreenX(), e.getScreenY());
		});

		copyItem.setOnAction(e -> {
			String safeValue = cleanCopyValue(ref.value);
			if (safeValue.isEmpty()) {
				showCopyPopup(titleLabel, title + " is empty", false);
				return;
			}
			copyTextToClipboard(safeValue, titleLabel);
			showCopyPopup(titleLabel, title + ": " + safeValue + "\nCopied", true);
		});
		ref.node = box;
		return ref;
	}

	private void styleBackToRootButton(Button button) {
		setUiClasses(button, "back-root-button");
	}

	private void stylePrimaryButton(Button button) {
		setUiClasses(button, "histo-button", "primary-button");
	}

	private void styleSecondaryButton(Button button) {
		setUiClasses(button, "histo-button", "secondary-button");
	}

	/**
	 * Uses the same classes as stylePrimaryButton, so save buttons look like primary buttons.
	 */
	private void styleSuccessButton(Button button) {
		setUiClasses(button, "histo-button", "primary-button");
	}

	private void styleAccentButton(Button button) {
		setUiClasses(button, "histo-button", "accent-button");
	}

    /**
     * Size badge that shows "Size: " with animated dots until stopAnimatingLabel gives its final
     * text; it ignores the mouse so clicks reach the card.
     */
    private Label createLoadingSizeLabel() {
        Label label = createAnimatedLoadingLabel("Size: ");
        label.setMinHeight(24);
        label.setPrefHeight(24);
        label.setPrefWidth(115);
        label.setMinWidth(115);
        label.setAlignment(Pos.CENTER);
        label.setMouseTransparent(true);
        styleSizeBadge(label);
        return label;
    }

    /**
     * Annotation-count badge with the same animation; the annotation-badge class is what
     * updateAnnotationLabelInside searches for later.
     */
    private Label createLoadingAnnotationsLabel() {
        Label label = createAnimatedLoadingLabel("Annotations: ");
        label.setMinHeight(24);
        label.setPrefHeight(24);
        label.setPrefWidth(130);
        label.setMinWidth(130);
        label.setAlignment(Pos.CENTER);
        label.setMouseTransparent(true);
        styleAnnotationBadge(label);
        return label;
    }

    /**
     * Fetches UID, barcode and fingerprint for a search card on a daemon thread and stores them in
     * the badges and the cache; each request failing leaves an empty string.
     */
    private void loadSearchCardMetadataAsync(
            String path,
            BadgeRef uidBadge,
            BadgeRef barcodeBadge,
            BadgeRef fingerprintBadge) {

        Task<String[]> task = new Task<>() {
            @Override
            protected String[] call() {
                String uid = "";
                String barcode = "";
                String fingerprint = "";

                try {
                    Map<?, ?> info = Core.getSlideInfo(path, sessionID);

                    if (info != null && info.get("UID") != null) {
                        uid = info.get("UID").toString();
                    }
                } catch (Exception ignored) {
                }

                try {
                    barcode = Core.getBarcodeText(path, sessionID);
                } catch (Exception ignored) {
                }

                try {
                    fingerprint = Core.getFingerPrint(path, sessionID);
                } catch (Exception ignored) {
                }

                return new String[]{uid, barcode, fingerprint};
            }
        };

        task.setOnSucceeded(e -> {
            String[] result = task.getValue();
            uidBadge.value = result[0];
            barcodeBadge.value = result[1];
            fingerprintBadge.value = result[2];
            SearchSlideInfo info =
                    searchSlideInfoCache.computeIfAbsent(path, p -> new SearchSlideInfo());
            info.uid = result[0];
            info.barcode = result[1];
            info.fingerprint = result[2];
        });

        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fetches size and annotation count for a search card. A null slide info throws inside the
     * try, leaving "Size: error". Results also go into the cache, so adding the slide to a
     * collection can reuse them.
     */
    private void loadSearchCardDetailsAsync(
            String path,
            Label sizeLabel,
            Label annotationsLabel) {

        Task<String[]> task = new Task<>() {
            @Override
            protected String[] call() {
                String sizeText = "Size: error";
                String annotationsText = "Annotations: 0";

                try {
                    Map<?, ?> info = Core.getSlideInfo(path, sessionID);
                    Object physicalSize = info.get("PhysicalSize");

                    if (physicalSize != null) {
                        long bytes = Long.parseLong(physicalSize.toString());
                        sizeText = "Size: " + formatBytes(bytes);
                    }
                } catch (Exception ignored) {
                }

                try {
                    JSONArray annotations = Core.getAnnotations(path, sessionID);

                    if (annotations != null) {
                        annotationsText = "Annotations: " + annotations.length();
                    }
                } catch (Exception ignored) {
                }

                return new String[]{sizeText, annotationsText};
            }
        };

        task.setOnSucceeded(e -> {
            String[] result = task.getValue();
            stopAnimatingLabel(sizeLabel, result[0]);
            stopAnimatingLabel(annotationsLabel, result[1]);

            SearchSlideInfo info =
                    searchSlideInfoCache.computeIfAbsent(path, p -> new SearchSlideInfo());
            info.sizeText = result[0];
            info.annotationsText = result[1];
        });

        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

	/**
	 * Shows a message 55 px above the source label, blue for success and red for failure, for 3 s
	 * or until the next outside click.
	 */
	private void showCopyPopup(Label source, String message, boolean success) {
		Popup popup = new Popup();

		Label label = new Label(message);
		label.setStyle(
				"-fx-text-fill: white;" +
						"-fx-font-weight: bold;" +
						"-fx-font-size: 12px;"
				);

		StackPane box = new StackPane(label);
		box.setStyle(
				"-fx-background-color: " + (success ? "#2f80ed" : "#e74c3c") + ";" +
						"-fx-background-radius: 6;" +
						"-fx-padding: 10;"
				);

		popup.getContent().add(box);
		popup.setAutoHide(true);

		Point2D point = source.localToScreen(0, -55);
		popup.show(source, point.getX(), point.getY());

		PauseTransition delay = new PauseTransition(Duration.seconds(3));
		delay.setOnFinished(e -> popup.hide());
		delay.play();
	}
	
	/**
	 * Shows a value 55 px above the node and returns the popup. Auto-hide is off, so the caller
	 * must hide it, which the badges do when the mouse leaves.
	 */
	private Popup showHoverPopup(Node source, String value) {
		Popup popup = new Popup();

		Label label = new Label(value);
		label.setStyle(
				"-fx-text-fill: white; " +
						"-fx-font-weight: bold; " +
						"-fx-font-size: 12px;"
				);

		StackPane box = new StackPane(label);
		box.setStyle(
				"-fx-background-color: #444444; " +
						"-fx-background-radius: 6; " +
						"-fx-padding: 10;"
				);

		popup.getContent().add(box);
		popup.setAutoHide(false);

		Point2D point = source.localToScreen(0, -55);
		popup.show(source, point.getX(), point.getY());

		return popup;
	}

	/**
	 * Puts the text on the system clipboard and shows a check mark on the button for 3 s.
	 */
	private void copyTextToClipboard(String text, Label copyButton) {
		ClipboardContent content = new ClipboardContent();
		content.putString(text);
		Clipboard.getSystemClipboard().setContent(content);

		// Taken from the first click: a click while the check mark shows would keep the mark
		String originalText = (String) copyButton.getProperties().computeIfAbsent("copyText", key -> copyButton.getText());

		copyButton.setText("✓");

		PauseTransition delay = new PauseTransition(Duration.seconds(3));
		delay.setOnFinished(e -> copyButton.setText(originalText));
		delay.play();
	}

	/**
	 * Copies the path and, for 3 s, shows a check mark with a "Copied" tooltip; afterwards the
	 * tooltip is always reset to "Copy path".
	 */
	private void copyPathToClipboard(String path, Label copyButton) {
		ClipboardContent content = new ClipboardContent();
		content.putString(path);
		Clipboard.getSystemClipboard().setContent(content);

		// Taken from the first click: a click while the check mark shows would keep the mark
		String originalText = (String) copyButton.getProperties().computeIfAbsent("copyText", key -> copyButton.getText());

		copyButton.setText("✓");
		copyButton.setTooltip(new Tooltip("Copied"));

		PauseTransition delay =
				new PauseTransition(Duration.seconds(3));

		delay.setOnFinished(e -> {
			copyButton.setText(originalText);
			copyButton.setTooltip(new Tooltip("Copy path"));
		});

		delay.play();
	}

	/**
	 * Fixed 24 by 24 pixel icon label with a tooltip; the action-icon class supplies its look in
	 * each theme.
	 */
	private Label createActionIcon(String text, String tooltipText) {
		Label label = new Label(text);
		label.setMinSize(24, 24);
		label.setPrefSize(24, 24);
		label.setMaxSize(24, 24);
		label.setAlignment(Pos.CENTER);
		label.setTooltip(new Tooltip(tooltipText));
		setUiClasses(label, "action-icon");
		return label;
	}

	/**
	 * Trims the value and drops one pair of surrounding square brackets, as in a value printed
	 * from a list. Example: "  [ABC123] " → "[ABC123]" → "ABC123". Null becomes an empty string,
	 * which callers treat as empty.
	 */
	private String cleanCopyValue(String value) {
		if (value == null) {
			return "";
		}

		String cleaned = value.trim();

		if (cleaned.startsWith("[") && cleaned.endsWith("]")) {
			cleaned = cleaned.substring(1, cleaned.length() - 1);
		}

		return cleaned.trim();
	}

	/**
	 * Builds a size label by fetching slide info synchronously on the calling thread: "Size:
	 * unknown" when the size is missing, "Size: error" on any failure.
	 */
	private Label createSizeLabel(String path) {
		Label label = new Label("Size: ...");
		label.setMinHeight(24);
		label.setPrefHeight(24);

		label.setStyle(
				"-fx-background-color: #eef6ff;" +
						"-fx-border-color: transparent;" +
						"-fx-background-radius: 10;" +
						"-fx-font-size: 11px;" +
						"-fx-font-weight: bold;" +
						"-fx-text-fill: #24527a;" +
						"-fx-padding: 3 9 3 9;" +
						"-fx-alignment: center;"
				);

		label.setAlignment(Pos.CENTER);
		label.setMouseTransparent(true);

		try {
			Map<?, ?> info = Core.getSlideInfo(path, sessionID);

			Object physicalSize = info.get("PhysicalSize");

			if (physicalSize != null) {
				long bytes = Long.parseLong(physicalSize.toString());
				label.setText("Size: " + formatBytes(bytes));
			} else {
				label.setText("Size: unknown");
			}

		} catch (Exception e) {
			label.setText("Size: error");
		}

		return label;
	}
	
	/**
	 * Builds an annotation-count label synchronously; a null array shows 0 and a failure shows
	 * "Annotations: error".
	 */
	private Label createAnnotationsLabel(String path) {
		Label label = new Label("Annotations: ...");
		label.setMinHeight(24);
		label.setPrefHeight(24);

		label.setMouseTransparent(true);
		label.setAlignment(Pos.CENTER);

		label.setStyle(
				"-fx-background-color: #f3f0ff;" +
						"-fx-border-color: transparent;" +
						"-fx-background-radius: 10;" +
						"-fx-font-size: 11px;" +
						"-fx-font-weight: bold;" +
						"-fx-text-fill: #5b3f9c;" +
						"-fx-padding: 3 9 3 9;" +
						"-fx-alignment: center;"
				);

		try {
			JSONArray annotations = Core.getAnnotations(path, sessionID);

			if (annotations != null) {
				label.setText("Annotations: " + annotations.length());				
			} else {
				label.setText("Annotations: 0");				
			}

		} catch (Exception e) {
			label.setText("Annotations: error");
		}

		return label;
	}

	/**
	 * Picks the largest binary unit that is at least 1 and prints two decimals in the default
	 * locale. Example: 1,572,864 bytes → 1536 KB → 1.5 MB → "1.50 MB"; 512 bytes stays "512 B".
	 */
	private String formatBytes(long bytes) {
		double kb = bytes / 1024.0;
		double mb = kb / 1024.0;
		double gb = mb / 1024.0;

		if (gb >= 1.0) {
			return String.format("%.2f GB", gb);
		}

		if (mb >= 1.0) {
			return String.format("%.2f MB", mb);
		}

		if (kb >= 1.0) {
			return String.format("%.2f KB", kb);
		}

		return bytes + " B";
	}
	
	/**
	 * Shows every slide-info entry in a scrollable dialog, with Height and Width first and the
	 * other keys after them in the map's own order. A missing Height or Width still gets a block
	 * showing "null". Any failure is only printed, so no dialog appears.
	 */
	private void showSlideInfoPopup(String path) {
		try {
			Map<?, ?> info = Core.getSlideInfo(path, sessionID);
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("Slide information");
			alert.setHeaderText(path);

			VBox container = new VBox(8);
			container.setPadding(new Insets(12));
			container.setStyle(currentTheme == UiTheme.DARK ? "-fx-background-color: #20262e;" : "-fx-background-color: white;");

			List<String> orderedKeys = new ArrayList<>();
			orderedKeys.add("Height");
			orderedKeys.add("Width");

			for (Object key : info.keySet()) {
				String keyText = key.toString();

				if (!orderedKeys.contains(keyText)) {
					orderedKeys.add(keyText);
				}
			}

			for (String key : orderedKeys) {
				VBox block = new VBox(4);
				block.setStyle(
						"-fx-background-color: #f6f8fa;" +
								"-fx-background-radius: 8;" +
								"-fx-padding: 8;"
						);

				Label keyLabel = new Label(key);
				keyLabel.setStyle(
						"-fx-font-weight: bold;" +
								"-fx-text-fill: #24527a;" +
								"-fx-font-size: 12px;"
						);

				TextArea valueArea = new TextArea(String.valueOf(info.get(key)));
				valueArea.setWrapText(true);
				valueArea.setEditable(false);
				valueArea.setFocusTraversable(false);
				if (currentTheme == UiTheme.DARK) {
					valueArea.setStyle(
							"-fx-text-fill: #dce3ea;" +
							"-fx-font-size: 12px;" +
							"-fx-background-color: #20262e;" +
							"-fx-control-inner-background: #20262e;"
							);
				} else {
					valueArea.setStyle(
							"-fx-text-fill: #222222;" +
							"-fx-font-size: 12px;" +
							"-fx-background-color: transparent;" +
							"-fx-control-inner-background: transparent;"
							);
				}

				valueArea.setPrefRowCount(2);

				block.getChildren().addAll(keyLabel, valueArea);
				container.getChildren().add(block);
			}

			ScrollPane scrollPane = new ScrollPane(container);
			scrollPane.setFitToWidth(true);
			scrollPane.setPrefWidth(820);
			scrollPane.setPrefHeight(560);

			alert.getDialogPane().setContent(scrollPane);
			alert.showAndWait();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * URL-encodes a fragment parameter, turning null into an empty string and spaces into "+".
	 */
	private static String enc(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	/**
	 * Like enc but with spaces as "%20": "a b" becomes "a+b" and then "a%20b". A literal "+" was
	 * already encoded as "%2B", so it is not affected. A null value is not allowed here.
	 */
	private String encodeUrlParam(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8)
				.replace("+", "%20");
	}

	/**
	 * Opens the server's web viewer for the slide in the system browser, passing the session and
	 * path as query parameters.
	 */
	private void openSlideInBrowser(String path) {
		try {
			String serverUrl = urlField.getText();

			String viewerUrl =
					serverUrl +
					(serverUrl.endsWith("/") ? "" : "/") +
					"Viewer/index.htm" +
					"?sessionID=" + encodeUrlParam(sessionID) +
					"&pathOrUid=" + encodeUrlParam(path);

			Desktop.getDesktop().browse(new URI(viewerUrl));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared status label used by many messages; each call starts its own 3 s timer, so an earlier
	 * timer may clear a later message early.
	 */
	private void showCollectionWarning(String message) {
		collectionWarningLabel.setText(message);
		collectionWarningLabel.setVisible(true);
		collectionWarningLabel.setManaged(true);

		PauseTransition delay = new PauseTransition(Duration.seconds(3));
		delay.setOnFinished(e -> {
			collectionWarningLabel.setText("");
			collectionWarningLabel.setVisible(false);
			collectionWarningLabel.setManaged(false);
		});
		delay.play();
	}

	/**
	 * Shows the thumbnail's own image at up to 280 by 280 pixels in a popup placed 300 px left of
	 * and 100 px above the thumbnail while the mouse is over it; nothing shows until the image
	 * exists.
	 */
	private void addThumbnailHoverPreview(ImageView thumbnailView) {
		Popup previewPopup = new Popup();

		ImageView largePreview = new ImageView();
		largePreview.setFitWidth(280);
		largePreview.setFitHeight(280);
		largePreview.setPreserveRatio(true);
		largePreview.setStyle("-fx-background-color: white;");

		StackPane previewBox = new StackPane(largePreview);
		previewBox.setStyle(
				"-fx-background-color: white;" +
						"-fx-padding: 8;" +
						"-fx-border-color: #999999;" +
						"-fx-border-width: 1;" +
						"-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.35), 12, 0, 0, 4);"
				);

		previewPopup.getContent().add(previewBox);
		previewPopup.setAutoHide(true);

		thumbnailView.setOnMouseEntered(e -> {
			if (thumbnailView.getImage() == null) {
				return;
			}

			largePreview.setImage(thumbnailView.getImage());

			Point2D point = thumbnailView.localToScreen(-300, -100);
			previewPopup.show(thumbnailView, point.getX(), point.getY());
		});

		thumbnailView.setOnMouseExited(e -> previewPopup.hide());
	}

	/**
	 * Returns the text after the last "/". Example: "Root/folder/slide.svs" → "slide.svs"; a path
	 * ending in "/" or holding no "/" comes back whole, and null or blank gives an empty string.
	 */
	private String getFilenameFromPath(String path) {
		if (path == null || path.isBlank()) {
			return "";
		}

		int index = path.lastIndexOf("/");

		if (index >= 0 && index < path.length() - 1) {
			return path.substring(index + 1);
		}

		return path;
	}

	/**
	 * Saves the URL and username as on window close, then hides the window.
	 */
	@FXML
	private void handleCancel() {
		handleWindowClosingWithoutLogin();
		cancelButton.getScene().getWindow().hide();
	}

	@FXML
	private void handleAddCollection() {
		handleAddCollection(true);
	}

	/**
	 * Loads every .json file in the collections folder, sorted by file name, so tabs appear in
	 * that order. Each load selects its tab, so the last file loaded ends up selected.
	 */
	private void loadSavedCollections() {
		initializeCollectionsDirectory();

		try {
			File[] files = collectionsDirectory.toFile().listFiles((dir, name) ->
			name.toLowerCase().endsWith(".json")
					);

			if (files == null || files.length == 0) {
				return;
			}

			Arrays.sort(files, Comparator.comparing(File::getName));

			for (File file : files) {
				loadCollectionFromJson(file);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores one collection file. Files without format "qpath-collection", without a server URL,
	 * saved for another server, or lacking a slides array are skipped. The paths become a new tab
	 * and the stored metadata fills the cache, so cards can show values before the server answers.
	 */
	private void loadCollectionFromJson(File file) {
		try {
			JSONObject root = new JSONObject(Files.readString(file.toPath()));

			if (!"qpath-collection".equals(root.optString("format"))) {
				return;
			}

			String savedServerUrl = root.optString("serverUrl", "");
			String currentServerUrl = normalizeServerUrl(urlField.getText());

			if (savedServerUrl.isBlank()) {
				return;
			}

			// Only collections saved for the current server are restored
			if (!normalizeServerUrl(savedServerUrl).equals(currentServerUrl)) {
				return;
			}

			// The stored name wins; otherwise the file name without ".json" is used.
			// createCollectionTab may still add a suffix, so a second file named "Set" opens as
			// "Set (2)".
			String collectionName = root.optString("collectionName", file.getName().replace(".json", ""));
			JSONArray slides = root.optJSONArray("slides");

			if (slides == null) {
				return;
			}

			// The tab is remembered with this file so that renaming or closing it later moves or
			// deletes the same file.
			Tab collectionTab = createCollectionTab(collectionName, false);
			collectionJsonFiles.put(collectionTab, file.toPath());

			Set<String> paths = new LinkedHashSet<>();

			for (int i = 0; i < slides.length(); i++) {
				JSONObject slide = slides.getJSONObject(i);
				String path = slide.optString("path", "");

				if (path.isBlank()) {
					continue;
				}

				paths.add(path);

				SearchSlideInfo info =
						searchSlideInfoCache.computeIfAbsent(path, p -> new SearchSlideInfo());

				info.sizeText = slide.optString("sizeText", "");
				info.annotationsText = slide.optString("annotationsText", "");
				info.uid = slide.optString("uid", "");
				info.barcode = slide.optString("barcode", "");
				info.fingerprint = slide.optString("fingerprint", "");
			}

			collectionSelections.put(collectionTab, paths);

			collectionsTabPane.getSelectionModel().select(collectionTab);

			selectedSlidePaths.clear();
			selectedSlidePaths.addAll(paths);

			updateCurrentCollectionTab();

			updateSaveCollectionButtonVisibility(collectionTab);
			updateSaveAllCollectionsButtonVisibility();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the tab's file to the name derived from its new title and rewrites its content.
	 * Files.move fails when the target exists, and the error is only printed, leaving the tab
	 * linked to its old file. A tab without a file has nothing to move.
	 */
	private void renameCollectionJsonFile(Tab collectionTab, String oldName, String newName) {
		if (collectionTab == null || newName == null || newName.isBlank()) {
			return;
		}

		Path oldFile = collectionJsonFiles.get(collectionTab);

		if (oldFile == null) {
			return;
		}

		Path newFile = collectionsDirectory.resolve(sanitizeFileName(newName) + ".json");

		if (oldFile.equals(newFile)) {
			return;
		}

		try {
			Files.move(oldFile, newFile);
			collectionJsonFiles.put(collectionTab, newFile);
			saveCollectionToJson(collectionTab);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes every tab that has paths and reports how many were saved; empty tabs are skipped
	 * without a warning.
	 */
	@FXML
	private void handleSaveAllCollections() {
		if (collectionsTabPane.getTabs().isEmpty()) {
			showCollectionWarning("No collections to save");
			return;
		}

		int savedCount = 0;

		for (Tab tab : collectionsTabPane.getTabs()) {
			if (collectionSelections.getOrDefault(tab, Collections.emptySet()).isEmpty()) {
				continue;
			}

			saveCollectionToJson(tab);
			savedCount++;
		}

		if (savedCount == 0) {
			showCollectionWarning("No collections with slides to save");
		} else {
			showCollectionWarning("Saved collections: " + savedCount);
		}
	}

	/**
	 * Writes the tab's paths and cached metadata to "<sanitized tab name>.json" in the collections
	 * folder. The format and serverUrl fields must match what loadCollectionFromJson checks, or
	 * the file will not be restored. An empty tab is not written.
	 */
	private void saveCollectionToJson(Tab collectionTab) {
		if (collectionTab == null) {
			return;
		}

		Set<String> paths = collectionSelections.getOrDefault(collectionTab, Collections.emptySet());

		if (paths.isEmpty()) {
			showCollectionWarning("Collection is empty");
			return;
		}

		initializeCollectionsDirectory();

		JSONObject root = new JSONObject();
		root.put("format", "qpath-collection");
		root.put("version", 1);
		root.put("collectionName", collectionTab.getText());
		// Stored without trailing slashes, matching how loadCollectionFromJson compares it with
		// the current URL.
		root.put("serverUrl", normalizeServerUrl(urlField.getText()));
		root.put("savedAt", LocalDateTime.now().toString());

		JSONArray slides = new JSONArray();

		for (String path : paths) {
			JSONObject slide = new JSONObject();

			slide.put("path", path);
			slide.put("filename", getFilenameFromPath(path));

			SearchSlideInfo info = searchSlideInfoCache.get(path);

			if (info != null) {
				slide.put("sizeText", info.sizeText == null ? "" : info.sizeText);
				slide.put("annotationsText", info.annotationsText == null ? "" : info.annotationsText);
				slide.put("uid", info.uid == null ? "" : info.uid);
				slide.put("barcode", info.barcode == null ? "" : info.barcode);
				slide.put("fingerprint", info.fingerprint == null ? "" : info.fingerprint);
			} else {
				slide.put("sizeText", "");
				slide.put("annotationsText", "");
				slide.put("uid", "");
				slide.put("barcode", "");
				slide.put("fingerprint", "");
			}

			slides.put(slide);
		}

		root.put("slides", slides);

		Path filePath = collectionsDirectory.resolve(sanitizeFileName(collectionTab.getText()) + ".json");

		try (FileWriter writer = new FileWriter(filePath.toFile())) {
			writer.write(root.toString(2));
			collectionJsonFiles.put(collectionTab, filePath);
			showCollectionWarning("Collection saved: " + filePath);

		} catch (Exception e) {
			showCollectionWarning("Failed to save collection");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Trims the URL and removes every trailing "/", so addresses differing only in final slashes
	 * compare equal. Example: " host/core// " → "host/core".
	 */
	private String normalizeServerUrl(String value) {
		if (value == null) {
			return "";
		}

		String normalized = value.trim();

		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}

		return normalized;
	}


	/**
	 * Turns a collection name into a file name by replacing characters Windows forbids with "_"
	 * and runs of whitespace with one "_". Example: "My set: v1/2" → "My set_ v1_2" →
	 * "My_set__v1_2". Null or blank gives "collection".
	 */
	private String sanitizeFileName(String value) {
		if (value == null || value.isBlank()) {
			return "collection";
		}

		return value
				.replaceAll("[\\\\/:*?\"<>|]", "_")
				.replaceAll("\\s+", "_")
				.trim();
	}
	
	/**
	 * Returns the trimmed name, or the first free "name (n)" starting at 2, comparing against
	 * every other tab's trimmed title. Example: with "Set" and "Set (2)" taken, "Set" becomes "Set
	 * (3)". ignoredTab is left out so a tab keeps its own name when renamed.
	 */
	private String makeUniqueCollectionName(String requestedName, Tab ignoredTab) {
		String baseName = requestedName;

		if (baseName == null || baseName.isBlank()) {
			baseName = "Collection";
		}

		baseName = baseName.trim();

		Set<String> existingNames = new HashSet<>();

		for (Tab tab : collectionsTabPane.getTabs()) {
			if (tab == ignoredTab) {
				continue;
			}

			String tabName = tab.getText();

			if (tabName != null && !tabName.isBlank()) {
				existingNames.add(tabName.trim());
			}
		}

		if (!existingNames.contains(baseName)) {
			return baseName;
		}

		int counter = 2;

		while (existingNames.contains(baseName + " (" + counter + ")")) {
			counter++;
		}

		return baseName + " (" + counter + ")";
	}

	/**
	 * Creates and selects a collection tab with a unique name, an empty path set, a tree baseline,
	 * a context-menu rename, a content area and a hidden save button, registering it in the
	 * per-tab maps that its close handler later clears.
	 */
	private Tab createCollectionTab(String collectionName, boolean startRenameMode) {
		collectionName = makeUniqueCollectionName(collectionName, null);
		Tab collectionTab = new Tab(collectionName);
		collectionTab.setClosable(true);
		collectionSelections.put(collectionTab, new LinkedHashSet<>());
		// While embedded in QuPath the baseline is empty; otherwise slides already checked in the
		// tree are recorded so they are not counted as part of this tab.
		collectionTreeBaselines.put(collectionTab, new LinkedHashSet<>(embeddedInQuPath ? Set.of() : currentTreeSelection));

		// Closing a tab deletes its saved JSON file, then removes the tab from every per-tab map
		// and closes its search tab.
		collectionTab.setOnClosed(e -> {
		    Path jsonFile = collectionJsonFiles.remove(collectionTab);

		    if (jsonFile != null) {
		        try {
		            Files.deleteIfExists(jsonFile);
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		    }
		    collectionSelections.remove(collectionTab);
		    collectionTreeBaselines.remove(collectionTab);
		    collectionSearchResults.remove(collectionTab);

		    Tab searchTab = collectionSearchTabs.remove(collectionTab);

		    if (searchTab != null) {
		        searchResultsTabPane.getTabs().remove(searchTab);
		    }

		    collectionSaveButtons.remove(collectionTab);

		    // Deferred to the next pulse so the closed tab has already left the tab list; only
		    // when no tab is left are the tree, the loading label and the collection buttons
		    // reset.
		    Platform.runLater(() -> {
		        if (collectionsTabPane.getTabs().isEmpty()) {
		            selectedSlidePaths.clear();
		            currentTreeSelection.clear();
		            hideFileLoadingLabel();
		            reloadTreeEmpty();
		            saveAllCollectionsButton.setVisible(false);
		            saveAllCollectionsButton.setManaged(false);
		            openCollectionsQuPathButton.setVisible(false);
		            openCollectionsQuPathButton.setManaged(false);

		            if (searchResultsTabPane.getTabs().isEmpty()) {
		                searchResultsTabPane.setVisible(false);
		                searchResultsTabPane.setManaged(false);
		                refreshSearchCollectionsSplitPane();
		            }
		        }
		    });

		    updateSaveAllCollectionsButtonVisibility();
		});
		
		// Selecting a tab refreshes the tree with that tab's paths.
		collectionTab.setOnSelectionChanged(e -> {
			if (collectionTab.isSelected()) {
				restoreTreeSelectionForTab(collectionTab);
			}
		});
		
		// In rename mode the tab shows an editable field; Enter or losing focus applies a
		// non-empty name made unique against the other tabs, while an empty entry keeps the field
		// showing.
		if (startRenameMode) {
			TextField tabNameField = new TextField(collectionName);
			tabNameField.setPrefWidth(120);
			tabNameField.selectAll();

			collectionTab.setText(null);
			collectionTab.setGraphic(tabNameField);

			tabNameField.setOnAction(e -> {
				String newName = tabNameField.getText().trim();
				if (!newName.isEmpty()) {
					newName = makeUniqueCollectionName(newName, collectionTab);
					collectionTab.setText(newName);
					collectionTab.setGraphic(null);
				}
			});

			tabNameField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
				if (!isFocused) {
					String newName = tabNameField.getText().trim();
					if (!newName.isEmpty()) {
						newName = makeUniqueCollectionName(newName, collectionTab);
						collectionTab.setText(newName);
						collectionTab.setGraphic(null);
					}
				}
			});
		}

		MenuItem renameItem = new MenuItem("Rename");
		ContextMenu tabContextMenu = new ContextMenu(renameItem);

		renameItem.setOnAction(e -> startRenameCollectionTab(collectionTab));

		collectionTab.setContextMenu(tabContextMenu);

		VBox content = new VBox(10);
		content.setStyle("-fx-padding: 12;");

		ScrollPane scrollPane = new ScrollPane(content);
		setUiClasses(scrollPane, "histo-content-scroll");
		setUiClasses(content, "histo-content-box");
		scrollPane.setFitToWidth(true);
		collectionTab.setContent(scrollPane);
		
		Button saveButton = new Button("Save Collection");
		stylePrimaryButton(saveButton);
		saveButton.setVisible(false);
		saveButton.setManaged(false);
		saveButton.setOnAction(e -> saveCollectionToJson(collectionTab));

		collectionSaveButtons.put(collectionTab, saveButton);
		HBox saveButtonRow = new HBox(saveButton);
		saveButtonRow.setAlignment(Pos.CENTER_RIGHT);
		saveButtonRow.setMaxWidth(Double.MAX_VALUE);
		content.getChildren().add(saveButtonRow);
		
		collectionsTabPane.getTabs().add(collectionTab);
		updateSaveAllCollectionsButtonVisibility();
		collectionsTabPane.getSelectionModel().select(collectionTab);

		return collectionTab;
	}

	/**
	 * Builds the default name from a running counter and the current date and time formatted as
	 * "yyyy-MM-dd HH-mm", then creates the tab.
	 */
	private void handleAddCollection(boolean startRenameMode) {
		collectionCounter++;

		String collectionName =
				"Collection " + collectionCounter + " - " +
						LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm"));

		createCollectionTab(collectionName, false);
	}

	/**
	 * Clears the selection and selects the tab again on the next pulse, so selection handlers fire
	 * even when the tab was already selected.
	 */
	private void simulateCollectionTabClick(Tab tab) {
		if (tab == null) {
			return;
		}

		collectionsTabPane.getSelectionModel().clearSelection();

		Platform.runLater(() ->
		collectionsTabPane.getSelectionModel().select(tab)
				);
	}

	/**
	 * Unchecks every slide in the tree page through its setCheckedSlidesFromJava function, if the
	 * page defines it. It does nothing while embedded in QuPath or before the page has loaded.
	 */
	private void clearTreeSelectionSafely() {
		if (embeddedInQuPath) {
			return;
		}
		if (treeWebView != null && treePageReady) {
			try {
				treeWebView.getEngine().executeScript(
						"if (typeof window.setCheckedSlidesFromJava === 'function') {" +
								"window.setCheckedSlidesFromJava('[]');" +
								"}"
						);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes both selection sets equal to the tab's paths and, while embedded, reloads the tree
	 * page so its checkboxes match the tab.
	 */
	private void restoreTreeSelectionForTab(Tab collectionTab) {
		if (collectionTab == null) {
			return;
		}

		Set<String> paths = collectionSelections.getOrDefault(collectionTab, Collections.emptySet());

		selectedSlidePaths.clear();
		selectedSlidePaths.addAll(paths);

		currentTreeSelection.clear();
		currentTreeSelection.addAll(paths);

		if (embeddedInQuPath) {
			reloadTreeForCollection(collectionTab);
		}
	}
	
	/**
	 * Replaces the tab's title with a text field holding the current name and focuses it on the
	 * next pulse; Enter or focus loss finishes the rename.
	 */
	private void startRenameCollectionTab(Tab collectionTab) {
		String currentName = collectionTab.getText();

		TextField tabNameField = new TextField(currentName);
		tabNameField.setPrefWidth(120);
		tabNameField.selectAll();

		collectionTab.setText(null);
		collectionTab.setGraphic(tabNameField);

		tabNameField.setOnAction(e -> finishRenameCollectionTab(collectionTab, tabNameField));

		tabNameField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
			if (!isFocused) {
				finishRenameCollectionTab(collectionTab, tabNameField);
			}
		});

		Platform.runLater(() -> {
			tabNameField.requestFocus();
			tabNameField.selectAll();
		});
	}

	/**
	 * Applies the edited name, with an empty entry becoming "Collection" and a taken name getting
	 * a numeric suffix, and moves the saved file to match. It can run twice, on Enter and then on
	 * the focus loss that follows; the second run finds the file already named correctly and
	 * leaves it.
	 */
	private void finishRenameCollectionTab(Tab collectionTab, TextField tabNameField) {
		String newName = tabNameField.getText().trim();

		if (newName.isEmpty()) {
			newName = "Collection";
		}

		String oldName = collectionTab.getText();

		newName = makeUniqueCollectionName(newName, collectionTab);

		collectionTab.setText(newName);
		// The active-slide indicator, if the tab has one, comes back in place of the name field
		collectionTab.setGraphic((Node) collectionTab.getProperties().get(ACTIVE_SLIDE_TAB_INDICATOR_KEY));

		renameCollectionJsonFile(collectionTab, oldName, newName);
	}

    /**
     * Name shown in the loading message: the selected tab's title, or "current collection" when
     * none is selected or it has no title.
     */
    private String getLoadingCollectionName() {
        Tab selectedTab = collectionsTabPane.getSelectionModel().getSelectedItem();

        if (selectedTab != null && selectedTab.getText() != null && !selectedTab.getText().isBlank()) {
            return selectedTab.getText();
        }

        return "current collection";
    }

    /**
     * Starts the shared dot animation unless it is already running, showing the loading message in
     * the status label. Every 350 ms it advances the dot step and appends the dots to the message
     * and to each loading label.
     */
    private void startLoadingDotsAnimation() {
        if (loadingDotsTimeline != null) {
            return;
        }

        collectionWarningLabel.setVisible(true);
        collectionWarningLabel.setManaged(true);
        collectionWarningLabel.setStyle(
                "-fx-background-color: #ecfdf5;" +
                "-fx-background-radius: 6;" +
                "-fx-border-color: #6ee7b7;" +
                "-fx-border-radius: 6;" +
                "-fx-padding: 4 10 4 10;" +
                "-fx-text-fill: #047857;" +
                "-fx-font-weight: bold;" +
                "-fx-font-size: 11px;" +
                "-fx-alignment: center;"
        );
        collectionWarningLabel.setMinHeight(26);
        collectionWarningLabel.setPrefHeight(26);
        collectionWarningLabel.setText("ⓘ File information is loading for " + getLoadingCollectionName() + "   ");

        loadingDotsTimeline = new Timeline(
                new KeyFrame(Duration.millis(350), e -> {
                    loadingDotsStep = (loadingDotsStep + 1) % 4;

                    String dots;
                    switch (loadingDotsStep) {
                        case 1 -> dots = ".  ";
                        case 2 -> dots = ".. ";
                        case 3 -> dots = "...";
                        default -> dots = "   ";
                    }

                    collectionWarningLabel.setText("ⓘ File information is loading for " + getLoadingCollectionName() + dots);

                    // Labels whose card has left the scene, for example after a rebuild, are
                    // dropped so they stop being updated.
                    animatedLoadingLabels.removeIf(label -> label.getScene() == null);

                    for (Label label : animatedLoadingLabels) {
                        // The base text is kept in user data so dots are appended to it rather
                        // than to the previous dotted text.
                        String base = label.getUserData() == null
                                ? label.getText()
                                : label.getUserData().toString();

                        label.setText(base + dots);
                    }
                })
        );

        loadingDotsTimeline.setCycleCount(Timeline.INDEFINITE);
        loadingDotsTimeline.play();
    }

    /**
     * Registers the label for the shared animation and makes sure the animation runs;
     * stopAnimatingLabel must be called once its value is known.
     */
    private Label createAnimatedLoadingLabel(String baseText) {
        Label label = new Label(baseText);
        label.setUserData(baseText);
        animatedLoadingLabels.add(label);
        startLoadingDotsAnimation();
        return label;
    }

    /**
     * Gives the label its final text and removes it from the animation; when the last loading
     * label stops, the status message is hidden and the timeline stopped.
     */
    private void stopAnimatingLabel(Label label, String finalText) {
        animatedLoadingLabels.remove(label);
        label.setUserData(null);
        label.setText(finalText);

        if (animatedLoadingLabels.isEmpty()) {
            collectionWarningLabel.setText("");
            collectionWarningLabel.setVisible(false);
            collectionWarningLabel.setManaged(false);

            if (loadingDotsTimeline != null) {
                loadingDotsTimeline.stop();
                loadingDotsTimeline = null;
            }
        }
    }

    /**
     * Stops all loading animation at once and hides the status label, used when the cards being
     * loaded have been thrown away.
     */
    private void hideFileLoadingLabel() {
        animatedLoadingLabels.clear();

        if (loadingDotsTimeline != null) {
            loadingDotsTimeline.stop();
            loadingDotsTimeline = null;
        }

        collectionWarningLabel.setText("");
        collectionWarningLabel.setVisible(false);
        collectionWarningLabel.setManaged(false);
    }
    
    @FXML
    private void handleOpenCollectionsFolder() {
        initializeCollectionsDirectory();

        // Desktop calls block the FX thread under GTK, so this one runs on its own thread
        Thread thread = new Thread(() -> {
            try {
                Desktop.getDesktop().open(collectionsDirectory.toFile());
            } catch (Exception e) {
                Platform.runLater(() -> showCollectionWarning("Failed to open collections folder"));
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Switches the host window back to its root view.
     */
    @FXML
    private void handleBackToRoot() {
        FrameManager.showRootView();
    }
    
    /**
     * After the user confirms the list of collections, every non-empty collection is saved first,
     * then CollectionsQuPathTabOpener opens them in QuPath.
     */
    @FXML
    private void handleOpenCollectionsQuPath() {
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("Open collections in QuPath");

        StringBuilder collectionsList = new StringBuilder();
        collectionsList.append("Following collections will be opened in QuPath:\n\n");

        for (Tab tab : collectionsTabPane.getTabs()) {
            collectionsList.append("• ").append(tab.getText()).append("\n");
        }

        confirmDialog.setHeaderText(collectionsList.toString());

        confirmDialog.setContentText(
            "Click OK to open all collections in QuPath.\n\n" +
            "Click Cancel if you want to go back and rename collections first.\n\n" +
            "Tip: right-click a collection tab and choose Rename."
        );

        ButtonType openButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        confirmDialog.getButtonTypes().setAll(openButtonType, cancelButtonType);

        Optional<ButtonType> result = confirmDialog.showAndWait();

        if (result.isEmpty() || result.get() != openButtonType) {
            return;
        }

        handleSaveAllCollections();
        CollectionsQuPathTabOpener.open(this);
    }

    /**
     * Static, so it is shared by every instance of this view.
     */
    public static Parent getMainRoot() {
        return mainRoot;
    }

    public static void setMainRoot(Parent root) {
        mainRoot = root;
    }

    /**
     * Switches the view into its QuPath-tab mode: cards become clickable, the back and
     * open-in-QuPath controls are hidden, the dock handle shown, the tree pane collapsed and the
     * annotation listener installed. The theme is applied now and again on later pulses, once the
     * new parent has laid out the nodes.
     */
    public void prepareForQuPathTab() {
    	slideCardsClickable = true;

    	applyCurrentTheme();

    	Platform.runLater(() -> {
    		applyCurrentTheme();
    		rebuildVisibleCollectionCards();
    		styleCollectionTabs();
    	});

        applyCurrentTheme();

        rebuildVisibleCollectionCards();

        Platform.runLater(() -> {
            applyCurrentTheme();
            styleCollectionTabs();
        });

        backToRootBox.setVisible(false);
        backToRootBox.setManaged(false);

        openCollectionsQuPathButton.setVisible(false);
        openCollectionsQuPathButton.setManaged(false);
    	
        windowDockHandle.setVisible(true);
        windowDockHandle.setManaged(true);

        serverTreeTitledPane.setCollapsible(false);

        // Only clicks on the title bar toggle the tree
        serverTreeTitledPane.setOnMouseClicked(e -> {
            // Clicks more than 35 px below the pane's top edge are ignored.
            if (e.getY() > 35) {
                return;
            }

            toggleServerTreeHorizontal();
        });
        
        // Collapses the tree on the next pulse unless it is already collapsed, then installs the
        // annotation listener.
        Platform.runLater(() -> {
            if (!serverTreeCollapsed) {
                toggleServerTreeHorizontal();
            }

            normalizeMainLayoutHeights();
            installAnnotationListener();
        });
    }
    
    /**
     * Collapsing removes the tree content and shrinks the pane to a fixed 38 px strip with the
     * divider at 3%. Expanding puts the content back with a minimum width of 320 px, moves the
     * divider to 24% and forces CSS and layout passes so the tree shows at once.
     */
    private void toggleServerTreeHorizontal() {
        if (!serverTreeCollapsed) {
            serverTreeTitledPane.setContent(null);

            serverTreeTitledPane.setMinWidth(38);
            serverTreeTitledPane.setPrefWidth(38);
            serverTreeTitledPane.setMaxWidth(38);

            serverTreeTitledPane.setText("▶");

            serverTreeCollapsed = true;

            Platform.runLater(() -> {
            	mainSplitPane.setDividerPositions(0.03);
                mainSplitPane.requestLayout();
            });
        } else {
            serverTreeTitledPane.setContent(serverTreePane);

            serverTreeTitledPane.setMinWidth(320);
            serverTreeTitledPane.setPrefWidth(320);
            serverTreeTitledPane.setMaxWidth(Double.MAX_VALUE);

            serverTreePane.setMinWidth(300);
            serverTreePane.setPrefWidth(300);

            treeWebView.setMinWidth(280);
            treeWebView.setPrefWidth(280);

            serverTreeTitledPane.setText("▼ Server Tree");

            serverTreeCollapsed = false;

            Platform.runLater(() -> {
            	mainSplitPane.setDividerPositions(0.24);

                serverTreeTitledPane.applyCss();
                serverTreeTitledPane.layout();

                serverTreePane.applyCss();
                serverTreePane.layout();

                treeWebView.applyCss();
                treeWebView.layout();

                mainSplitPane.applyCss();
                mainSplitPane.layout();
            });
        }
    }
    
    /**
     * Opens the first path of the leftmost tab, in insertion order, in QuPath and marks it as the
     * active slide. Slide info is fetched on a daemon thread; the viewer is opened and server
     * annotations are loaded on the FX thread.
     */
    public void openFirstSlideFromLeftMostCollectionInQuPath() {
        if (collectionsTabPane.getTabs().isEmpty()) {
            return;
        }

        Tab firstTab = collectionsTabPane.getTabs().get(0);
        Set<String> paths = collectionSelections.get(firstTab);

        if (paths == null || paths.isEmpty()) {
            return;
        }

        String firstSlidePath = paths.iterator().next();

        collectionsTabPane.getSelectionModel().select(firstTab);
        activeSlidePath = firstSlidePath;
        refreshSlideCardStyles();
        styleCollectionTabs();

        Thread thread = new Thread(() -> {
            try {
                String serverUrl = urlField.getText();

                // These static fields are written before the slide opens, presumably for code
                // elsewhere that reads the current server, session, image size and path.
                DataStorage.url = serverUrl;
                DataStorage.sessionIdCore = sessionID;

                Core.addServer(sessionID, serverUrl, 0);

                Map<String, Object> slideInfoMap = Core.getSlideInfo(firstSlidePath, sessionID);

                if (slideInfoMap == null) {
                    return;
                }

                ImageInfo imageInfo = new ImageInfo(slideInfoMap);

                DataStorage.finalSize = imageInfo.getWidth() + "x" + imageInfo.getHeight();
                DataStorage.maxRectW = imageInfo.getWidth();
                DataStorage.pathForQ = firstSlidePath;

                // One region covering the whole image, from (0, 0) to its full width and height.
                RoiRectangle[] rectangles = {
                        new RoiRectangle(0, 0, imageInfo.getWidth(), imageInfo.getHeight())
                };

                Platform.runLater(() -> {
                    try {
                        PmaClient.openInQupath(
                                rectangles,
                                serverUrl,
                                false,
                                1.0,
                                PmaServerTypes.Core,
                                firstSlidePath,
                                sessionID,
                                imageInfo,
                                new Integer[]{0},
                                false,
                                0,
                                0
                        );
                        
                        // Set before the server annotations are added so the hierarchy listener
                        // does not push them back; the finally block clears it again after a
                        // delay.
                        loadingServerAnnotations = true;
                        try {
                            loadAnnotationsForOpenedSlide(firstSlidePath);
                        } finally {
                            finishServerAnnotationLoadingAfterDelay();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Fetches the slide's annotations and hands them to ParsAnnoToLoad wrapped in an outer array.
     * Example: a server array [a, b] becomes the text "[[a,b]]". No annotations, or a failed
     * request, adds nothing.
     */
    private void loadAnnotationsForOpenedSlide(String slidePath) {
        try {
            JSONArray annotations = Core.getAnnotations(slidePath, sessionID);

            if (annotations == null || annotations.length() == 0) {
                return;
            }

            List<JSONArray> wrappedAnnotations =
                    new ArrayList<>(Collections.singleton(annotations));

            String annotationJson = wrappedAnnotations.toString();

            ParsAnnoToLoad loader = new ParsAnnoToLoad();
            loader.dataToRoi(annotationJson);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Every card gets slide-card; the card of the slide opened in QuPath also gets
     * slide-card-active, but only while cards are clickable.
     */
    private void applySlideCardStyle(HBox row, String path) {
        boolean active = slideCardsClickable
                && activeSlidePath != null
                && activeSlidePath.equals(path);

        setUiClasses(row, "slide-card");

        if (active) {
            row.getStyleClass().add("slide-card-active");
        }
    }

    /**
     * Re-applies card styles in every tab. Rows are recognised by an HBox holding a String as user
     * data, so the save-button row, which has none, is skipped.
     */
    private void refreshSlideCardStyles() {
        for (Tab tab : collectionsTabPane.getTabs()) {
            Node tabContent = tab.getContent();

            if (!(tabContent instanceof ScrollPane)) {
                continue;
            }

            ScrollPane scrollPane = (ScrollPane) tabContent;

            if (!(scrollPane.getContent() instanceof VBox)) {
                continue;
            }

            VBox content = (VBox) scrollPane.getContent();

            for (Node node : content.getChildren()) {
                if (!(node instanceof HBox)) {
                    continue;
                }

                HBox row = (HBox) node;
                Object rowData = row.getUserData();

                if (!(rowData instanceof String)) {
                    continue;
                }

                applySlideCardStyle(row, (String) rowData);
            }
        }
    }
    
    private void updateActiveSlideAnnotationCount(int annotationCount) {
        if (activeSlidePath == null || activeSlidePath.isBlank()) {
            return;
        }

        updateSlideAnnotationCount(activeSlidePath, annotationCount);
    }

    /**
     * Caches "Annotations: n", clamping negative counts to 0, and on the next pulse updates the
     * annotation badge of every card for this path in every tab.
     */
    private void updateSlideAnnotationCount(String slidePath, int annotationCount) {
        String text = "Annotations: " + Math.max(0, annotationCount);

        SearchSlideInfo info =
                searchSlideInfoCache.computeIfAbsent(slidePath, p -> new SearchSlideInfo());

        info.annotationsText = text;

        Platform.runLater(() -> {
            for (Tab tab : collectionsTabPane.getTabs()) {
                Node tabContent = tab.getContent();

                if (!(tabContent instanceof ScrollPane)) {
                    continue;
                }

                ScrollPane scrollPane = (ScrollPane) tabContent;

                if (!(scrollPane.getContent() instanceof VBox)) {
                    continue;
                }

                VBox content = (VBox) scrollPane.getContent();

                for (Node node : content.getChildren()) {
                    if (!(node instanceof HBox)) {
                        continue;
                    }

                    HBox row = (HBox) node;
                    Object rowData = row.getUserData();

                    if (!slidePath.equals(rowData)) {
                        continue;
                    }

                    updateAnnotationLabelInside(row, text);
                }
            }
        });
    }

    /**
     * Walks the node tree depth-first and gives the final text to every label carrying the
     * annotation-badge class, which also stops its dot animation.
     */
    private void updateAnnotationLabelInside(Node node, String text) {
        if (node instanceof Label) {
            Label label = (Label) node;

            if (label.getStyleClass().contains("annotation-badge")) {
                stopAnimatingLabel(label, text);
                return;
            }
        }

        if (node instanceof Parent) {
            Parent parent = (Parent) node;

            for (Node child : parent.getChildrenUnmodifiable()) {
                updateAnnotationLabelInside(child, text);
            }
        }
    }

    /**
     * Opens the clicked card's slide in QuPath when cards are clickable. Slide info is fetched off
     * the FX thread, and the viewer and server annotations are handled on it, with the annotation
     * guard held during both.
     */
    private void openSlideFromCollectionCard(String slidePath) {
        if (!slideCardsClickable) {
            return;
        }

        activeSlidePath = slidePath;
        refreshSlideCardStyles();
        styleCollectionTabs();

        Thread thread = new Thread(() -> {
            try {
                String serverUrl = urlField.getText();

                DataStorage.url = serverUrl;
                DataStorage.sessionIdCore = sessionID;

                Core.addServer(sessionID, serverUrl, 0);

                Map<String, Object> slideInfoMap = Core.getSlideInfo(slidePath, sessionID);

                if (slideInfoMap == null) {
                    return;
                }

                ImageInfo imageInfo = new ImageInfo(slideInfoMap);

                DataStorage.finalSize = imageInfo.getWidth() + "x" + imageInfo.getHeight();
                DataStorage.maxRectW = imageInfo.getWidth();
                DataStorage.pathForQ = slidePath;

                RoiRectangle[] rectangles = {
                        new RoiRectangle(0, 0, imageInfo.getWidth(), imageInfo.getHeight())
                };

                Platform.runLater(() -> {
                    loadingServerAnnotations = true;

                    try {
                        PmaClient.openInQupath(
                                rectangles,
                                serverUrl,
                                false,
                                1.0,
                                PmaServerTypes.Core,
                                slidePath,
                                sessionID,
                                imageInfo,
                                new Integer[]{0},
                                false,
                                0,
                                0
                        );

                        loadAnnotationsForOpenedSlide(slidePath);

                    } catch (Exception e) {
                        e.printStackTrace();
                        showCollectionWarning("Failed to open slide in QuPath");
                    } finally {
                        finishServerAnnotationLoadingAfterDelay();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Two seconds after a server load, annotation events are handled again and the last count is
     * reset to what QuPath now shows, so the loaded annotations are not later taken for a change.
     */
    private void finishServerAnnotationLoadingAfterDelay() {
        PauseTransition delay = new PauseTransition(Duration.seconds(2));
        delay.setOnFinished(e -> {
            loadingServerAnnotations = false;

            QuPathGUI qupath = QuPathGUI.getInstance();

            if (qupath != null && qupath.getImageData() != null) {
                lastAnnotationCount =
                        qupath.getImageData()
                                .getHierarchy()
                                .getAnnotationObjects()
                                .size();
            }
        });
        delay.play();
    }
    
    /**
     * Groups the theme radios, selects the saved theme, then starts listening for changes. Because
     * the radio is selected before the listener exists, startup neither saves nor re-applies the
     * theme. An unknown stored name falls back to CLEAN.
     */
    private void setupThemeSelector() {
        ToggleGroup group = new ToggleGroup();

        cleanThemeRadio.setToggleGroup(group);
        compactThemeRadio.setToggleGroup(group);
        darkThemeRadio.setToggleGroup(group);

        String savedTheme = prefs.get(PREF_UI_THEME, UiTheme.CLEAN.name());

        try {
            currentTheme = UiTheme.valueOf(savedTheme);
        } catch (Exception e) {
            currentTheme = UiTheme.CLEAN;
        }

        switch (currentTheme) {
            case COMPACT -> compactThemeRadio.setSelected(true);
            case DARK -> darkThemeRadio.setSelected(true);
            default -> cleanThemeRadio.setSelected(true);
        }
        // A change saves the theme, re-applies it, rebuilds all cards and restyles the tabs again
        // on the next pulse.
        group.selectedToggleProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            if (newValue == cleanThemeRadio) {
                currentTheme = UiTheme.CLEAN;
            } else if (newValue == compactThemeRadio) {
                currentTheme = UiTheme.COMPACT;
            } else if (newValue == darkThemeRadio) {
                currentTheme = UiTheme.DARK;
            }

            prefs.put(PREF_UI_THEME, currentTheme.name());

            applyCurrentTheme();

            rebuildVisibleCollectionCards();

            Platform.runLater(() -> {
                applyCurrentTheme();
                styleCollectionTabs();
            });
        });
    }

    /**
     * Switches QuPath's colour scheme to match, swaps the theme stylesheet, resets the base style
     * classes and restyles buttons and tabs. setUiClasses clears inline styles, so styles set
     * earlier by code are lost here.
     */
    private void applyCurrentTheme() {
        syncQuPathThemeWithPluginTheme();
    	applyThemeStylesheet();

        addBaseStyleClasses();

        stylePrimaryButton(addCollectionButton);
        stylePrimaryButton(saveAllCollectionsButton);
        styleAccentButton(openCollectionsQuPathButton);
        styleSecondaryButton(openCollectionsFolderButton);
        styleBackToRootButton(backToRootButton);
        styleCollectionTabs();
    }
    
    /**
     * Dark theme needs QuPath's dark colour scheme and the other themes the light one; QuPath's
     * style is changed only when it differs and a matching style is available.
     */
    private void syncQuPathThemeWithPluginTheme() {
        ColorScheme requiredScheme =
                currentTheme == UiTheme.DARK
                        ? ColorScheme.DARK
                        : ColorScheme.LIGHT;

        QuPathStyleManager.StyleOption currentStyle =
                QuPathStyleManager.selectedStyleProperty().get();

        if (currentStyle != null && currentStyle.getColorScheme() == requiredScheme) {
            return;
        }

        QuPathStyleManager.StyleOption targetStyle =
                findQuPathStyle(requiredScheme);

        if (targetStyle == null) {
            return;
        }

        QuPathStyleManager.selectedStyleProperty().set(targetStyle);
        QuPathStyleManager.refresh();
    }
    
    /**
     * Looks first for a style named "Modena Dark" or "Modena Light", ignoring case, then for any
     * style with the required scheme; returns null when there is none.
     */
    private QuPathStyleManager.StyleOption findQuPathStyle(ColorScheme requiredScheme) {
        String preferredName = requiredScheme == ColorScheme.DARK
                ? "Modena Dark"
                : "Modena Light";

        for (QuPathStyleManager.StyleOption style :
                QuPathStyleManager.availableStylesProperty()) {

            if (style == null) {
                continue;
            }

            if (preferredName.equalsIgnoreCase(style.getName())) {
                return style;
            }
        }

        for (QuPathStyleManager.StyleOption style :
                QuPathStyleManager.availableStylesProperty()) {

            if (style == null) {
                continue;
            }

            if (style.getColorScheme() == requiredScheme) {
                return style;
            }
        }

        return null;
    }

    /**
     * Attaches the current theme's stylesheet to mainRoot, or to the main split pane when no root
     * has been set. A missing stylesheet throws IllegalStateException, which is not caught here.
     */
    private void applyThemeStylesheet() {
        Parent themeRoot = mainRoot;

        if (themeRoot == null && mainSplitPane != null) {
            themeRoot = mainSplitPane;
        }

        if (themeRoot == null) {
            return;
        }

        themeRoot.getStylesheets().removeIf(stylesheet -> THEME_CSS_FILES.stream().anyMatch(stylesheet::contains));

        String cssPath = switch (currentTheme) {
            case CLEAN -> CLEAN_THEME_CSS;
            case COMPACT -> COMPACT_THEME_CSS;
            case DARK -> DARK_THEME_CSS;
        };

        URL cssUrl = getClass().getResource(cssPath);

        if (cssUrl == null) {
            throw new IllegalStateException("Theme CSS not found: " + cssPath);
        }

        themeRoot.getStylesheets().add(cssUrl.toExternalForm());
    }

    /**
     * Gives the fixed panes their base style classes; setUiClasses skips null nodes, so panes
     * absent from a layout are ignored.
     */
    private void addBaseStyleClasses() {
        if (mainRoot != null) {
            setUiClasses(mainRoot, "histo-window-root");
        }

        setUiClasses(mainSplitPane, "histo-root");
        setUiClasses(backToRootBox, "histo-back-root");

        if (backToRootBox != null) {
            for (Node child : backToRootBox.getChildren()) {
                if (child instanceof Label) {
                    setUiClasses(child, "back-root-text");
                }
            }
        }

        setUiClasses(topToolsPane, "histo-tools-pane");
        setUiClasses(serverTreeTitledPane, "histo-side-pane");
        setUiClasses(collectionsPane, "histo-collections-pane");
        setUiClasses(collectionsTabPane, "histo-tab-pane");
        setUiClasses(searchResultsTabPane, "histo-tab-pane");

        if (searchCollectionsSplitPane != null) {
            setUiClasses(searchCollectionsSplitPane, "histo-root");
        }
    }

    // Clears inline styles and replaces the plugin's own style classes on the node
    private void setUiClasses(Node node, String... classes) {
        // A null node is ignored, which lets callers pass FXML fields that a given layout does not
        // define.
        if (node == null) {
            return;
        }

        node.setStyle("");
        node.getStyleClass().removeAll(UI_STYLE_CLASSES);
        node.getStyleClass().addAll(classes);
    }

    /**
     * Rebuilds the cards of every collection tab, not just the selected one, so they pick up the
     * current theme and the clickable state; each tab's save button goes back in a row at the end.
     */
    private void rebuildVisibleCollectionCards() {
        for (Tab tab : collectionsTabPane.getTabs()) {
            Node tabContent = tab.getContent();

            if (!(tabContent instanceof ScrollPane)) {
                continue;
            }

            ScrollPane scrollPane = (ScrollPane) tabContent;

            if (!(scrollPane.getContent() instanceof VBox)) {
                continue;
            }

            VBox content = (VBox) scrollPane.getContent();

            setUiClasses(scrollPane, "histo-content-scroll");
            setUiClasses(content, "histo-content-box");

            Button saveButton = collectionSaveButtons.get(tab);

            content.getChildren().clear();

            Set<String> paths = collectionSelections.getOrDefault(tab, Collections.emptySet());

            for (String path : paths) {
                content.getChildren().add(createSlideCard(path, false, content));
            }

            if (saveButton != null) {
                styleSuccessButton(saveButton);

                HBox saveButtonRow = new HBox(saveButton);
                saveButtonRow.setAlignment(Pos.CENTER_RIGHT);
                saveButtonRow.setMaxWidth(Double.MAX_VALUE);
                content.getChildren().add(saveButtonRow);
                updateSaveCollectionButtonVisibility(tab);
            }
        }

        styleCollectionTabs();
    }

    /**
     * The selected tab gets the selected style and the others the normal one for the current
     * theme; every tab's active-slide marker is refreshed as well.
     */
    private void styleCollectionTabs() {
        if (collectionsTabPane == null) {
            return;
        }

        Tab selectedTab = collectionsTabPane.getSelectionModel().getSelectedItem();

        for (Tab tab : collectionsTabPane.getTabs()) {
            if (tab == selectedTab) {
                tab.setStyle(themeSelectedTabStyle());
            } else {
                tab.setStyle(themeNormalTabStyle());
            }
            updateActiveSlideTabGraphic(tab);
        }
    }
    
    /**
     * Each tab keeps one 18 px tall coloured bar as its graphic, created on first use and stored
     * in the tab's properties. It is 5 px wide and shown while the tab contains the active slide,
     * and 0 px wide and unmanaged otherwise.
     */
    private void updateActiveSlideTabGraphic(Tab tab) {
        if (tab == null) {
            return;
        }

        boolean activeSlideTab = tabContainsActiveSlide(tab);

        Region indicator = (Region) tab.getProperties().get(ACTIVE_SLIDE_TAB_INDICATOR_KEY);

        if (indicator == null) {
            indicator = new Region();
            indicator.setMinWidth(0);
            indicator.setPrefWidth(0);
            indicator.setMaxWidth(0);
            indicator.setMinHeight(18);
            indicator.setPrefHeight(18);
            indicator.setMaxHeight(18);
            indicator.setStyle(
                    "-fx-background-color: #ff2bd6;" +
                    "-fx-background-radius: 2;"
            );

            tab.getProperties().put(ACTIVE_SLIDE_TAB_INDICATOR_KEY, indicator);
            tab.setGraphic(indicator);
        }

        if (activeSlideTab) {
            indicator.setMinWidth(5);
            indicator.setPrefWidth(5);
            indicator.setMaxWidth(5);
            indicator.setVisible(true);
            indicator.setManaged(true);
        } else {
            indicator.setMinWidth(0);
            indicator.setPrefWidth(0);
            indicator.setMaxWidth(0);
            indicator.setVisible(false);
            indicator.setManaged(false);
        }
    }

    /**
     * True only when an active slide is set and the tab's paths contain it.
     */
    private boolean tabContainsActiveSlide(Tab tab) {
        if (tab == null || activeSlidePath == null || activeSlidePath.isBlank()) {
            return false;
        }

        return collectionSelections.getOrDefault(tab, Collections.emptySet()).contains(activeSlidePath);
    }
    
    /**
     * Inline style strings per theme; every switch covers all three constants, so adding a theme
     * forces each of them to be extended.
     */
    private String themeToolsPaneStyle() {
        return switch (currentTheme) {
            case CLEAN -> "-fx-background-color: #f7f8fb; -fx-border-color: #d7dce3;";
            case COMPACT -> "-fx-background-color: #eef1f5; -fx-border-color: #c6ccd5;";
            case DARK -> "-fx-background-color: #20262e; -fx-border-color: #343d49; -fx-text-fill: #e5eaf1;";
        };
    }

    private String themeMainPanelStyle() {
        return switch (currentTheme) {
            case CLEAN -> "-fx-background-color: #ffffff;";
            case COMPACT -> "-fx-background-color: #f4f6f8;";
            case DARK -> "-fx-background-color: #20262e;";
        };
    }

    private String themeSidePaneStyle() {
        return switch (currentTheme) {
            case CLEAN -> "-fx-background-color: #f8fafc; -fx-border-color: #d8dde5;";
            case COMPACT -> "-fx-background-color: #edf0f4; -fx-border-color: #cbd2dc;";
            case DARK -> "-fx-background-color: #232a33; -fx-border-color: #343d49; -fx-text-fill: #e5eaf1;";
        };
    }

    private String themeTabPaneStyle() {
        return switch (currentTheme) {
            case CLEAN -> "-fx-background-color: #ffffff;";
            case COMPACT -> "-fx-background-color: #eef1f5;";
            case DARK -> "-fx-background-color: #20262e;";
        };
    }

    private String themeNormalTabStyle() {
        return switch (currentTheme) {
            case CLEAN -> "-fx-background-color: #f4f6f8; -fx-border-color: #d5dbe3; -fx-padding: 4 10 4 10;";
            case COMPACT -> "-fx-background-color: #e9edf2; -fx-border-color: #c4ccd6; -fx-padding: 3 9 3 9;";
            case DARK -> "-fx-background-color: #232a33; -fx-border-color: #343d49; -fx-text-base-color: #d9dee7; -fx-padding: 4 10 4 10;";
        };
    }

    private String themeSelectedTabStyle() {
        return switch (currentTheme) {
            case CLEAN -> "-fx-background-color: #ffffff; -fx-border-color: #516b91; -fx-border-width: 0 0 2 0; -fx-padding: 4 10 4 10;";
            case COMPACT -> "-fx-background-color: #ffffff; -fx-border-color: #354252; -fx-border-width: 0 0 2 0; -fx-padding: 3 9 3 9;";
            case DARK -> "-fx-background-color: #20262e; -fx-border-color: #5d9cec; -fx-border-width: 0 0 2 0; -fx-text-base-color: #ffffff; -fx-padding: 4 10 4 10;";
        };
    }
    
    private void styleMetadataBadge(HBox box) {
        setUiClasses(box, "metadata-badge");
    }

    private void styleMetadataText(Label label) {
        setUiClasses(label, "metadata-text");
    }

    private void styleSizeBadge(Label label) {
        setUiClasses(label, "size-badge");
    }

    private void styleAnnotationBadge(Label label) {
        setUiClasses(label, "annotation-badge");
    }
    
    /**
     * The dock handle's press, drag and release pass screen coordinates to CollectionsDockManager
     * in that order.
     */
    @FXML
    private void handleDockPressed(MouseEvent e) {
        CollectionsDockManager.startDrag(e.getScreenX(), e.getScreenY());
    }

    @FXML
    private void handleDockDragged(MouseEvent e) {
        CollectionsDockManager.drag(e.getScreenX(), e.getScreenY());
    }

    @FXML
    private void handleDockReleased(MouseEvent e) {
        CollectionsDockManager.endDrag(e.getScreenX(), e.getScreenY());
    }
    
    /**
     * Shows a progress message and, on a daemon thread, waits 500 ms before PushToCore.saveAnno
     * sends the annotations to the server, then shows the success message or the error text.
     */
    private void saveAnnotationsAsync(String progressMessage, String successMessage) {
    	
        showAnnotationStatus(progressMessage);

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws InterruptedException {
                Thread.sleep(500);
                PushToCore.saveAnno();
                return null;
            }
        };

        task.setOnSucceeded(e -> showAnnotationStatus(successMessage));

        task.setOnFailed(e -> {
            Throwable error = task.getException();

            String message = error == null
                    ? "Annotation save failed"
                    : "Annotation save failed: " + error.getMessage();

            showAnnotationStatus(message);

            if (error != null) {
                error.printStackTrace();
            }
        });
        
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Shows the message in the shared status label for 3 s.
     */
    private void showAnnotationStatus(String message) {
        collectionWarningLabel.setVisible(true);
        collectionWarningLabel.setManaged(true);
        collectionWarningLabel.setText(message);

        PauseTransition delay =
                new PauseTransition(Duration.seconds(3));

        delay.setOnFinished(e -> {
            collectionWarningLabel.setText("");
            collectionWarningLabel.setVisible(false);
            collectionWarningLabel.setManaged(false);
        });

        delay.play();
    }
    
    /**
     * Makes this view the only one listening to QuPath's annotations: the previous listening
     * view's image-data listener is removed and its hierarchy listener detached. This view then
     * follows image changes and attaches to the image open now. Without a QuPath instance nothing
     * is installed.
     */
    private void installAnnotationListener() {
        try {
            QuPathGUI qupath = QuPathGUI.getInstance();

            if (qupath == null) {
                return;
            }

            // The view installed before stops listening
            if (listeningView != null && listeningView != this && listeningView.imageDataListener != null) {
                qupath.imageDataProperty().removeListener(listeningView.imageDataListener);
                listeningView.imageDataListener = null;
                listeningView.attachAnnotationListener(null);
            }
            listeningView = this;

            // Added once per view, so calling this method again does not stack listeners.
            if (imageDataListener == null) {
                imageDataListener = (obs, oldData, newData) -> {
                    attachAnnotationListener(newData);
                };

                qupath.imageDataProperty().addListener(imageDataListener);
            }

            attachAnnotationListener(qupath.getImageData());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Moves the annotation listener to the given image's hierarchy, first removing it from the
     * previous one. A null image or hierarchy leaves nothing attached, and the known annotations
     * and last count are taken from the new hierarchy.
     */
    private void attachAnnotationListener(ImageData<BufferedImage> imageData) {
        try {

            if (annotationHierarchy != null && annotationListener != null) {
                annotationHierarchy.removeListener(annotationListener);
                annotationHierarchy = null;
                annotationListener = null;
            }

            knownAnnotations.clear();

            if (imageData == null) {
                return;
            }

            var hierarchy = imageData.getHierarchy();

            if (hierarchy == null) {
                return;
            }

            knownAnnotations.addAll(hierarchy.getAnnotationObjects());
            lastAnnotationCount = hierarchy.getAnnotationObjects().size();
            annotationHierarchy = hierarchy;

            // Checks in a fixed order: annotations being loaded from the server are skipped;
            // additions are saved; a structure change that lowers the count is saved as a
            // deletion; events from the tool handler only update the count; other changes to
            // objects are saved as edits. Every path updates lastAnnotationCount.
            annotationListener = event -> {
                var eventType = event.getEventType();
                int currentAnnotationCount = hierarchy.getAnnotationObjects().size();
                String sourceText = event.getSource() == null ? "" : event.getSource().toString();

                // Annotations loaded from the server must not be pushed back
                if (loadingServerAnnotations) {
                    lastAnnotationCount = currentAnnotationCount;
                    return;
                }

                if (eventType == PathObjectHierarchyEvent.HierarchyEventType.ADDED) {
                    for (PathObject object : event.getChangedObjects()) {
                        if (object != null && object.isAnnotation()) {
                            printDebugAnnotation(object, "ADDED QUPATH ANNOTATION");
                        }
                    }

                    updateActiveSlideAnnotationCount(currentAnnotationCount);
                    saveAnnotationsAsync(
                    		"Saving annotation(s) in progress...",
                    		"Annotation(s) saved"
                    		);
                    lastAnnotationCount = currentAnnotationCount;
                    return;
                }

                // A structure change with fewer annotations means annotations were deleted
                if (eventType == PathObjectHierarchyEvent.HierarchyEventType.OTHER_STRUCTURE_CHANGE
                        && lastAnnotationCount >= 0
                        && currentAnnotationCount < lastAnnotationCount) {

                    updateActiveSlideAnnotationCount(currentAnnotationCount);
                    saveAnnotationsAsync(
                    		"Deleting annotation(s) in progress...",
                    		"Annotation(s) deleted"
                    		);
                    lastAnnotationCount = currentAnnotationCount;
                    return;
                }

                if (sourceText.contains("ToolEventHandler")) {
                    lastAnnotationCount = currentAnnotationCount;
                    return;
                }

                if (eventType == PathObjectHierarchyEvent.HierarchyEventType.CHANGE_OTHER
                        && !event.getChangedObjects().isEmpty()) {

                    for (PathObject object : event.getChangedObjects()) {
                        if (object != null && object.isAnnotation()) {
                            printDebugAnnotation(object, "CHANGED QUPATH ANNOTATION");
                        }
                    }
                    saveAnnotationsAsync(
                    		"Changing annotation in progress...",
                    		"Annotation changed"
                    		);
                    lastAnnotationCount = currentAnnotationCount;
                    return;
                }

                lastAnnotationCount = currentAnnotationCount;
            };

            hierarchy.addListener(annotationListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void printDebugAnnotation(PathObject annotation, String title) {
        ROI roi = annotation.getROI();

        if (roi == null) {
            return;
        }
    }
    
    /**
     * One guide row: a wrapping title, a spacer that pushes the Guide button to the right edge,
     * and the button that runs the given tutorial.
     */
    private HBox createInteractiveTipRow(String title, Runnable action) {
        Label label = new Label(title);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("guide-tip-label");

        Button button = new Button("Guide");
        button.setTooltip(new Tooltip("Show guide"));
        button.setMinHeight(20);
        button.setPrefHeight(20);
        button.setMinWidth(38);
        button.setPrefWidth(38);
        button.getStyleClass().add("guide-tip-button");
        button.setOnAction(e -> action.run());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox row = new HBox(6, label, spacer, button);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);
        row.getStyleClass().add("guide-tip-row");

        return row;
    }
    
    /**
     * Rebuilds the guide pane with a header and one row per tutorial. The class is removed before
     * being added so repeated calls keep a single copy.
     */
    private void initializeInteractiveTips() {
        tipsPane.getChildren().clear();
        tipsPane.setStyle("");

        tipsPane.getStyleClass().remove("interactive-guide-pane");
        tipsPane.getStyleClass().add("interactive-guide-pane");

        Label headerLabel = new Label("💡 Interactive Guide");
        headerLabel.getStyleClass().add("guide-title");

        tipsPane.getChildren().addAll(
                headerLabel,
                createInteractiveTipRow("Login to PMA.Core", this::startLoginTutorial),
                createInteractiveTipRow("Open Collections Folder", this::startCollectionsFolderTutorial),
                createInteractiveTipRow("Create Collection", this::startCreateCollectionTutorial),
                createInteractiveTipRow("Rename Collection", this::startRenameCollectionTutorial),
                createInteractiveTipRow("Add Slides To Collection", this::startAddSlidesToCollectionTutorial),
                createInteractiveTipRow("Save All Collections", this::startSaveAllCollectionsTutorial)
        );
    }
    
    /**
     * Two steps: the Add Collection button, then the collection tab pane.
     */
    private void startCreateCollectionTutorial() {
        currentTutorialSteps = List.of(
                new TutorialStep(
                        addCollectionButton,
                        "Create Collection",
                        "Click '+ Add Collection' to create a new collection tab.\n\n" +
                        "Collections help you organize slides before opening them in QuPath."
                ),
                new TutorialStep(
                        collectionsTabPane,
                        "Collection tab",
                        "Each collection appears as a separate tab.\n\n" +
                        "The active collection is where selected slides will be added."
                )
        );

        tutorialStepIndex = 0;
        showTutorialStep();
    }
    
    private void startRenameCollectionTutorial() {
        currentTutorialSteps = List.of(
                new TutorialStep(
                        getSelectedCollectionTabHeader(),
                        "Rename Collection",
                        "Right-click a collection tab.\n\n" +
                        "A context menu will appear with the Rename option.\n\n" +
                        "Click Rename to change the collection name."
                )
        );

        tutorialStepIndex = 0;
        showTutorialStep();
    }

    /**
     * Finds the header node of the selected tab by matching its label text against the tab's
     * title; collection names are unique, so at most one header matches. Falls back to the whole
     * tab pane.
     */
    private Node getSelectedCollectionTabHeader() {
        Tab selectedTab = collectionsTabPane.getSelectionModel().getSelectedItem();

        if (selectedTab == null) {
            return collectionsTabPane;
        }

        String tabText = selectedTab.getText();

        for (Node node : collectionsTabPane.lookupAll(".tab")) {
            Label label = (Label) node.lookup(".tab-label");

            if (label != null && tabText.equals(label.getText())) {
                return node;
            }
        }

        return collectionsTabPane;
    }
    
    private void startAddSlidesToCollectionTutorial() {
        currentTutorialSteps = List.of(
                new TutorialStep(
                        treeWebView,
                        "Add Slides To Collection",
                        "Use the Server Tree to browse PMA.Core content.\n\n" +
                        "You can expand root directories, folders, subfolders, and slides.\n\n" +
                        "Select checkboxes next to folders or slides. Selected items are " +
                        "automatically added to the currently active collection."
                )
        );

        tutorialStepIndex = 0;
        showTutorialStep();
    }
    
    private void startSaveAllCollectionsTutorial() {
        currentTutorialSteps = List.of(
                new TutorialStep(
                        saveAllCollectionsButton,
                        "Save All Collections",
                        "Click Save All Collections to save all current collections to local JSON files.\n\n" +
                        "Saved collections will be restored automatically the next time the plugin is opened."
                )
        );

        tutorialStepIndex = 0;
        showTutorialStep();
    }

    /**
     * Starts the tutorial for the tip at currentTipIndex; only the login and collections-folder
     * tips start one, others do nothing.
     */
    private void showCurrentTip() {
        String tip = interactiveTips.get(currentTipIndex);
        
        if ("Login to PMA.Core".equals(tip)) {
            startLoginTutorial();
            return;
        }
        
        if ("Open Collections Folder".equals(tip)) {
            startCollectionsFolderTutorial();
            return;
        }
        
    }
    
    /**
     * Six steps that follow the login form from URL to Log In.
     */
    private void startLoginTutorial() {
        currentTutorialSteps = List.of(
                new TutorialStep(
                        urlField,
                        "1. Enter PMA.Core URL",
                        "Paste the PMA.Core server URL here."
                ),
                new TutorialStep(
                        testConnectionButton,
                        "2. Test connection",
                        "Click Test to verify that the server is reachable before logging in."
                ),
                new TutorialStep(
                        usernameField,
                        "3. Enter username",
                        "Type your PMA.Core username here."
                ),
                new TutorialStep(
                        passwordField,
                        "4. Enter password",
                        "Type your PMA.Core password here."
                ),
                new TutorialStep(
                        rememberCheckBox,
                        "5. Remember login",
                        "Enable this checkbox if you want the plugin to remember your login details for the next sessions."
                ),
                new TutorialStep(
                        loginButton,
                        "6. Log in",
                        "Click Log In to create a PMA.Core session."
                )
        );

        tutorialStepIndex = 0;
        showTutorialStep();
    }
    
    /**
     * Draws the current step as a popup overlay covering the target's scene: four dimmed
     * rectangles around the target, a purple outline 4 px outside it and a card with Back, Next
     * and Skip. A target that is null or not in a scene shows nothing, with the previous popup
     * already hidden.
     */
    private void showTutorialStep() {	
    	hideTutorialPopupOnly();
        if (currentTutorialSteps.isEmpty()) {
            return;
        }

        TutorialStep step = currentTutorialSteps.get(tutorialStepIndex);

        if (step.target == null || step.target.getScene() == null) {
            return;
        }

        Scene scene = step.target.getScene();
        Window window = scene.getWindow();

        Bounds b = step.target.localToScene(step.target.getBoundsInLocal());

        double sw = scene.getWidth();
        double sh = scene.getHeight();

        Pane overlay = new Pane();
        overlay.setPrefSize(sw, sh);

        Color dim = Color.rgb(0, 0, 0, 0.65);

        // Four dimmed rectangles around the target leave it uncovered
        Rectangle top = new Rectangle(0, 0, sw, b.getMinY());
        // Example: a target from x 100 to 200 and y 50 to 80 in a 1000 by 600 scene leaves a top
        // band of height 50, a bottom band from y 80, and side bands 30 px tall left of x 100 and
        // right of x 200.
        Rectangle bottom = new Rectangle(0, b.getMaxY(), sw, sh - b.getMaxY());
        Rectangle left = new Rectangle(0, b.getMinY(), b.getMinX(), b.getHeight());
        Rectangle right = new Rectangle(b.getMaxX(), b.getMinY(), sw - b.getMaxX(), b.getHeight());

        top.setFill(dim);
        bottom.setFill(dim);
        left.setFill(dim);
        right.setFill(dim);

        Rectangle highlight = new Rectangle(
                b.getMinX() - 4,
                b.getMinY() - 4,
                b.getWidth() + 8,
                b.getHeight() + 8
        );

        highlight.setFill(Color.TRANSPARENT);
        highlight.setStroke(Color.web("#8b5cf6"));
        highlight.setStrokeWidth(3);
        highlight.setArcWidth(10);
        highlight.setArcHeight(10);

        Label title = new Label(step.title);
        title.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: white;");

        Label text = new Label(step.text);
        text.setWrapText(true);
        text.setStyle("-fx-font-size: 12px; -fx-text-fill: #e5e7eb;");

        // Back is hidden on the first step and Skip on the last, where Next reads Finish, so the
        // step index never leaves the list.
        Button backButton = new Button("Back");
        Button nextButton = new Button(
                tutorialStepIndex == currentTutorialSteps.size() - 1 ? "Finish" : "Next"
        );

        Button skipButton = new Button("Skip");

        boolean isFinalStep = tutorialStepIndex == currentTutorialSteps.size() - 1;

        skipButton.setVisible(!isFinalStep);
        skipButton.setManaged(!isFinalStep);
        boolean isFirstStep = tutorialStepIndex == 0;

        backButton.setVisible(!isFirstStep);
        backButton.setManaged(!isFirstStep);
        backButton.setOnAction(e -> {
            tutorialStepIndex--;
            showTutorialStep();
        });

        nextButton.setOnAction(e -> {
            if (tutorialStepIndex >= currentTutorialSteps.size() - 1) {
                closeTutorialOverlay();
                return;
            }

            tutorialStepIndex++;
            showTutorialStep();
        });

        skipButton.setOnAction(e -> closeTutorialOverlay());

        HBox buttons = new HBox(8, backButton, nextButton, skipButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox card = new VBox(10, title, text, buttons);
        card.setPrefWidth(280);
        card.setStyle(
                "-fx-background-color: #111827;" +
                "-fx-background-radius: 10;" +
                "-fx-padding: 14;" +
                "-fx-border-color: #8b5cf6;" +
                "-fx-border-radius: 10;" +
                "-fx-border-width: 1;"
        );

        // The card goes 14 px to the right of the target, or 300 px to its left when it would pass
        // the right edge, and is then kept at least 10 px inside the scene. Example: target right
        // edge 900 in a scene 1000 wide gives 914, and 914 + 300 > 1000, so the card moves to the
        // target's left edge minus 300.
        double cardX = b.getMaxX() + 14;
        double cardY = b.getMinY();

        if (cardX + 300 > sw) {
            cardX = b.getMinX() - 300;
        }

        if (cardX < 10) {
            cardX = 10;
        }

        if (cardY + 160 > sh) {
            cardY = sh - 170;
        }

        if (cardY < 10) {
            cardY = 10;
        }

        card.setLayoutX(cardX);
        card.setLayoutY(cardY);

        overlay.getChildren().addAll(top, bottom, left, right, highlight, card);

        tutorialPopup = new Popup();
        tutorialPopup.getContent().add(overlay);
        tutorialPopup.setAutoHide(false);

        // The popup is placed at the scene's top-left corner in screen coordinates, so the overlay
        // lines up with the scene it dims.
        tutorialPopup.show(
                window,
                window.getX() + scene.getX(),
                window.getY() + scene.getY()
        );
        
        tutorialScene = scene;
        tutorialWindow = window;

        ensureTutorialResizeListener();
    }
    
    /**
     * Attaches one listener to the scene's size and the window's position and size, re-laying the
     * overlay whenever they change. It is attached only once, to the first tutorial's scene and
     * window, until closeTutorialOverlay removes it.
     */
    private void ensureTutorialResizeListener() {
        if (tutorialLayoutListener != null) {
            return;
        }

        tutorialLayoutListener = (obs, oldV, newV) -> requestTutorialRelayout();

        tutorialScene.widthProperty().addListener(tutorialLayoutListener);
        tutorialScene.heightProperty().addListener(tutorialLayoutListener);

        tutorialWindow.xProperty().addListener(tutorialLayoutListener);
        tutorialWindow.yProperty().addListener(tutorialLayoutListener);
        tutorialWindow.widthProperty().addListener(tutorialLayoutListener);
        tutorialWindow.heightProperty().addListener(tutorialLayoutListener);
    }

    /**
     * Schedules at most one relayout per pulse, however many size or position events arrive, and
     * skips it once the tutorial has been closed.
     */
    private void requestTutorialRelayout() {
        if (tutorialPopup == null) {
            return;
        }

        if (tutorialRelayoutScheduled) {
            return;
        }

        tutorialRelayoutScheduled = true;

        Platform.runLater(() -> {
            tutorialRelayoutScheduled = false;

            if (tutorialPopup == null) {
                return;
            }

            if (currentTutorialSteps.isEmpty()) {
                return;
            }

            showTutorialStep();
        });
    }

    /**
     * Removes the relayout listener from the scene and window it was attached to, so a later
     * tutorial can attach it again.
     */
    private void detachTutorialResizeListener() {
        if (tutorialLayoutListener == null) {
            return;
        }

        if (tutorialScene != null) {
            tutorialScene.widthProperty().removeListener(tutorialLayoutListener);
            tutorialScene.heightProperty().removeListener(tutorialLayoutListener);
        }

        if (tutorialWindow != null) {
            tutorialWindow.xProperty().removeListener(tutorialLayoutListener);
            tutorialWindow.yProperty().removeListener(tutorialLayoutListener);
            tutorialWindow.widthProperty().removeListener(tutorialLayoutListener);
            tutorialWindow.heightProperty().removeListener(tutorialLayoutListener);
        }

        tutorialLayoutListener = null;
    }
    
    /**
     * Hides the overlay but keeps the listeners and step state, so showTutorialStep can redraw
     * right after.
     */
    private void hideTutorialPopupOnly() {
        if (tutorialPopup != null) {
            tutorialPopup.hide();
            tutorialPopup = null;
        }
    }
    
    /**
     * Ends the tutorial: the listeners are detached before the popup is hidden, and a relayout
     * already scheduled finds no popup and does nothing.
     */
    private void closeTutorialOverlay() {
        detachTutorialResizeListener();
        hideTutorialPopupOnly();

        tutorialScene = null;
        tutorialWindow = null;

        tutorialRelayoutScheduled = false;
    }
    
    /**
     * A single step pointing at the button that opens the collections folder.
     */
    private void startCollectionsFolderTutorial() {
        currentTutorialSteps = List.of(
                new TutorialStep(
                        openCollectionsFolderButton,
                        "Open Collections Folder",
                        "Click this button to open the local folder where all saved collection JSON files are stored."
                )
        );

        tutorialStepIndex = 0;
        showTutorialStep();
    }
    
}
