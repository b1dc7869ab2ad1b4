package gui;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import qupath.lib.gui.QuPathGUI;

public class CollectionsQuPathTabOpener {

    private static final String COLLECTIONS_TAB_ID = "pathomation-collections-tab";

    /**
     * Runs on the FX thread; if QuPath, its stage, scene or main tab pane is missing, nothing
     * happens.
     */
    public static void open(CollectionsController controller) {

        Platform.runLater(() -> {
            QuPathGUI qupath = QuPathGUI.getInstance();

            if (qupath == null || qupath.getStage() == null) {
                return;
            }

            Scene scene = qupath.getStage().getScene();
            if (scene == null)
                return;

            TabPane mainTabs = findMainTabPane(scene);
            if (mainTabs == null)
                return;

            // Drops an earlier Pathomation tab and the save-annotations tab so reopening never
            // leaves duplicates.
            closeUserTabs(mainTabs);

            /*
             * Pass the SAME root the controller was initialized with.
             * No reload. No new controller. No duplicated table.
             */
            Parent collectionsRoot = CollectionsController.getMainRoot();

            // A floating window gives the root back and closes, so the root can go in the new tab.
            CollectionsDockManager.attachBack();

            // Called before the root is placed in the tab.
            controller.prepareForQuPathTab();

            Tab collectionsTab = new Tab("Pathomation", collectionsRoot);
            collectionsTab.setId(COLLECTIONS_TAB_ID);
            collectionsTab.setClosable(true);

            // Tab and root are registered before the tab is shown, so the dock manager can detach
            // them from then on.
            CollectionsDockManager.register(collectionsTab, collectionsRoot);

            mainTabs.getTabs().add(collectionsTab);
            mainTabs.getSelectionModel().select(collectionsTab);

            /*
             * Hide original Collections window; the view is now docked in QuPath.
             */
            if (FrameManager.getStage() != null) {
                FrameManager.getStage().hide();
            }

            controller.openFirstSlideFromLeftMostCollectionInQuPath();

        });
    }

    private static void closeUserTabs(TabPane mainTabs) {

        List<Tab> tabsToRemove = new ArrayList<>();

        // Removal is collected first because the tab list cannot be changed while it is being
        // iterated.
        for (Tab tab : mainTabs.getTabs()) {

            String id = tab.getId();

            // remove OUR tab
            if (COLLECTIONS_TAB_ID.equals(id)) {
                tabsToRemove.add(tab);
            }

            // remove save annotations tab
            if ("save-annotations-tab".equals(id)) {
                tabsToRemove.add(tab);
            }
        }

        // remove only if found
        mainTabs.getTabs().removeAll(tabsToRemove);
    }

    private static TabPane findMainTabPane(Scene scene) {

        // Depends on the default "tab-pane" style class; a tab pane that has lost it is not found.
        for (Node node : scene.getRoot().lookupAll(".tab-pane")) {
            if (!(node instanceof TabPane))
                continue;

            TabPane tabPane = (TabPane) node;

            // Identify the main TabPane by its "Project" tab
            for (Tab tab : tabPane.getTabs()) {

                // Matches the visible text exactly, so a renamed or translated "Project" tab
                // leaves no match.
                if ("Project".equals(tab.getText())) {
                    return tabPane;
                }
            }
        }

        return null;
    }
}
