/*
 * Border pane that loads the Collections FXML view once in its constructor and puts it in the
 * center; on any load failure it prints the stack trace and stays empty.
 */
package gui;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;

public class CollectionsQuPathPanel extends BorderPane {

    public CollectionsQuPathPanel() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/gui/CollectionsView.fxml"));
            Parent view = loader.load();

            setCenter(view);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
