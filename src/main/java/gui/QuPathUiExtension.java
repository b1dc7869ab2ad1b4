/*
 * Builds a side tab in QuPath's main tab pane where a user browses slides in an embedded web page,
 * previews a chosen slide with its scale and channel options, and pushes the open image's
 * annotations to the server. installExtension assembles the controls on the FX thread and keeps
 * them in instance fields; addTreeView then loads a bundled HTML tree whose alert messages carry
 * the chosen path to the shared TreeController. The tab switches between a tree layout
 * (showTreeView) and a preview layout with OK and Back (showThumbnailOnly), while
 * updateScaleFromController copies the controller's channel, scale and checkbox state into the
 * tab's own controls and OK copies them back before loading. Saving runs saveAnnotations on a
 * daemon thread and shows its JSON result in a status label. Much of the state is shared through
 * DataStorage static fields and the static instance field.
 */
package gui;

import com.google.gson.JsonObject;
import network.Core;

import gui.view.DataStorage;
import gui.view.DescHelper;
import gui.view.TreeController;

import java.awt.image.BufferedImage;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.CheckComboBox;

import plugin.PmaServerTypes;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.gui.extensions.QuPathExtension;
import qupath.lib.images.ImageData;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;

import saveAnnotations.PushToCore;

/**
 * QuPath extension that adds a Pathomation tab, a menu item and a toolbar button,
 * and wires the TreeController webview/thumbnail
 */
public class QuPathUiExtension implements QuPathExtension {

    /**
     * Holds the most recently installed extension; it is assigned before the deferred UI build, so
     * its control fields stay null until that queued FX work has run.
     */
    public static QuPathUiExtension instance;
    public WebView webViewer;
    public ImageView thumbnailImage;
    public Button backButton;
    public Button loadNextImageButton;
    public VBox scalePanel;
    public Label serverLabel;
    public Label slideLabel;
    public ChoiceBox<String> scaleBox;
    public Label sizeLabel;
    public CheckBox scalebarCheckbox;
    public CheckBox windowsCheckbox;
    public CheckComboBox<String> channelsBox;
    /**
     * Kept so updateScaleFromController can detach the previous listener before adding one bound
     * to the new controller; without the removal each update would stack another listener that
     * keeps writing to an earlier controller.
     */
    private ChangeListener<String> scaleListener;
    public Label nextImageLabel;
    public ScrollPane mainScrollPane;
    public VBox saveSection;
    /**
     * Server type of the last state or controller passed in; showThumbnailOnly reads it to decide
     * whether the scale panel and the scale prompt appear.
     */
    private PmaServerTypes currentServerType;
    /**
     * Read from DataStorage once, when the object is created; the web alert handler in addTreeView
     * passes paths through this copy, whereas the OK button and installExtension read
     * DataStorage.treeController at the moment they run.
     */
    TreeController treeController = DataStorage.treeController;

