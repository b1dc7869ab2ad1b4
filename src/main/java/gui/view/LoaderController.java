/*
 * Loading window that shows one progress bar per loading-state model. initialize builds the rows
 * and starts a daemon task that polls FrameManager.getLoadingState every 300 ms. The task pushes
 * each model's progress to its bar on the FX thread and keeps looping while any model is
 * unfinished. When every model is complete the task hides the frame. Cancel interrupts the task
 * and returns to the root view.
 */
package gui.view;

import gui.FrameManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import plugin.LoadingStateModel;
import plugin.PmaServerTypes;

public class LoaderController implements Initializable, IPmaController {

    @FXML
    private GridPane gridPane;

    @FXML
    private Label serverLabel;

    @FXML
    private Label slideLabel;

    /**
     * Numbers the tile labels from 1. The grid row is 2 + rowNumber, so the first tile occupies
     * row 3.
     */
    private int rowNumber = 1;

    /**
     * Looked up by model.getIndex(). The bars are added in the order getLoadingState returns them
     * during initialize, so each index must match that position, and a model added later has no
     * bar.
     */
    private ArrayList<ProgressBar> progressBars;

    private Task<Void> task;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        progressBars = new ArrayList<>();

        for (LoadingStateModel model : FrameManager.getLoadingState()) {
            addNewRow(model);
        }

        // Polls the loading state every 300 ms on a daemon thread, so an unfinished poll never
        // keeps the JVM alive; Cancel stops it.
        task = new Task<Void>() {
            @Override
            public Void call() throws InterruptedException {

                // AtomicBoolean because the forEach lambda cannot assign a captured local
                // variable.
                AtomicBoolean inProgress = new AtomicBoolean(false);

                do {
                    // Re-evaluated on every pass so the loop ends once all tiles are done
                    inProgress.set(false);

                    ArrayList<LoadingStateModel> models = FrameManager.getLoadingState();

                    models.forEach(model -> {

                        double progress = model.getProgress();

                        ProgressBar progressBar = progressBars.get(model.getIndex());

                        // Progress is read into a local variable first, so the FX thread applies
                        // the value read on this pass.
                        Platform.runLater(() -> progressBar.setProgress(progress));

                        // A total of 0 counts as unfinished, so a model that does not yet know its
                        // size keeps the loop running.
                        if (model.getCurrentValue() != model.getTotal() || model.getTotal() == 0) {
                            inProgress.set(true);
                        }

                    });

                    // Task.cancel interrupts this thread, so sleep throws InterruptedException,
                    // which ends call before the frame is hidden.
                    Thread.sleep(300);

                } while (inProgress.get());

                FrameManager.setVisible(false);
                return null;
            }
        };

        Thread thread = new Thread(task);

        thread.setDaemon(true);

        thread.start();
    }

    @FXML
    private void onCancelClick(ActionEvent event) {

        task.cancel();
        FrameManager.showRootView();
    }

    private void addNewRow(LoadingStateModel model) {

        int startFromRow = 2;

        gridPane.addRow(startFromRow + rowNumber);

        ProgressBar progressBar = new ProgressBar();

        progressBar.setPadding(new Insets(10, 0, 10, 0));

        progressBar.setProgress(model.getProgress());

        progressBar.setPrefWidth(150);

        progressBars.add(progressBar);

        gridPane.add(progressBar, 1, startFromRow + rowNumber);

        Label label = new Label("Tile " + rowNumber);

        label.setPadding(new Insets(0, 0, 0, 10));

        gridPane.add(label, 0, startFromRow + rowNumber);

        rowNumber++;

        // Each added row grows the window by 40 pixels so the new row fits.
        Stage stage = FrameManager.getStage();

        stage.setWidth(stage.getWidth());

        stage.setHeight(stage.getHeight() + 40);
    }

    /**
     * Must be called after initialize, since the labels are injected by FXML.
     */
    public void setParams(PmaServerTypes serverType, String slide) {

        serverLabel.setText(DescHelper.getServerDesc(serverType));

        slideLabel.setText(slide);
    }

}
