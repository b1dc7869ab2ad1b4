/*
 * Annotation dialog controller. Each button hides the window and then passes annotation text to a
 * ParsAnnoToLoad instance. Cancel sends the static annotationData to dataToJson, and OK sends
 * DataStorage's annoData to dataToRoi.
 */
package gui.view;

import gui.ViewState;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

import loadAnnotations.ParsAnnoToLoad;

public class LoadAnnotationsWindow implements IPmaController {

	@FXML
	private AnchorPane annoAnchor;

	@FXML
	private Button cancelB;
	@FXML
	private Button okB;

	/**
	 * Static, and read when the button is clicked rather than when the handler is registered, so
	 * it can be set after setParams.
	 */
	public static String annotationData;

	ParsAnnoToLoad annotations = new ParsAnnoToLoad();

	@FXML
	public void setParams(ViewState state) {

		//CANCEL============
		cancelB.setOnAction(event -> {

			cancelB.getScene().getWindow().hide();
			annotations.dataToJson(annotationData);

		});

		//OK================
		okB.setOnAction(eventAction -> {

			okB.getScene().getWindow().hide();

			annotations.dataToRoi(DataStorage.getAnnoData());	

		});
	}
}