    @Override
    public void installExtension(QuPathGUI qupath) {

        instance = this;

        // All UI work is queued with Platform.runLater so it runs on the FX thread; the lookups of
        // the tab pane, menu bar and toolbar below search the scene graph of QuPath's stage.
        Platform.runLater(() -> {


            Scene scene = qupath.getStage().getScene();

            // ----- WEBVIEW -----
            webViewer = new WebView();
            // Min, pref and max are all 250 pixels, so the tree area neither grows nor shrinks
            // with the surrounding VBox.
            webViewer.setPrefHeight(250);
            webViewer.setMinHeight(250);
            webViewer.setMaxHeight(250);

            backButton = new Button("Back");

            // Visible and managed are always switched together so a hidden control also takes no
            // layout space; showThumbnailOnly turns both on and showTreeView turns both off.
            backButton.setVisible(false);
            backButton.setManaged(false);
            backButton.setOnAction(e -> showTreeView());

            // ===== реальный TabPane и ГЛОБАЛЬНЫЙ ScrollPane =====
            TabPane mainTabs = findMainTabPane(scene);
            if (mainTabs != null) {
                // Any earlier tab with this id is dropped first, so a repeated install replaces
                // the tab instead of adding a second one.
                mainTabs.getTabs().removeIf(t -> "save-annotations-tab".equals(t.getId()));

                VBox content = new VBox(20);
                content.setPadding(new Insets(16, 14, 16, 14));

                nextImageLabel = new Label("Select a virtual slide");
                nextImageLabel.setStyle("-fx-font-weight: bold;");

                loadNextImageButton = new Button("OK");
                loadNextImageButton.setStyle("-fx-background-color: #4A90E2;" +
                        "-fx-text-fill: white;" +
                        "-fx-background-radius: 6;");

                // Hover changes only the background shade; the exit handler writes back the exact
                // starting style string, so the initial style and both handlers must be edited
                // together.
                loadNextImageButton.setOnMouseEntered(e ->
                        loadNextImageButton.setStyle(
                                "-fx-background-color: #3A7BD5; -fx-text-fill: white; -fx-background-radius: 6;"
                        )
                );

                loadNextImageButton.setOnMouseExited(e ->
                        loadNextImageButton.setStyle(
                                "-fx-background-color: #4A90E2; -fx-text-fill: white; -fx-background-radius: 6;"
                        )
                );

                // OK starts hidden and appears only in the preview layout.
                loadNextImageButton.setVisible(false);
                loadNextImageButton.setManaged(false);
                loadNextImageButton.setOnAction(e -> {
                    // Does nothing when no controller has been stored yet.
                    if (DataStorage.treeController != null) {
                        // The tab's own channel checks and boxes are handed to the controller, as the scale is
                        TreeController controller = DataStorage.treeController;
                        // The controller's checks are cleared first so its checked set ends equal
                        // to the tab's: with the tab checking indices 0 and 2 and the controller
                        // checking 1, the controller ends with 0 and 2. The copy goes by index,
                        // which relies on both boxes listing the same items in the same order, as
                        // updateScaleFromController arranges.
                        controller.channelsBox.getCheckModel().clearChecks();
                        channelsBox.getCheckModel().getCheckedIndices().forEach(controller.channelsBox.getCheckModel()::check);
                        controller.scalebarCheckbox.setSelected(scalebarCheckbox.isSelected());
                        controller.windowsCheckbox.setSelected(windowsCheckbox.isSelected());
                        DataStorage.treeController.loadSelectedImage();
                    }
                });

                HBox buttonsBox = new HBox(10);
                buttonsBox.setAlignment(Pos.CENTER_RIGHT);
                buttonsBox.getChildren().addAll(backButton, loadNextImageButton);



                Label title = new Label("Saving annotations in PMA.Core");
                title.setStyle("-fx-font-weight: bold; -fx-font-size: 10px;");
                Button saveButton = new Button("Save");
                saveButton.setStyle("-fx-background-color: #4A90E2;" +
                        "-fx-text-fill: white;" +
                        "-fx-background-radius: 6;");
                saveButton.setOnMouseEntered(e ->
                        saveButton.setStyle(
                                "-fx-background-color: #3A7BD5; -fx-text-fill: white; -fx-background-radius: 6;"
                        )
                );

                saveButton.setOnMouseExited(e ->
                        saveButton.setStyle(
                                "-fx-background-color: #4A90E2; -fx-text-fill: white; -fx-background-radius: 6;"
                        )
                );

                // The status label stays hidden and unmanaged until a save starts.
                Label saveStatusLabel = new Label();
                saveStatusLabel.setVisible(false);
                saveStatusLabel.setManaged(false);

                HBox saveControls = new HBox(12, saveButton, saveStatusLabel);
                saveControls.setAlignment(Pos.CENTER_LEFT);

                // Shown only for Core servers, through the visibility helpers called from
                // addTreeView and updateScaleFromController.
                saveSection = new VBox(10, title, saveControls);
                saveSection.setPadding(new Insets(20));
                saveSection.setStyle("-fx-background-color: rgba(210,210,210,0.6);" +
                        "-fx-background-radius: 24;");

                // Width is fixed at 200 with the aspect ratio kept; the view is handed to the
                // controller through setExternalThumbnailView, and showTreeView clears its image.
                thumbnailImage = new ImageView();
                thumbnailImage.setFitWidth(200);
                thumbnailImage.setPreserveRatio(true);
                thumbnailImage.setVisible(false);
                thumbnailImage.setManaged(false);

                serverLabel = new Label();
                slideLabel = new Label();
                // These controls mirror the controller's own ones: updateScaleFromController fills
                // them and the OK handler writes them back.
                channelsBox = new CheckComboBox<>();
                scaleBox = new ChoiceBox<>();
                sizeLabel = new Label();
                scalebarCheckbox = new CheckBox("Show scalebar");
                windowsCheckbox = new CheckBox("Channels in different windows");

                // Rows 0 to 6 each pair a caption in column 0 with its value control in column 1.
                GridPane grid = new GridPane();
                grid.setHgap(10);
                grid.setVgap(10);
                grid.setPadding(new Insets(10));
                grid.add(new Label("Server:"), 0, 0);
                grid.add(serverLabel, 1, 0);

                grid.add(new Label("Full path:"), 0, 1);
                grid.add(slideLabel, 1, 1);

                grid.add(new Label("Available channels:"), 0, 2);
                grid.add(channelsBox, 1, 2);

                grid.add(new Label("Scale:"), 0, 3);
                grid.add(scaleBox, 1, 3);

                grid.add(new Label("Show scalebar:"), 0, 4);
                grid.add(scalebarCheckbox, 1, 4);

                grid.add(new Label("Channels in different windows:"), 0, 5);
                grid.add(windowsCheckbox, 1, 5);

                grid.add(new Label("Final size in pixels:"), 0, 6);
                grid.add(sizeLabel, 1, 6);


                // Hidden until the preview layout is shown for a Core server.
                scalePanel = new VBox(grid);
                scalePanel.setStyle("-fx-border-color: lightgray;");
                scalePanel.setPadding(new Insets(10));
                scalePanel.setVisible(false);
                scalePanel.setManaged(false);

                saveButton.setOnAction(e -> {
                    // The button stays disabled until the task ends so a second save cannot start
                    // while one is running; the succeeded and failed handlers both re-enable it.
                    saveButton.setDisable(true);

                    saveStatusLabel.setText("⏳ Annotations saving...");
                    saveStatusLabel.setStyle("-fx-text-fill: #d97706; -fx-font-weight: bold;");
                    saveStatusLabel.setManaged(true);
                    saveStatusLabel.setVisible(true);

                    // saveAnnotations sleeps and may wait for a dialog, so it runs in a Task off
                    // the FX thread; the Task's succeeded and failed handlers run back on the FX
                    // thread, where the label may be changed.
                    Task<JsonObject> saveTask = new Task<>() {
                        @Override
                        protected JsonObject call() throws Exception {
                            return saveAnnotations();
                        }
                    };

                    saveTask.setOnSucceeded(event -> {
                        JsonObject res = saveTask.getValue();

                        // A result with a non-null "error" shows that message in red and stays on
                        // screen; anything else, a null result included, counts as success, whose
                        // text is hidden again after 2 seconds.
                        if (res != null && res.has("error") && !res.get("error").isJsonNull()) {
                            saveStatusLabel.setText(res.get("error").getAsString());
                            saveStatusLabel.setStyle("-fx-text-fill: #cc0000; -fx-font-weight: bold;");
                        } else {
                            saveStatusLabel.setText("✔ Annotations saved!");
                            saveStatusLabel.setStyle("-fx-text-fill: #16a34a; -fx-font-weight: bold;");

                            PauseTransition pause = new PauseTransition(Duration.seconds(2));
                            pause.setOnFinished(ev -> {
                                saveStatusLabel.setVisible(false);
                                saveStatusLabel.setManaged(false);
                            });
                            pause.play();
                        }

                        saveButton.setDisable(false);
                    });

                    // Fires when saveAnnotations throws, such as the checked exceptions it
                    // declares or a RuntimeException wrapping an interrupted sleep.
                    saveTask.setOnFailed(event -> {
                        saveStatusLabel.setText("Save failed");
                        saveStatusLabel.setStyle("-fx-text-fill: #cc0000; -fx-font-weight: bold;");
                        saveButton.setDisable(false);
                    });

                    Thread t = new Thread(saveTask);
                    // A daemon thread, so a save still in progress does not keep the JVM alive on
                    // exit.
                    t.setDaemon(true);
                    t.start();
                });

                // The thumbnail sits beside the scale panel; the slide section then stacks the
                // prompt label, web view, this preview row and the buttons.
                HBox previewBox = new HBox(20, thumbnailImage, scalePanel);

                VBox slideSection = new VBox(10, nextImageLabel, webViewer, previewBox, buttonsBox);
                slideSection.setPadding(new Insets(20));
                slideSection.setStyle("-fx-background-color: rgba(210,210,210,0.6);" +
                        "-fx-background-radius: 32;");

                content.getChildren().addAll(saveSection, slideSection);



                // Fit to width so the content follows the tab's width; showThumbnailOnly scrolls
                // this pane to its bottom.
                mainScrollPane = new ScrollPane(content);
                mainScrollPane.setFitToWidth(true);

                Tab pathomationTab = new Tab("Pathomation", mainScrollPane);
                pathomationTab.setId("save-annotations-tab");

                // The class lookup takes an absolute path with a leading slash, while the class
                // loader fallback takes the same name without it; if both return null the tab gets
                // neither an icon nor a header image.
                URL url = QuPathUiExtension.class.getResource("/gui/view/pathomation-logo-black.png");

                if (url == null) {
                    url = Thread.currentThread().getContextClassLoader().getResource("gui/view/pathomation-logo-black.png");
                }

                if (url != null) {

                    // A 16x16 copy with ratio kept and smoothing serves as the tab graphic; a
                    // second full-size copy is fitted to 180 pixels wide for the header.
                    ImageView icon = new ImageView(new Image(url.toExternalForm(), 16, 16, true, true));

                    icon.setPreserveRatio(true);
                    pathomationTab.setGraphic(icon);

                    ImageView big = new ImageView(new Image(url.toExternalForm()));
                    big.setFitWidth(180);
                    big.setPreserveRatio(true);

                    // Index 0 puts the logo above the save and slide sections.
                    content.getChildren().add(0, big);
                    VBox.setMargin(big, new Insets(0, 0, 12, 0));
                }

                pathomationTab.setClosable(true);
                mainTabs.getTabs().add(pathomationTab);
                mainTabs.getSelectionModel().select(pathomationTab);
            }


            // ----- MENU BAR: Automate > MyAction -----
            MenuBar menuBar = (MenuBar) scene.lookup(".menu-bar");
            if (menuBar != null) {
                // Menus are matched by exact text; an Automate menu is created and appended when
                // none exists.
                Menu automate = findTopMenu(menuBar, "Automate");
                if (automate == null) {
                    automate = new Menu("Automate");
                    menuBar.getMenus().add(automate);
                }

                MenuItem myAction = new MenuItem("My action…");
                myAction.setOnAction(e -> {
                    new Alert(Alert.AlertType.INFORMATION, "Action completed").showAndWait();
                });

                // Added once: every opened slide installs the extension again
                if (automate.getItems().stream().noneMatch(item -> "My action…".equals(item.getText()))) {
                    automate.getItems().add(new SeparatorMenuItem());
                    automate.getItems().add(myAction);
                }
            }

            // ----- TOOLBAR: MyBtn -----
            ToolBar topBar = findTopToolBar(scene);
            // The button is recognised by its text, so a repeated install adds no second copy;
            // only the first tool-bar found by style class receives it.
            if (topBar != null && topBar.getItems().stream().noneMatch(item -> item instanceof Button b && "MyBtn".equals(b.getText()))) {
                Button b = new Button("MyBtn");
                b.setTooltip(new Tooltip("MyBtn"));
                b.setOnAction(e ->
                        new Alert(Alert.AlertType.INFORMATION, "The button is pressed").showAndWait()
                );
                topBar.getItems().add(b);
            }

            // The tree view is wired only if DataStorage already holds a controller. showTreeView
            // runs whenever the tab was built, so the tree layout is the starting state.
            if (mainTabs != null) {
                if (DataStorage.treeController != null) {
                    // addTreeView loads the web tree for the controller's state and sets the
                    // Core-only sections, and the thumbnail view is then handed to the controller
                    // before showTreeView resets the layout.
                    addTreeView(DataStorage.treeController.getState());
                    DataStorage.treeController.setExternalThumbnailView(thumbnailImage);
                }
                showTreeView();
            }
        });
    }


