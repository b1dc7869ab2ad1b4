/*
 * Lets the user pick a slide from a server tree shown in an embedded web page, then choose
 * channels and output scale before PmaClient loads the slide into QuPath. setParams loads the page
 * with the server URL, session and start folder in the URL fragment. The page reports the chosen
 * path through a JavaScript alert, and JavaConnector.passPath turns it into a ROI-selection call,
 * a default full-slide rectangle and all channels, then fills the channel and scale controls
 * through cropSettingsController. OK (or loadSelectedImage) passes those choices to
 * PmaClient.continueAfterScale, stores the slide and its size in DataStorage, fetches annotations
 * for non-Start sessions and installs the QuPath extension. A tutorial overlay is laid over the
 * scene once the scene exists.
 */
package gui.view;

import gui.FrameManager;
import gui.QuPathUiExtension;
import gui.ViewState;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import network.Core;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.IndexedCheckModel;
import org.json.JSONArray;

import plugin.Channel;
import plugin.ImageInfo;
import plugin.PmaClient;
import plugin.PmaServerTypes;
import plugin.RoiRectangle;

import qupath.lib.gui.QuPathGUI;

public class TreeController implements Initializable, IPmaController {

	@FXML
	private Button okButton;

	@FXML
	public WebView webViewer;

	@FXML
	private Label slideLabelScale;

	@FXML
	private ImageView thumbnailImage;

	@FXML
	private Label serverLabel;

	@FXML
	public ChoiceBox<String> scaleBox; // defined combo box

	@FXML
	public Label sizeLabel;

	@FXML
	private Label slideLabel;

	@FXML
	public CheckComboBox<String> channelsBox;

	@FXML
	public CheckBox scalebarCheckbox;

	@FXML
	public CheckBox windowsCheckbox;
	
	@FXML
	public Label loadingSettings;

	private QuPathGUI qupath;

	/**
	 * The fields from rectangles to path are copied from the ViewState in cropSettingsController
	 * and read later by onOkClick, so OK only has data to send after a slide has been picked.
	 */
	private RoiRectangle rectangles[];
	private PmaServerTypes serverType;
	private int layer;
	private int timeFrame;
	private String path;

	/**
	 * Largest width or height over all rectangles; the three scale factors below are derived from
	 * it.
	 */
	private long maxDimension = 0;

	/**
	 * Factor that brings the largest side down to 1000 px, capped at 1 so a small slide is never
	 * enlarged.
	 */
	private double scaleSmall;

	/**
	 * Factor that brings the largest side to 2500 px; it is offered only when it does not enlarge
	 * the slide.
	 */
	private double scaleMedium;

	private double scaleLarge;

	private ImageInfo imageInfo;
	private String sessionId = null;

	private JavaConnector javaConnector = new JavaConnector();

	/**
	 * A single listener object, so cropSettingsController can remove and re-add the same instance;
	 * it ignores the old and new values and just refreshes the size label.
	 */
	private final ChangeListener<String> scaleListener = (observable, oldValue, newValue) -> onScaleSelected(null);

	private ViewState state;

	private TutorialManager tutorial;
	private TutorialOverlay tutorialOverlay;

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public ViewState getState() {
		return state;
	}

	public void setState(ViewState state) {
		this.state = state;
	}

	/**
	 * @return the thumbnailImage
	 */
	public ImageView getThumbnailImage() {
		return thumbnailImage;
	}

	/**
	 * @return the webViewer
	 */
	public WebView getWebViewer() {
		return webViewer;
	}
	/**
	 * @return the scaleBox
	 */
	public ChoiceBox<String> getScaleBox() {
		return scaleBox;
	}
	public JavaConnector getJavaConnector() {
		return javaConnector;
	}


	public void setExternalThumbnailView(ImageView view) {
		this.thumbnailImage = view;
	}


