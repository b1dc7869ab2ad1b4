/*
 * Steps through a one-step tutorial. Step 0 darkens everything except the tree web view and types
 * a prompt above it, worded for local or virtual slides according to the controller's server type.
 * Calling next() past step 0 shows nothing new.
 */
package gui.view;

import javafx.geometry.Bounds;
import javafx.scene.Node;

import plugin.PmaServerTypes;

public class TutorialManager {

	private TutorialOverlay overlay;
	private TreeController controller;

	private int step = 0;

	public TutorialManager(TutorialOverlay overlay,
			TreeController controller) {

		this.overlay = overlay;
		this.controller = controller;
	}

	public void start() {

		step = 0;

		showStep();
	}

	public void next() {

		step++;

		showStep();
	}

	private void showStep() {

		switch (step) {

		case 0:

			Node target = controller.getWebViewer();

			overlay.focusOnNode(target);

			Bounds b = target.localToScene(target.getBoundsInLocal());

			String text;

			if (controller.getState() != null
					&& controller.getState().serverType == PmaServerTypes.Start) {

				text = "Select a local slide";

			} else {

				text = "Select a virtual slide";

			}

			// The text sits 50 px above the web view's top-left corner, in scene coordinates.
			overlay.showText(
					text,
					b.getMinX(),
					b.getMinY() - 50);

			break;
		default:
			break;
		}
	}
}