    /**
     * Returns the first tab pane in the scene holding a tab titled exactly "Project"; null makes
     * installExtension skip the tab and tree wiring and makes removeSaveAnnotationsTab return
     * without change.
     */
    private static TabPane findMainTabPane(Scene scene) {
        var nodes = scene.getRoot().lookupAll(".tab-pane");
        for (var n : nodes) {
            if (n instanceof TabPane tp) {

                for (Tab t : tp.getTabs()) {
                    String txt = t.getText();
                    if (txt != null && txt.equals("Project")) return tp;
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on top-level menus only; null when none matches.
     */
    private static Menu findTopMenu(MenuBar bar, String title) {
        for (Menu m : bar.getMenus()) if (title.equals(m.getText())) return m;
        return null;
    }

    /**
     * Returns the first node with style class tool-bar that is a ToolBar, in lookupAll's order, or
     * null.
     */
    private static ToolBar findTopToolBar(Scene scene) {
        var nodes = scene.getRoot().lookupAll(".tool-bar");
        for (var n : nodes) if (n instanceof ToolBar tb) return tb;
        return null;
    }

    /**
     * Blocks with sleeps and may open modal alerts. It returns a JsonObject carrying either
     * "error" or "success" with a message. It is called from a background thread, yet it reads
     * QuPath's image data there; its Alert dialogs are built and shown on the FX thread.
     */
    public static JsonObject saveAnnotations() throws InterruptedException, ExecutionException {

        // With no open image an error result is returned before any server call.
        ImageData<BufferedImage> imageData = QuPathGUI.getInstance().getImageData();
        if (imageData == null) {
            JsonObject noImage = new JsonObject();
            noImage.addProperty("error", "No image is open in QuPath.");
            return noImage;
        }
        PathObjectHierarchy hierarchy = imageData.getHierarchy();
        Collection<PathObject> annotations = hierarchy.getAnnotationObjects();
        // The array is used only to count the annotations below.
        PathObject[] ptArray = annotations.toArray(new PathObject[annotations.size()]);

        JsonObject out = new JsonObject();

        DataStorage.pathForQ.substring(DataStorage.pathForQ.lastIndexOf("/") + 1);

        // The server is treated as Core when the URL contains "core". For such a server, a failed
        // ping of the session sends control to the reconnect path, which pushes annotations only
        // by trying the save again.
        if (DataStorage.url.contains("core") && !Core.ping(DataStorage.sessionIdCore)) {
            // With no session id the user is asked; Refresh stores a newly requested session id,
            // yet either choice returns the same network error from this call.
            if (DataStorage.sessionIdCore == null) {

                // The session is re-requested when the choice was Refresh.
                if (askToRefresh()) {
                    DataStorage.sessionIdCore = DataStorage.reInvokeSessionID();
                }
                out.addProperty("error", "There is something wrong with your network connection.\nPlease connect to a network connection \nand click on the refresh button.");
                return out;
            } else {
                // The branch is taken when re-requesting the session gives another one.
                if (!DataStorage.sessionIdCore.equals(DataStorage.reInvokeSessionID())) {
                    // A differing session id leads to a fresh connect with the stored URL, name
                    // and password; the user is then asked, and only Refresh falls through to the
                    // retry. When the ids match, no dialog appears and the retry happens at once.
                    DataStorage.sessionIdCore = Core.connect(DataStorage.url, DataStorage.name, DataStorage.password);
                    if (!askToRefresh()) {
                        out.addProperty("error", "There is something wrong with your network connection.\nPlease connect to a network connection \nand click on the refresh button.");
                        return out;
                    }
                }
                // Refresh, or a session that answers again: the save is tried again with it
                return saveAnnotations();
            }
        } else {
            // Reached when the URL lacks "core" or the ping succeeds; an empty annotation set
            // returns an error without pushing anything.
            if (ptArray.length == 0) {
                PauseTransition pause = new PauseTransition(Duration.seconds(5));
                pause.play();


                out.addProperty("error", "This slide has no annotations.");
                return out;
            } else if (ptArray.length > 0) {
                try {
                    // An interrupt during this half-second wait becomes a RuntimeException, which
                    // ends the Task in the failed state.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                PushToCore.saveAnno();
                // "my" is tested before "core"; both branches wait one second and return the same
                // success message, so the result depends only on which substring the URL contains.
                if (DataStorage.url.contains("my")) {
                    PauseTransition pause = new PauseTransition(Duration.seconds(5));
                    pause.play();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    out.addProperty("success", "Annotations successfully saved!");
                    return out;

                } else if (DataStorage.url.contains("core")) {
                    PauseTransition pause = new PauseTransition(Duration.seconds(5));
                    pause.play();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    out.addProperty("success", "Annotations successfully saved!");
                    return out;
                }
            }
        }
        // Reached when the URL contains neither substring.
        out.addProperty("success", "Annotations successfully saved!");
        return out;
    }

    /**
     * Warns of the network connection and says whether the user chose Refresh. The alert is built
     * and shown on the FX thread; the calling thread waits for the choice, which it assumes is a
     * button.
     */
    private static boolean askToRefresh() throws InterruptedException, ExecutionException {
        // The alert offers only this Refresh button. This must not be called on the FX thread: get
        // blocks the caller until the FX thread has run the queued dialog, and a blocked FX thread
        // could never run it.
        ButtonType refresh = new ButtonType("Refresh", ButtonBar.ButtonData.OK_DONE);
        FutureTask<Optional<ButtonType>> ask = new FutureTask<>(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING,
                    "There is something wrong with your network connection.\n" +
                            "Please connect to a network connection \n" +
                            "and click on the refresh button.", refresh);
            // The dialog's window title is set from the stored build string before it is shown.
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.setTitle(DataStorage.versionBuildNumber);
            return alert.showAndWait();
        });
        Platform.runLater(ask);
        // The choice is compared by identity with the Refresh type created above.
        return ask.get().get() == refresh;
    }

    /**
     * Runs on the FX thread and looks for the tab first by the id installExtension assigns, then
     * by the title "Save annotations"; at most one tab is removed per call, and it returns quietly
     * when QuPath or the main tab pane cannot be found.
     */
    public static void removeSaveAnnotationsTab() {
        Platform.runLater(() -> {
            QuPathGUI qupath = QuPathGUI.getInstance();
            if (qupath == null) return;

            Scene scene = qupath.getStage().getScene();
            TabPane mainTabs = findMainTabPane(scene);
            if (mainTabs == null) return;

            Tab toRemove = null;
            // 1) по id
            for (Tab t : mainTabs.getTabs()) {
                if ("save-annotations-tab".equals(t.getId())) {
                    toRemove = t;
                    break;
                }
            }
            // 2) по заголовку
            if (toRemove == null) {
                for (Tab t : mainTabs.getTabs()) {
                    if ("Save annotations".equals(t.getText())) {
                        toRemove = t;
                        break;
                    }
                }
            }
            if (toRemove != null) {
                mainTabs.getTabs().remove(toRemove);
            }
        });
    }

    /**
     * Null becomes an empty string before UTF-8 form encoding, so each fragment parameter is still
     * present; form encoding writes spaces as "+", so "a b/c" becomes "a+b%2Fc".
     */
    private static String enc(String s) {
        return URLEncoder.encode(
                s == null ? "" : s, StandardCharsets.UTF_8
        );
    }

    @Override
    public String getName() {
        return "QuPathUiExtension";
    }

    @Override
    public String getDescription() {
        return "Adds a tab, menu item and button to the toolbar.";
    }

    /**
     * Records the server type and sets the Core-only sections before loading the page, so the
     * tab's layout matches the state even if loading fails.
     */
    @FXML
    public void addTreeView(ViewState state) {
        currentServerType = state.serverType;
        String serverName = DescHelper.getServerDesc(state.serverType);

        updateSaveSectionVisibilityByState(state);
        updateScalePanelVisibilityByState(state);

        try {
            WebEngine webEngine = webViewer.getEngine();
            // The page reports a chosen slide through a JavaScript alert whose text starts with
            // "qpath:path:"; the rest is URL-decoded, so "qpath:path:Folder%2Fslide+1" yields
            // "Folder/slide 1". Other alert texts are ignored.
            webEngine.setOnAlert(event -> {
                String data = event.getData();
                if (data != null && data.startsWith("qpath:path:")) {
                    String selectedPath = URLDecoder.decode(
                            data.substring("qpath:path:".length()),
                            StandardCharsets.UTF_8
                    );

                    treeController.getJavaConnector().passPath(selectedPath);

                }
            });

            // A malformed resource URI is only printed, leaving the web view without a page.
            String webUrl = TreeController.class.getResource("/gui/view/pmaUiTree.html").toURI().toString();
             // The parameters follow "#", so they sit in the fragment and are not part of the
             // resource request; the start directory is always empty.
             String fullUrl = webUrl
                    + "#serverUrl=" + enc(state.serverUrl)
                    + "&sessionId=" + enc(state.sessionId)
                    + "&startDir=" + enc("")
                            + "&serverName=" + enc(serverName);

            webEngine.load(fullUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Показать только превью: скрыть WebView → показать thumbnailImageView.
     */
    public void showThumbnailOnly() {

        // Visibility alone would leave an empty 250-pixel gap; unmanaging removes the web view
        // from layout as well.
        webViewer.setVisible(false);
        webViewer.setManaged(false);

        thumbnailImage.setVisible(true);
        thumbnailImage.setManaged(true);

        backButton.setVisible(true);
        backButton.setManaged(true);

        loadNextImageButton.setVisible(true);
        loadNextImageButton.setManaged(true);

        // Only Core servers get the scale panel and the scale prompt; other types get the
        // load-or-back prompt.
        boolean isCore = (currentServerType == PmaServerTypes.Core);

        scalePanel.setVisible(isCore);
        scalePanel.setManaged(isCore);

        if(isCore) {
            nextImageLabel.setText("Choose scale and click on OK button");
        } else {
            nextImageLabel.setText("Click OK to load the slide, or Back to choose another slide");
        }

        // Both steps are deferred until the visibility changes have been applied; layout runs
        // first so that a vertical value of 1.0 scrolls to the bottom of the new content, bringing
        // OK into view.
        Platform.runLater(() -> setWideWidth(isCore));
        Platform.runLater(() -> {
            if (mainScrollPane != null) {

                mainScrollPane.layout();
                mainScrollPane.setVvalue(1.0);

            }
        });
    }

    /**
     * Вернуться к дереву: скрыть превью → показать браузер.
     */
    public void showTreeView() {

        // Beyond restoring the tree layout, this clears every per-slide value so no scales,
        // channels, size text or flags from the last slide remain; clearing the scale items hands
        // null to the scale listener, which ignores it.
        webViewer.setVisible(true);
        webViewer.setManaged(true);

        thumbnailImage.setVisible(false);
        thumbnailImage.setManaged(false);
        thumbnailImage.setImage(null);

        backButton.setVisible(false);
        backButton.setManaged(false);

        loadNextImageButton.setVisible(false);
        loadNextImageButton.setManaged(false);

        scalePanel.setVisible(false);
        scalePanel.setManaged(false);

        scaleBox.getItems().clear();
        sizeLabel.setText("");

        channelsBox.getCheckModel().clearChecks();
        channelsBox.getItems().clear();
        scalebarCheckbox.setSelected(false);
        windowsCheckbox.setSelected(false);

        nextImageLabel.setText("Load another image");

        // Deferred like the preview's width change, moving the divider back to 20 percent.
        Platform.runLater(this::setTreeWidth);
    }

    public void updateScaleFromController(TreeController controller) {
        // Items are replaced before checks are copied, and checks are cleared first, so the tab
        // ends with exactly the controller's items and checked indices.
        currentServerType = controller.getState().serverType;

        updateSaveSectionVisibility(controller);
        updateScalePanelVisibility(controller);

        // Текстовые поля
        serverLabel.setText(DescHelper.getServerDesc(controller.getState().serverType));
        slideLabel.setText(controller.getState().imageInfo.getFilename());

        // Каналы
        channelsBox.getCheckModel().clearChecks();
        channelsBox.getItems().clear();
        channelsBox.getItems().addAll(controller.channelsBox.getItems());
        for (int i = 0; i < controller.channelsBox.getCheckModel().getItemCount(); i++) {
            if (controller.channelsBox.getCheckModel().isChecked(i)) {
                channelsBox.getCheckModel().check(i);
            }
        }

        scaleBox.getItems().clear();
        scaleBox.getItems().addAll(controller.scaleBox.getItems());

        // The controller's scale is kept when set; otherwise "Full" is chosen if listed, else the
        // first item, and that choice is pushed into the controller and acted on before its size
        // text is copied. With items "1/4" and "Full" and nothing chosen, "Full" is used; with
        // "1/2" and "1/4", "1/2" is used.
        String selectedScale = controller.scaleBox.getValue();
        if (selectedScale != null && !selectedScale.isBlank()) {
            scaleBox.setValue(selectedScale);
        } else if (scaleBox.getItems().contains("Full")) {
            scaleBox.setValue("Full");
            controller.scaleBox.setValue("Full");
            controller.onScaleSelected(null);
        } else if (!scaleBox.getItems().isEmpty()) {
            scaleBox.setValue(scaleBox.getItems().get(0));
            controller.scaleBox.setValue(scaleBox.getValue());
            controller.onScaleSelected(null);
        }

        // Размер
        sizeLabel.setText(controller.sizeLabel.getText());

        // UI-флаги
        scalebarCheckbox.setSelected(controller.scalebarCheckbox.isSelected());
        windowsCheckbox.setSelected(controller.windowsCheckbox.isSelected());

        // Пересоздание listener’а
        if (scaleListener != null) {
            scaleBox.getSelectionModel().selectedItemProperty().removeListener(scaleListener);
        }

        // Cleared items give null, which is no choice to hand on
        scaleListener = (obs, oldVal, newVal) -> {
            if (controller != null && newVal != null) {
                controller.scaleBox.setValue(newVal);
                controller.onScaleSelected(null);
                sizeLabel.setText(controller.sizeLabel.getText());
            }
        };
        scaleBox.getSelectionModel().selectedItemProperty().addListener(scaleListener);
    }

    /**
     * Takes the type from a controller; returns without change while the section is unbuilt or the
     * controller or its state is null.
     */
    private void updateSaveSectionVisibility(TreeController controller) {
        if (saveSection == null || controller == null || controller.getState() == null) {
            return;
        }

        boolean isCore = controller.getState().serverType == PmaServerTypes.Core;
        saveSection.setVisible(isCore);
        saveSection.setManaged(isCore);
    }

    /**
     * Same rule as the save section, for the scale panel.
     */
    private void updateScalePanelVisibility(TreeController controller) {
        if (scalePanel == null || controller == null || controller.getState() == null) {
            return;
        }

        boolean isCore = controller.getState().serverType == PmaServerTypes.Core;
        scalePanel.setVisible(isCore);
        scalePanel.setManaged(isCore);
    }

    /**
     * Same rule, taking the type from a state instead of a controller.
     */
    private void updateSaveSectionVisibilityByState(ViewState state) {
        if (saveSection == null || state == null) {
            return;
        }

        boolean isCore = state.serverType == PmaServerTypes.Core;
        saveSection.setVisible(isCore);
        saveSection.setManaged(isCore);
    }

    /**
     * State-based twin of the scale panel helper; a null state or an unbuilt panel leaves it as it
     * is.
     */
    private void updateScalePanelVisibilityByState(ViewState state) {
        if (scalePanel == null || state == null) {
            return;
        }

        boolean isCore = state.serverType == PmaServerTypes.Core;
        scalePanel.setVisible(isCore);
        scalePanel.setManaged(isCore);
    }

    /**
     * Walks up from the web view to its nearest SplitPane ancestor and puts the first divider at
     * 20 percent; with no such ancestor nothing changes.
     */
    private void setTreeWidth() {
        Node parent = webViewer;
        while (parent != null && !(parent instanceof SplitPane)) {
            parent = parent.getParent();
        }

        if (parent instanceof SplitPane splitPane) {
            splitPane.setDividerPositions(0.20);
        }
    }

    /**
     * Same walk; 0.65 for Core leaves room for the scale panel beside the thumbnail, 0.35
     * otherwise, so on a 1600-pixel-wide split the divider lands near 1040 or 560 pixels.
     */
    private void setWideWidth(boolean isCore) {
        Node parent = webViewer;
        while (parent != null && !(parent instanceof SplitPane)) {
            parent = parent.getParent();
        }

        if (parent instanceof SplitPane splitPane) {
            splitPane.setDividerPositions(isCore ? 0.65 : 0.35);
        }
    }

}
