/*
 * Handles the root menu. Each source choice first clears the shared session fields in DataStorage,
 * then hands control to PmaClient or FrameManager to open that source's view. Import runs a chosen
 * .histoj file through PmaClient on a background thread. On load, the controller creates the two
 * checkbox text files in the working directory if they are missing.
 */
package gui.view;

import gui.FrameManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.json.JSONException;

import plugin.PmaClient;

public class RootLayoutController implements Initializable, IPmaController {
	
	@FXML
	private void onStartSelected(ActionEvent event) {
		cleanData();
		// The frame is hidden only when PmaClient reports that a file was picked; on false the
		// root view stays up.
		boolean result = PmaClient.selectFileFromStart();
		if (result)
			FrameManager.setVisible(false);
	}
	
	@FXML
	private void onCoreSelected(ActionEvent event) {
		cleanData();
		FrameManager.showLoginCoreView();
	}
	
	@FXML 
	private void onCollectionsSelected(ActionEvent event)
	{
		cleanData();
		FrameManager.showCollectionsView();
	}
	
	@FXML
	private void onCloudSelected(ActionEvent event) {
		cleanData();
		FrameManager.showLoginCloudView();
	}
	
	@FXML
	public void onImportSelected(ActionEvent event) throws JSONException {
		FileChooser fileChooser = new FileChooser();
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("HistoJ import files", "*.histoj"));
		Window window = ((Node) (event.getSource())).getScene().getWindow();
		// The dialog is owned by the window of the clicked control; a cancelled dialog returns
		// null, and then nothing runs.
		File file = fileChooser.showOpenDialog(window);

		if (file != null) {
            // Opening runs off the JavaFX thread, so the menu handler returns at once.
            Thread t = new Thread(() -> PmaClient.openImportedFile(file));
            t.start();
        }
	}
	
	/**
	 * Resets every shared session field to null, so later readers must handle null url, session
	 * ids and annotation data. The slide open in QuPath (pathForQ) is kept: Save and the docked
	 * Collections view still write to it.
	 */
	public void cleanData() {
		DataStorage.url = null;
		DataStorage.name = null;
		DataStorage.password = null;
		DataStorage.annoData= null;
		DataStorage.sessionIdCloud = null;
		DataStorage.sessionIdCore = null;
		DataStorage.jsonArrayData = null;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	    File coreCheckboxFile = new File("checkboxCore.txt");
	    File cloudCheckboxFile = new File("checkboxCloud.txt");
	    try {
	        // Because && short-circuits, the cloud file is created only when this call also
	        // created the core file; an IOException from either call is rethrown unchecked.
	        if (coreCheckboxFile.createNewFile() && cloudCheckboxFile.createNewFile()) {
	        }
	    } catch (IOException e) {
	        throw new RuntimeException(e);
	    }
	}


}
