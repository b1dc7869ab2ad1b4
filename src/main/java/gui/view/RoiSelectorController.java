/*
 * Controller for choosing the region to import from a slide. setParams takes the shared ViewState,
 * shows the server label and file name, and loads a thumbnail through the server's thumbnail
 * endpoint using the session id. OK writes the selection back into that same ViewState: layer 0,
 * time frame 0, every channel id of the image, and one rectangle covering the whole image.
 */
package gui.view;

import gui.FrameManager;
import gui.ViewState;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import plugin.Channel;
import plugin.ImageInfo;
import plugin.RoiRectangle;

public class RoiSelectorController implements Initializable, IPmaController {

    @FXML
    private Button okButton;

    @FXML
    private Button backButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Label slideLabel;

    @FXML
    private ImageView thumbnailImage;

    private ImageInfo imageInfo;
    private String sessionId;
    
    /**
     * This is the caller's object, so changes made in onOkClick are visible to whoever passed it
     * in.
     */
    private ViewState state;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

    }

    @FXML
    private void onCancelClick(ActionEvent event) {

        FrameManager.showRootView();
    }

    @FXML
    private void onBackClick(ActionEvent event) {

    }

    @FXML
    private void onOkClick(ActionEvent event) {
       
    	// The first layer and time frame are always chosen.
    	state.activeLayer=0;
    	state.activeTimeFrame=0;
    	
    	
    	Channel[] imageChannels = imageInfo.getChannels();
    	
    	// Every channel is activated, in the order the image lists them; an image with no channels
    	// gives an empty array.
    	int[] activeChannels = new int[imageChannels.length];
    	
    	for(int i=0;i<imageChannels.length;i++){
    		activeChannels[i] = imageChannels[i].getChannelID();
    	}
    	
    	state.activeChannels = activeChannels;
    	// A single rectangle from (0, 0) with the full image size; for example, a 4000x3000 image
    	// gives (0, 0, 4000, 3000).
    	state.rectangles = new RoiRectangle[]{new RoiRectangle(0,0,imageInfo.getWidth(),imageInfo.getHeight())};
    	
    	
    	 
    }

    @FXML
    private void onClearClick(ActionEvent event) {

    }

    @FXML
    private void onDrawClick(ActionEvent event) {

    }

    /**
     * Must be called after FXML injection, because it writes to slideLabel and thumbnailImage.
     */
    public void setParams(ViewState state) {
    	

        this.imageInfo = state.imageInfo;
        System.out.println(this.imageInfo+"   this.imageInfo  ROISELECTOR");
        slideLabel.setText(DescHelper.getServerDesc(state.serverType) + '/' + state.imageInfo.getFilename());
        this.sessionId = state.sessionId;
        this.state = state;
        System.out.println(this.state+"   this.state = state  ROISELECTOR");
        // The base URL is appended to directly, so it must supply its own trailing slash.
        // URLEncoder uses form encoding, so a file name "a b/c.svs" becomes "a+b%2Fc.svs".
        String thumbnailUrl = state.imageInfo.getBaseUrl() + "thumbnail?sessionID="
                + URLEncoder.encode(state.sessionId, StandardCharsets.UTF_8)
                + "&pathOrUid=" + URLEncoder.encode(state.imageInfo.getFilename(), StandardCharsets.UTF_8);
        
        System.out.println(thumbnailUrl+"   thumbnailUrl  ROISELECTOR");
        // This Image constructor loads without background loading, so the download runs on the
        // calling thread.
        thumbnailImage.setImage(new Image(thumbnailUrl));
    }


}
