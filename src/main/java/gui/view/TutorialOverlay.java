/*
 * Draws a tutorial layer: a 60% black mask with a rounded hole cut out, a white label typed out
 * one character at a time, and a bouncing pointer image beside it. Shape.subtract returns a new
 * shape each time, so resizeOverlay and focusOnNode rebuild the mask from background and hole and
 * put it back at child index 0, where the constructor placed it. Every node is mouse-transparent,
 * so clicks reach the controls beneath.
 */
package gui.view;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

public class TutorialOverlay extends Pane {

	private Rectangle background;
	private Rectangle hole;
	private Shape mask;

	private Label text;
	private ImageView pointer;
	private TranslateTransition pointerAnimation;
	private Timeline typing;

	public TutorialOverlay() {

		// Only painted pixels could take events; with the mouse-transparent settings below, none
		// do.
		setPickOnBounds(false);

		background = new Rectangle();
		background.setFill(Color.rgb(0, 0, 0, 0.6));

		hole = new Rectangle();
		hole.setArcWidth(20);
		hole.setArcHeight(20);

		// Both rectangles are still zero-size here; resizeOverlay or focusOnNode sets their sizes
		// and builds the mask again.
		mask = Shape.subtract(background, hole);

		// texto tutorial

		text = new Label();
		text.setStyle(
				"-fx-background-color: white;" +
						"-fx-padding: 10;" +
						"-fx-background-radius: 8;" +
						"-fx-font-size: 13px;");

		// puntero animado

		pointer = new ImageView(
				new Image(
						getClass().getResource(
								"/gui/view/pma.ui/assets/finger-down-50px.png").toExternalForm()));

		pointer.setFitWidth(40);
		pointer.setPreserveRatio(true);

		getChildren().addAll(mask, text, pointer);

		setMouseTransparent(true);
		mask.setMouseTransparent(true);
		text.setMouseTransparent(true);
		pointer.setMouseTransparent(true);
	}

	/* ================= RESIZE ================= */

	public void resizeOverlay(double width, double height) {

		background.setWidth(width);
		background.setHeight(height);

		// The hole keeps its last position, so a resize keeps the focused area cut out.
		mask = Shape.subtract(background, hole);

		getChildren().set(0, mask);
		mask.setFill(Color.rgb(0, 0, 0, 0.6));
		mask.setMouseTransparent(true);
	}

	/* ================= TEXTO TUTORIAL ================= */

	public void showText(String content, double x, double y) {

		text.setLayoutX(x);
		text.setLayoutY(y);

		// The label is emptied before typing, so nothing of the previous prompt remains.
		text.setText("");

		typeText(text, content);

		// esperar a que el layout se calcule (para que width >0)

		Timeline delay = new Timeline(new KeyFrame(Duration.millis(300), e -> {

			movePointerNearText();
		}));

		delay.play();
	}

	public void movePointerNearText() {

		text.applyCss();
		text.layout();

		// The pointer goes 40 px right of the text's right edge and 18 px above the text's
		// vertical middle.
		double x = text.getLayoutX() + text.getWidth() + 40;
		double y = text.getLayoutY() + (text.getHeight() / 2) - 18;

		pointer.setLayoutX(x);
		pointer.setLayoutY(y);

		// One animation at a time: a text shown again replaces the earlier one
		if (pointerAnimation != null) {
			pointerAnimation.stop();
		}
		TranslateTransition tt = pointerAnimation = new TranslateTransition(Duration.seconds(1), pointer);

		tt.setFromY(0);
		tt.setToY(8);

		tt.setAutoReverse(true);
		tt.setCycleCount(Animation.INDEFINITE);

		tt.play();
	}

	private void typeText(Label label, String content) {

		Timeline timeline = typing = new Timeline();

		StringBuilder displayed = new StringBuilder();

		// Frame i fires at 25*i ms and appends character i, so a 22-character prompt finishes at
		// 525 ms; an empty string plays an empty timeline.
		for (int i = 0; i < content.length(); i++) {

			final int index = i;

			timeline.getKeyFrames().add(

					new KeyFrame(

							Duration.millis(25 * i),

							e -> {

								displayed.append(content.charAt(index));
								label.setText(displayed.toString());
							}));
		}

		timeline.play();
	}

	public void clear() {

		// Stops only the most recent typing timeline; the pointer and mask stay as they are.
		if (typing != null) {
			typing.stop();
		}
		text.setText("");
	}

	/* ================= FOCUS HOLE ================= */

	public void focusOnNode(Node node) {

		// The hole uses scene coordinates, which line up with the overlay only while it sits at
		// the origin of the scene root.
		Bounds b = node.localToScene(node.getBoundsInLocal());

		hole.setX(b.getMinX());
		hole.setY(b.getMinY());

		hole.setWidth(b.getWidth());
		hole.setHeight(b.getHeight());

		mask = Shape.subtract(background, hole);

		getChildren().set(0, mask);
		mask.setFill(Color.rgb(0, 0, 0, 0.6));
		mask.setMouseTransparent(true);
	}
}