	@Override
	@FXML
	public void initialize(URL url, ResourceBundle resourceBundle) {
		
		okButton.setDisable(true);

		qupath = QuPathGUI.getInstance();
		// Deferred because the scene may not be attached to the web view while FXML injection
		// runs; if it is still missing, the overlay waits for the scene property to become
		// non-null.
		Platform.runLater(() -> {
			// Asegurar que la escena está completamente lista
			if (webViewer.getScene() == null) {
				webViewer.sceneProperty().addListener((obs, oldScene, newScene) -> {
					if (newScene != null) {
						initTutorialOverlay(newScene);
					}
				});
			} else {
				initTutorialOverlay(webViewer.getScene());
			}
		});
	}
	private void initTutorialOverlay(Scene scene) {

	    // A second call returns early, so at most one overlay and one tutorial exist per
	    // controller.
	    if (scene == null || tutorialOverlay != null)
	        return;

	    tutorialOverlay = new TutorialOverlay();

	    // The overlay is added on top of the scene root, which must be a Pane, and is sized to the
	    // scene as it is at this moment.
	    Pane root = (Pane) scene.getRoot();
	    root.getChildren().add(tutorialOverlay);

	    tutorialOverlay.resizeOverlay(
	            scene.getWidth(),
	            scene.getHeight());

	    tutorial = new TutorialManager(tutorialOverlay, this);
	    tutorial.start();	}
	/** URL-encode query params safely */
	private static String enc(String v) {
		// Null becomes an empty value, so a missing session id or start folder still yields a
		// well-formed pair such as "sessionId=&".
		return URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8);
	}

	@FXML
	public void setParams(ViewState state) {

		this.state = state;
		// Registers this instance as the shared tree controller, so other classes reach it through
		// DataStorage.
		DataStorage.treeController = this;
		// Label and control changes run later on the FX thread, after this method has returned.
		Platform.runLater(() -> {
			updateInstructionLabel(state);
			if (state.serverType == PmaServerTypes.Start) {
				hideLoadingSettingsForStart(state);
			}
		});

		try {
			WebEngine webEngine = webViewer.getEngine();

			// Hook to receive JS messages (QuPath_Post_Path)
			webEngine.setOnAlert(evt -> {
				String data = evt.getData();
				if (data != null && data.startsWith("qpath:path:")) {
					String selectedPath = URLDecoder.decode(
							data.substring("qpath:path:".length()),
							StandardCharsets.UTF_8);

					// Pass the path to the Java connector
					javaConnector.passPath(selectedPath);
				}
			});
			String serverName = DescHelper.getServerDesc(state.serverType);

			String webUrl = TreeController.class.getResource("/gui/view/pmaUiTree.html").toURI().toString();
			// Values go after '#', so they reach the page's script as the fragment rather than as
			// a request query.
			String fullUrl = webUrl
				    + "#serverUrl=" + enc(state.serverUrl)
				    + "&sessionId=" + enc(state.sessionId)
				    + "&startDir=" + enc(state.startDir)
				    +"&serverName=" + enc(serverName);

			// The alert hook is set before the load, so messages the page sends while starting up
			// are caught.
			webEngine.load(fullUrl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	public class JavaConnector {

		// Called from the web view's alert hook with the selected slide path
		public void passPath(String path) {

			if (path != null) {
				// Remembers the selected slide's folder in the state, which setParams passes as
				// startDir on a later tree load.
				state.startDir = Paths.get(path).getParent().toString();

				// PmaClient fills state.imageInfo here, before the labels and controls below read
				// it.
				PmaClient.openRoiSelector(state, path);
				setParamsRoiSelectorController(state);

				// Hide tutorial immediately after selection
				if (tutorialOverlay != null) {
					tutorialOverlay.setVisible(false);
				}

				// Enable OK button after slide selection
				okButton.setDisable(false);
				// Show scale hint AFTER slide is loaded
				Platform.runLater(() -> {
					showScaleHint(state);
				});

			}
		}
	}

	public void setParamsRoiSelectorController(ViewState state) {
		imageInfo = state.imageInfo;
		slideLabel.setText(DescHelper.getServerDesc(state.serverType) + "/" + state.imageInfo.getFilename());
		sessionId = state.sessionId;
		this.state = state;

		// Create REST url
		String baseUrl;

		// Start slides keep their own base URL; any other server uses the URL stored at login in
		// DataStorage.url.
		if (state.imageInfo.getBaseUrl().contains(PmaClient.START_URL))
			baseUrl = state.imageInfo.getBaseUrl();
		else
			baseUrl = DataStorage.url;

		// A slash is added only when the base lacks one, so bases "X" and "X/" both give
		// "X/thumbnail?sessionID=...&pathOrUid=...".
		String thumbnailUrl = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "thumbnail?" + "sessionID="
				+ URLEncoder.encode(state.sessionId, StandardCharsets.UTF_8) + "&pathOrUid="
				+ URLEncoder.encode(state.imageInfo.getFilename(), StandardCharsets.UTF_8);

		// The second argument loads the image in the background, so the view does not wait for the
		// server.
		thumbnailImage.setImage(new Image(thumbnailUrl, true));

		state.activeLayer = 0;
		state.activeTimeFrame = 0;

//		Set channels automatically
		Channel[] imageChannels = imageInfo.getChannels();
		// Every channel is marked active by its channel ID; cropSettingsController later checks
		// these same values as item indices in channelsBox.
		int[] activeChannels = new int[imageChannels.length];

		for (int i = 0; i < imageChannels.length; ++i) {
			activeChannels[i] = imageChannels[i].getChannelID();
		}
		state.activeChannels = activeChannels;

//		Set rectangles automatically
		RoiRectangle[] rectangles = new RoiRectangle[1];
		// One rectangle covering the whole slide, so the sizes listed by scale are sizes of the
		// full slide.
		rectangles[0] = new RoiRectangle(0, 0, imageInfo.getWidth(), imageInfo.getHeight());
		state.rectangles = rectangles;

		// Runs before cropSettingsController, which reads the rectangles and channels just stored
		// in the state.
		PmaClient.continueAfterRoi(state);

		cropSettingsController(state, qupath);

		if (QuPathUiExtension.instance != null) {
			QuPathUiExtension.instance.updateScaleFromController(this);
		}

		if(QuPathUiExtension.instance != null) QuPathUiExtension.instance.showThumbnailOnly();

	}

	public String getPath() {
		return path;
	}

	public void cropSettingsController(ViewState state, QuPathGUI qp) {
		this.state = state;
		qupath = qp;

		serverLabel.setText(DescHelper.getServerDesc(state.serverType));
		slideLabel.setText(state.imageInfo.getFilename());

		String slidePath = String.valueOf(state.imageInfo.getFilename());
		// Keeps only the text after the last '/', e.g. "a/b/slide.svs" shows "slide.svs"; a name
		// without '/' stays whole.
		String slideName = slidePath.substring(slidePath.lastIndexOf("/") + 1);
		slideLabelScale.setText(slideName);

		rectangles = state.rectangles;
		serverType = state.serverType;
		sessionId = state.sessionId;
		imageInfo = state.imageInfo;
		layer = state.activeLayer;
		timeFrame = state.activeTimeFrame;
		path = imageInfo.getFilename();
		
		//fill channelsBox
		List<String> channelsNames = new ArrayList<>();

		for (Channel channel : imageInfo.getChannels()) {
			channelsNames.add(channel.getName());
		}

		// Checks are cleared before the items are replaced, so no check from the previous slide's
		// list carries over.
		channelsBox.getCheckModel().clearChecks();
		channelsBox.getItems().clear();
		channelsBox.getItems().addAll(FXCollections.observableList(channelsNames));
		
		//check activeChannels in channelsBox
		IndexedCheckModel<String> checkModel = channelsBox.getCheckModel();
		
		for (int i : state.activeChannels) {
			checkModel.check(i);
		}

		//get max dimension size
		maxDimension = 0;
		// Example: a 5000 x 4000 rectangle gives maxDimension 5000, scaleSmall 0.2 and scaleMedium
		// 0.5; a 2000 px slide gives scaleSmall 0.5 and scaleMedium 1.25.
		for (RoiRectangle rect : rectangles) {
			maxDimension = Math.max(maxDimension, Math.max(rect.height, rect.width));
		}

		scaleSmall = 1000d / maxDimension;
		if (scaleSmall > 1)
			scaleSmall = 1;

		scaleMedium = 2500d / maxDimension;
		scaleLarge = 1d;

		ArrayList<String> scaleValues = new ArrayList<>();
		scaleValues.add("Small");
		// With scaleMedium at 1.25, Medium is left out and the box offers only Small and Full.
		if (scaleMedium <= 1)
			scaleValues.add("Medium");
		scaleValues.add("Full");
		scaleBox.setItems(FXCollections.observableList(scaleValues));
		// Full is preselected, and the size label is filled right away without waiting for a
		// selection event.
		scaleBox.setValue("Full");

		onScaleSelected(null);

		// Added once: every picked slide comes through here
		scaleBox.getSelectionModel().selectedItemProperty().removeListener(scaleListener);
		scaleBox.getSelectionModel().selectedItemProperty().addListener(scaleListener);

	}

	@FXML
	public void onScaleSelected(ActionEvent event) {

		double scale = getScale();

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		nf.setGroupingUsed(false);
		nf.setParseIntegerOnly(true);

		StringBuilder sb = new StringBuilder();
		// Each rectangle gives "WxH" in whole pixels without grouping separators, joined by ';';
		// e.g. 5000 x 4000 at Small (0.2) shows "1000x800".
		for (RoiRectangle rect : rectangles) {
			if (sb.length() != 0)
				sb.append(";");
			sb.append(nf.format(rect.width * scale)).append("x").append(nf.format(rect.height * scale));
		}
		sizeLabel.setText(sb.toString());
	}

	private double getScale() {

		String selectedScale = scaleBox.getValue();
		// With no selection the Small factor is used; a label outside the three names yields 0,
		// which shows as "0x0".
		if (selectedScale == null)
			return scaleSmall;

		switch (selectedScale) {
		case "Small":
			return scaleSmall;
		case "Medium":
			return scaleMedium;
		case "Full":
			return scaleLarge;
		default:
			return 0;
		}
	}

	@FXML
	private void onCancelClick(ActionEvent event) {
		FrameManager.showRootView();
	}

	@FXML
	private void onOkClick(ActionEvent event) throws IOException {
		// Closes an annotations window left open from an earlier slide before loading the new one.
		if (DataStorage.stageAnnoMana != null) {
			DataStorage.stageAnnoMana.close();
		}
		// OK stays disabled until another slide is picked through passPath.
		okButton.setDisable(true);

		IndexedCheckModel<String> checkModel = channelsBox.getCheckModel();

		ArrayList<Integer> channels = new ArrayList<>();

		// channels holds the item indices of checked entries, not channel IDs.
		for (int i = 0; i < checkModel.getItemCount(); i++) {
			if (checkModel.isChecked(i)) {
				channels.add(i);
			}
		}

		// The slide that opens is the one Save writes to, at the size chosen for it
		DataStorage.pathForQ = path;
		// Width of the last rectangle; with the single full-slide rectangle, this is the slide
		// width.
		DataStorage.maxRectW = rectangles[rectangles.length - 1].width;
		DataStorage.finalSize = sizeLabel.getText();

		// Stops when the session had gone and the re-login view was shown instead
		if (!PmaClient.continueAfterScale(qupath, rectangles, channels.toArray(new Integer[0]), scalebarCheckbox.isSelected(), getScale(),
				serverType, path, sessionId, imageInfo, windowsCheckbox.isSelected(), layer, timeFrame)) {
			return;
		}

		ViewState state = new ViewState();

		// Start sessions skip the annotation lookup and go straight to installing the extension.
		if (PmaClient.START_SESSION.equals(sessionId)) {
			new QuPathUiExtension().installExtension(QuPathGUI.getInstance());

		} else {
			// The annotation request uses a fresh session ID from DataStorage rather than the
			// stored sessionId field.
			String sessionId = DataStorage.reInvokeSessionID();
			List<JSONArray> jsonArray = new ArrayList<>(Collections.singleton(Core.getAnnotations(path, sessionId)));

			// Wrapping in a one-element list makes toString give "[[]]" for an empty annotation
			// array and "[null]" when getAnnotations returns null; only other results open the
			// annotations window.
			String jsArray = jsonArray.toString();
			DataStorage.annoData = jsArray;
			LoadAnnotationsWindow.annotationData = jsArray;
			DataStorage.jsonArrayData = jsonArray;

			if (!"[[]]".equals(jsArray) && !"[null]".equals(jsArray)) {
				Platform.runLater(() -> {
					// The window opens later on the FX thread with a new, empty ViewState; the
					// extension is installed in both branches.
					FrameManager.loadAnnotationsWindow(state);
				});

				new QuPathUiExtension().installExtension(QuPathGUI.getInstance());
			} else {
				new QuPathUiExtension().installExtension(QuPathGUI.getInstance());
			}
		}

	}

	private void showScaleHint(ViewState state) {

	    // Start slides load directly, so their hint leaves out the scale step.
	    String hintText = state.serverType == PmaServerTypes.Start ? "Click OK to load the selected slide"
	            : "Choose scale and click on OK button         ";

	    Label hint = new Label(hintText);

	    hint.setStyle("-fx-background-color: white;" + "-fx-padding: 10;" + "-fx-background-radius: 8;"
	            + "-fx-font-size: 13px;");

	    ImageView pointer = new ImageView(new Image(getClass()
	            .getResource("/gui/view/pma.ui/assets/finger-down-50px.png")
	            .toExternalForm()));

	    pointer.setFitWidth(40);
	    pointer.setPreserveRatio(true);

	    // Hint and pointer are added to the scene root, which must be a Pane, and are placed in
	    // scene coordinates.
	    Pane root = (Pane) webViewer.getScene().getRoot();

	    root.getChildren().addAll(hint, pointer);

	    // base position near serverLabel
	    Bounds b = serverLabel.localToScene(serverLabel.getBoundsInLocal());

	    // The hint starts 100 px left of and 130 px above the server label.
	    double x = b.getMinX() - 100;
	    double y = b.getMinY() - 130;

	    hint.setLayoutX(x);
	    hint.setLayoutY(y);

	    // CSS and layout are applied now so that getWidth returns the hint's real width, which
	    // places the pointer 220 px past its right edge.
	    hint.applyCss();
	    hint.layout();

	    pointer.setLayoutX(x + hint.getWidth() + 220);
	    pointer.setLayoutY(y + 4);

	    // animation

	    TranslateTransition tt = new TranslateTransition(Duration.seconds(1), pointer);

	    tt.setFromY(0);
	    tt.setToY(8);
	    tt.setAutoReverse(true);
	    tt.setCycleCount(Timeline.INDEFINITE);

	    tt.play();

	    // remover después de 5 segundos

	    Timeline hide = new Timeline(new KeyFrame(Duration.seconds(5), e -> {

	        root.getChildren().remove(hint);
	        root.getChildren().remove(pointer);
	        tt.stop();

	    }));

	    hide.play();
	}
	public void loadSelectedImage() {

	    try {
	    	// The event is null here; onOkClick does not read it.
	    	onOkClick(null);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	private void hideLoadingSettingsForStart(ViewState state) {
		// Only Start keeps this reduced view; other server types keep all settings controls.
		if (state == null || state.serverType != PmaServerTypes.Start || serverLabel == null) {
			return;
		}

		serverLabel.setText("PMA.Start");

		// setManaged(false) also takes each control out of layout, so the grid leaves no empty
		// cells.
		channelsBox.setVisible(false);
		channelsBox.setManaged(false);
		scaleBox.setVisible(false);
		scaleBox.setManaged(false);
		scalebarCheckbox.setVisible(false);
		scalebarCheckbox.setManaged(false);
		windowsCheckbox.setVisible(false);
		windowsCheckbox.setManaged(false);
		sizeLabel.setVisible(false);
		sizeLabel.setManaged(false);

		// Caption labels are found by exact text among the siblings of serverLabel, so a caption
		// whose text differs stays visible.
		GridPane gridPane = (GridPane) serverLabel.getParent();
		for (Node node : gridPane.getChildren()) {
			if (node instanceof Label) {
				Label label = (Label) node;
				String text = label.getText();
				if ("Available channels".equals(text) || "Scale".equals(text) || "Show scalebar".equals(text)
						|| "Channels in different windows".equals(text) || "Final size in pixels".equals(text)) {
					label.setVisible(false);
					label.setManaged(false);
				}
			}
		}
	}

	private void updateInstructionLabel(ViewState state) {
		if (state == null || webViewer == null) {
			return;
		}
		// The caption is looked for only in a GridPane that directly holds the web view.
		if (!(webViewer.getParent() instanceof GridPane)) {
			return;
		}
		GridPane gridPane = (GridPane) webViewer.getParent();
		for (Node node : gridPane.getChildren()) {
			if (!(node instanceof Label)) {
				continue;
			}
			Label label = (Label) node;
			String text = label.getText();
			// Either caption matches, so the text can switch in both directions; the loop stops at
			// the first match, and server types other than Start and Core leave the text
			// unchanged.
			if ("Select a virtual slide".equals(text) || "Select local slide".equals(text)) {
				if (state.serverType == PmaServerTypes.Start) {
					label.setText("Select local slide");
				} else if (state.serverType == PmaServerTypes.Core) {
					label.setText("Select a virtual slide");
				}
				return;
			}
		}
	}
	

}
