// Stand-in for the QuPath host's image viewer: shows the open image and outlines its annotations; a click on the
// image adds a point annotation there, the Delete key removes the last annotation.
package qupath.lib.gui.viewer;

import java.awt.image.BufferedImage;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Group;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Shape;

import qupath.lib.geom.Point2;
import qupath.lib.gui.QuPathGUI;
import qupath.lib.images.ImageData;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.PathObjects;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;
import qupath.lib.objects.hierarchy.events.PathObjectHierarchyListener;
import qupath.lib.regions.ImagePlane;
import qupath.lib.roi.ROIs;
import qupath.lib.roi.interfaces.ROI;

/**
 * Follows QuPathGUI's image data: the image is shown in a scroll pane and every annotation ROI is
 * drawn on top in image pixel coordinates, again after each hierarchy change. The plainest form of
 * QuPath's point tool and Delete key: a click (not a drag) on the image adds a point annotation at that
 * image position, and Delete, while the viewer has the focus (a click gives it), removes the last one.
 */
public class QuPathViewer {

	private static final int DEFAULT_COLOR = 0xFF0000;

	private final QuPathGUI qupath;
	private final ImageView imageView = new ImageView();
	private final Group overlay = new Group();
	private final StackPane view;
	private final PathObjectHierarchyListener listener = event -> {
		if (Platform.isFxApplicationThread()) {
			redraw();
		} else {
			Platform.runLater(this::redraw);
		}
	};

	public QuPathViewer(QuPathGUI qupath) {
		this.qupath = qupath;
		Group image = new Group(imageView, overlay);
		view = new StackPane(new ScrollPane(image));
		image.setOnMouseClicked(event -> {
			view.requestFocus();
			qupath.getStage().requestFocus();
			ImageData<BufferedImage> data = qupath.getImageData();
			if (data != null && event.isStillSincePress()) {
				data.getHierarchy().addObject(PathObjects.createAnnotationObject(
						ROIs.createPointsROI(event.getX(), event.getY(), ImagePlane.getDefaultPlane())));
			}
		});
		view.setOnKeyPressed(event -> {
			ImageData<BufferedImage> data = qupath.getImageData();
			if (event.getCode() == KeyCode.DELETE && data != null) {
				List<PathObject> annotations = List.copyOf(data.getHierarchy().getAnnotationObjects());
				if (!annotations.isEmpty()) {
					data.getHierarchy().removeObject(annotations.get(annotations.size() - 1), true);
				}
			}
		});
		qupath.imageDataProperty().addListener((obs, oldData, newData) -> show(oldData, newData));
	}

	public Pane getView() {
		return view;
	}

	/** Makes the data QuPath's current image data, which this viewer then shows. FX thread. */
	public void setImageData(ImageData<BufferedImage> data) {
		qupath.imageDataProperty().set(data);
	}

	private void show(ImageData<BufferedImage> oldData, ImageData<BufferedImage> newData) {
		if (oldData != null) {
			oldData.getHierarchy().removeListener(listener);
		}
		if (newData == null) {
			imageView.setImage(null);
		} else {
			// Shows only the default thumbnail, unlike QuPath's viewer, which paints the image in
			// tiles at the current zoom.
			imageView.setImage(SwingFXUtils.toFXImage(newData.getServer().getDefaultThumbnail(0, 0), null));
			newData.getHierarchy().addListener(listener);
		}
		redraw();
	}

	private void redraw() {
		overlay.getChildren().clear();
		ImageData<BufferedImage> data = qupath.getImageData();
		if (data == null) {
			return;
		}
		PathObjectHierarchy hierarchy = data.getHierarchy();
		for (PathObject object : hierarchy.getAnnotationObjects()) {
			ROI roi = object.getROI();
			if (roi == null) {
				continue;
			}
			Integer rgb = object.getColor();
			if (rgb == null && object.getPathClass() != null) {
				rgb = object.getPathClass().getColor();
			}
			int c = rgb == null ? DEFAULT_COLOR : rgb;
			Color color = Color.rgb((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
			for (Shape shape : toShapes(roi)) {
				shape.setStroke(color);
				shape.setStrokeWidth(2);
				shape.setFill(shape instanceof Circle ? color : null);
				overlay.getChildren().add(shape);
			}
		}
	}

	private static List<Shape> toShapes(ROI roi) {
		List<Point2> points = roi.getAllPoints();
		switch (roi.getRoiName()) {
		case "Points":
			return points.stream().map(p -> (Shape) new Circle(p.getX(), p.getY(), 4)).toList();
		case "Line":
			if (points.size() < 2) {
				return List.of();
			}
			return List.of(new Line(points.get(0).getX(), points.get(0).getY(), points.get(1).getX(), points.get(1).getY()));
		case "Polyline":
			return List.of(new Polyline(coordinates(points)));
		default:
			return List.of(new Polygon(coordinates(points)));
		}
	}

	private static double[] coordinates(List<Point2> points) {
		double[] xy = new double[points.size() * 2];
		for (int i = 0; i < points.size(); i++) {
			xy[2 * i] = points.get(i).getX();
			xy[2 * i + 1] = points.get(i).getY();
		}
		return xy;
	}
}
