/*
 * Lets the Pathomation view be dragged out of its QuPath tab into a floating window, and docked
 * back when a drag ends over the QuPath main window or the floating window is closed. All state is
 * static and shared: register must supply the tab and root first, then each pointer press, move
 * and release calls startDrag, drag and endDrag in that order. The same Parent instance moves
 * between the tab and the floating window's scene, and a placeholder label fills the tab while it
 * is away.
 */
package gui;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import qupath.lib.gui.QuPathGUI;

public class CollectionsDockManager {

    private static Tab quPathTab;
    private static Parent collectionsRoot;
    private static Stage detachedStage;

    /**
     * Screen point of the last press, used only for the drag threshold in drag.
     */
    private static double pressX;
    private static double pressY;

    /**
     * Pointer position relative to the floating window's top-left corner, so the window keeps its
     * place under the pointer while it moves.
     */
    private static double offsetX;
    private static double offsetY;

    /**
     * Set only after the pointer has moved past the threshold, so a plain click never detaches or
     * docks anything.
     */
    private static boolean dragging = false;

    public static void register(Tab tab, Parent root) {
        quPathTab = tab;
        collectionsRoot = root;
    }

    public static void startDrag(double screenX, double screenY) {
        pressX = screenX;
        pressY = screenY;
        dragging = false;

        if (detachedStage != null && detachedStage.isShowing()) {
            offsetX = screenX - detachedStage.getX();
            offsetY = screenY - detachedStage.getY();
        }
    }

    public static void drag(double screenX, double screenY) {
        // Manhattan distance from the press point: a press at (100,100) and a move to (112,105)
        // gives 17, under 20, so nothing happens; a move to (115,106) gives 21 and starts the
        // drag.
        double distance = Math.abs(screenX - pressX) + Math.abs(screenY - pressY);

        if (distance < 20)
            return;

        dragging = true;

        if (detachedStage != null && detachedStage.isShowing()) {
            detachedStage.setX(screenX - offsetX);
            detachedStage.setY(screenY - offsetY);
            return;
        }

        // The first move past the threshold with no showing window creates one; later moves take
        // the branch above.
        detach(screenX, screenY);

        // same offset that detach() used to place the new window
        offsetX = 30;
        offsetY = 20;
    }

    public static void endDrag(double screenX, double screenY) {
        if (!dragging)
            return;

        // Dropping inside QuPath's window bounds docks the view; dropping elsewhere leaves the
        // window floating.
        if (detachedStage != null && detachedStage.isShowing() && isInsideQuPathWindow(screenX, screenY)) {
            attachBack();
        }

        dragging = false;
    }

    private static void detach(double screenX, double screenY) {

        if (quPathTab == null || collectionsRoot == null)
            return;

        // A node can have only one parent, and the root is about to become the new scene's root,
        // so the tab gets a placeholder.
        quPathTab.setContent(new StackPane(new Label("Pathomation window is detached")));

        detachedStage = new Stage();
        detachedStage.setTitle("Pathomation");
        detachedStage.setScene(new Scene(collectionsRoot, 1200, 800));

        // Places the window so the pointer sits 30 px right of and 20 px below its top-left
        // corner.
        detachedStage.setX(screenX - 30);
        detachedStage.setY(screenY - 20);
        // Closing the floating window from its title bar docks the view back instead of discarding
        // it.
        detachedStage.setOnCloseRequest(e -> {
            attachBack();
        });

        detachedStage.show();
    }

    /**
     * Package-private so the tab opener can call it; with no floating window it only puts the root
     * back into the registered tab.
     */
    static void attachBack() {

        if (quPathTab == null || collectionsRoot == null)
            return;

        if (detachedStage != null) {
            detachedStage.setOnCloseRequest(null);

            // release the root from the detached scene so it can be reattached
            detachedStage.getScene().setRoot(new StackPane());

            detachedStage.close();
            detachedStage = null;
        }

        // restore ROOT container
        quPathTab.setContent(collectionsRoot);
    }

    private static boolean isInsideQuPathWindow(double screenX, double screenY) {

        QuPathGUI qupath = QuPathGUI.getInstance();

        if (qupath == null || qupath.getStage() == null)
            return false;

        Stage stage = qupath.getStage();

        // Inclusive on all four edges and measured against the stage's outer position and size.
        return screenX >= stage.getX() && screenX <= stage.getX() + stage.getWidth() && screenY >= stage.getY()
                && screenY <= stage.getY() + stage.getHeight();
    }
}
