/*
 * Turns one parsed annotation record into QuPath annotations: toRoi runs five text parsers over
 * the geometry string in a fixed order. Each parser adds an annotation to the current image's
 * hierarchy for every shape it matches, using the record's notes as its name, its classification
 * as its class and its hex color. Every parser returns null, so toRoi also returns null, and its
 * only effect is these additions. Two-point LINESTRINGs go to the line parser and longer ones to
 * the polyline parser, while isRectangleFromVerticalEdge splits POLYGONs between the rectangle and
 * polygon parsers.
 */
package loadAnnotations;

import gui.view.DataStorage;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.images.ImageData;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.PathObjects;
import qupath.lib.objects.classes.PathClass;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;
import qupath.lib.regions.ImagePlane;
import qupath.lib.roi.ROIs;
import qupath.lib.roi.interfaces.ROI;

public class AnnotationObject {
	public String geometry;
	public String notes;
	public String id;
	public String classification;

	/**
	 * layerID and image are static and every constructor call overwrites both, so all instances
	 * see the values passed to the most recently built object.
	 */
	public static int layerID;
	public static String image;
	public String color;

	public AnnotationObject(String geometry, String notes, String id, String classification, int layerID, String image,
			String color) {
		this.geometry = geometry;
		this.notes = notes;
		this.id = id;
		this.classification = classification;
		AnnotationObject.layerID = layerID;
		AnnotationObject.image = image;
		this.color = color;
	}
	/**
	 * Strips every "#" and reads the rest as base 16, so "#00FF00" gives 0x00FF00 (65280). Null or
	 * blank text falls back to red 0xFF0000, and so does text that fails to parse, such as the
	 * eight-digit "FF00FF00", which exceeds the int range; a failed parse also prints its stack
	 * trace.
	 */
	private Integer parseColor(String hex) {
	    try {
	    if (hex != null && !hex.isBlank()) {

	            return Integer.parseInt(hex.replace("#", ""), 16);
	        }

	  } catch (Exception e) {
	          e.printStackTrace();
	          }
	    return 0xFF0000; // fallback
	      }

	/**
	 * All five parsers always run, because each returns null and so the next one is tried. A
	 * geometry string holding several shapes therefore yields several annotations, and the method
	 * itself always returns null.
	 */
	public ROI toRoi() {
		ROI roi = null;
		roi = roi == null ? linestringToRoi(this.geometry) : roi;
		roi = roi == null ? this.pointToRoi(this.geometry) : roi;
		roi = roi == null ? this.rectangleToRoi(this.geometry) : roi;
		roi = roi == null ? this.polygonToRoi(this.geometry) : roi;
		roi = roi == null ? this.polyLineToRoi(this.geometry) : roi;
		return roi;
	}

	/**
	 * Adds a line annotation for each LINESTRING with exactly two points and leaves longer ones to
	 * polyLineToRoi. A shape only matches when "(" directly follows the keyword, and the first x
	 * is read up to the first space, so no space may come right after "(".
	 */
	private ROI linestringToRoi(String data) {

		Pattern lineStringPattern = Pattern.compile("LINESTRING\\([^)]*\\)", Pattern.CASE_INSENSITIVE);

		Matcher matcher = lineStringPattern.matcher(data);
		Double oX1 = null;
		Double oY1 = null;
		Double oX2 = null;
		Double oY2 = null;
		while (matcher.find()) {
			String lineStringFull = matcher.group();
			int startIndex = lineStringFull.indexOf("(");
			int endIndex = lineStringFull.lastIndexOf(")");
			String lineString = lineStringFull.substring(startIndex + 1, endIndex);
			String[] lineArray = lineString.split(",");
			if (lineArray.length == 2) {
				String split1 = lineString.substring(0, lineString.indexOf(","));
				// split2 keeps its leading comma, so x2 is read from just after that comma up to
				// the last space; Double.parseDouble trims the leading space this leaves.
				String split2 = lineString.substring(lineString.indexOf(","));
				// Each point's y follows its last space, so "10 20, 30 40" gives x1=10, y1=20,
				// x2=30, y2=40.
				oX1 = Double.parseDouble(split1.substring(0, split1.indexOf(" ")));
				oY1 = Double.parseDouble(split1.substring(split1.indexOf(" ")));
				oX2 = Double.parseDouble(split2.substring(split2.indexOf(",") + 1, split2.lastIndexOf(" ")));
				oY2 = Double.parseDouble(split2.substring(split2.lastIndexOf(" ")));

				// Needs an image open in QuPath, because the annotation goes into that image's
				// hierarchy on the default plane.
				QuPathGUI app = QuPathGUI.getInstance();
				ImageData<BufferedImage> imageData = app.getImageData();
				PathObjectHierarchy hierarchy = imageData.getHierarchy();
				// Each endpoint is divided by DataStorage.scaleDifPercent(), so with a value of 2
				// the point (200, 100) lands at (100, 50).
				ROI line = ROIs.createLineROI(oX1 / DataStorage.scaleDifPercent(), oY1 / DataStorage.scaleDifPercent(),
						oX2 / DataStorage.scaleDifPercent(), oY2 / DataStorage.scaleDifPercent(),
						ImagePlane.getDefaultPlane());
				PathObject annotation= PathObjects.createAnnotationObject(line);
				    // Blank notes and a blank classification are skipped, so the name and class
				    // stay unset rather than empty.
				    if (notes != null && !notes.isBlank()) {
					        annotation.setName(notes);
					    }
				    if (classification != null && !classification.isBlank()) {
				    	  annotation.setPathClass(PathClass.fromString(classification));
					  }
				    annotation.setColor(parseColor(color));
					hierarchy.addObject(annotation);
			}
		}
		return null;
	}

	/**
	 * Adds one point annotation per POINT match, reading x before the first space and y after it,
	 * so "POINT(5 7)" gives (5, 7) before scaling.
	 */
	private ROI pointToRoi(String data) {

		// Matched by substring, so the "POINT(" inside a "MULTIPOINT(" counts too.
		Pattern pointPattern = Pattern.compile("POINT\\([^)]*\\)", Pattern.CASE_INSENSITIVE);

		Matcher matcher = pointPattern.matcher(data);
		Double oX1 = null;
		Double oY1 = null;

		while (matcher.find()) {
			String pointStringFull = matcher.group();
			int startIndex = pointStringFull.indexOf("(");
			int endIndex = pointStringFull.lastIndexOf(")");
			String pointString = pointStringFull.substring(startIndex + 1, endIndex);
			oX1 = Double.parseDouble(pointString.substring(0, pointString.indexOf(" ")));
			oY1 = Double.parseDouble(pointString.substring(pointString.indexOf(" ")));

			QuPathGUI app = QuPathGUI.getInstance();
			ImageData<BufferedImage> imageData = app.getImageData();
			PathObjectHierarchy hierarchy = imageData.getHierarchy();
			ROI pointRoi = ROIs.createPointsROI(oX1 / DataStorage.scaleDifPercent(),
					oY1 / DataStorage.scaleDifPercent(), ImagePlane.getDefaultPlane());
			PathObject annotation = PathObjects.createAnnotationObject(pointRoi);
		    if (notes != null && !notes.isBlank()) {
			        annotation.setName(notes);
			    }
		    if (classification != null && !classification.isBlank()) {
			          annotation.setPathClass(PathClass.fromString(classification));
			        }
		    annotation.setColor(parseColor(color));
			hierarchy.addObject(annotation);
		}
		return null;
	}

	/**
	 * Expects polygons written as "POLYGON((": the match stops at the first ")", and startIndex +
	 * 2 skips both opening brackets, leaving only the ring text.
	 */
	private ROI rectangleToRoi(String data) {

		Pattern polygonPattern = Pattern.compile("POLYGON\\([^)]*\\)", Pattern.CASE_INSENSITIVE);

		Matcher matcher = polygonPattern.matcher(data);
		Double oX1 = null;
		Double oY1 = null;
		Double width = null;
		Double height = null;
		while (matcher.find()) {
			String polygonStringFull = matcher.group();
			int startIndex = polygonStringFull.indexOf("(");
			int endIndex = polygonStringFull.lastIndexOf(")");
			String polygonString = polygonStringFull.substring(startIndex + 2, endIndex);

			// Vertex 2 is the corner opposite vertex 0, so width and height are its offsets from
			// vertex 0. For example, "10 20, 10 60, 40 60, 40 20, 10 20" gives origin (10, 20),
			// width 30 and height 40. These parses run before the shape check, so every POLYGON
			// match needs at least three vertices to get past them.
			String[] vertices = polygonString.split("\\s*,\\s*");
			String firstVertex = vertices[0];
			oX1 = Double.parseDouble(firstVertex.substring(0, firstVertex.indexOf(" ")));
			oY1 = Double.parseDouble(firstVertex.substring(firstVertex.indexOf(" ")));
			width = Double.parseDouble(vertices[2].substring(0, vertices[2].lastIndexOf(" ")))
					- oX1;
			height = Double.parseDouble(vertices[2].substring(vertices[2].indexOf(" ") + 1))
					- oY1;

			// Only rings that pass the vertical-edge rectangle test become rectangle ROIs here;
			// polygonToRoi draws the rest.
			if (isRectangleFromVerticalEdge(polygonString)) {
				QuPathGUI app = QuPathGUI.getInstance();
				ImageData<BufferedImage> imageData = app.getImageData();
				PathObjectHierarchy hierarchy = imageData.getHierarchy();
				ROI rectangleRoi = ROIs.createRectangleROI(oX1/ DataStorage.scaleDifPercent(), oY1/ DataStorage.scaleDifPercent(), width/ DataStorage.scaleDifPercent(), height/ DataStorage.scaleDifPercent(),
						ImagePlane.getDefaultPlane());
				PathObject annotation = PathObjects.createAnnotationObject(rectangleRoi);
			      if (notes != null && !notes.isBlank()) {
					        annotation.setName(notes);
					    }
			      if (classification != null && !classification.isBlank()) {
				          annotation.setPathClass(PathClass.fromString(classification));
				        }
			      annotation.setColor(parseColor(color));
				hierarchy.addObject(annotation);
			}
		}
		return null;
	}

	/**
	 * Five vertices with a closing repeat mean four corners; equal first two x values mark a
	 * rectangle drawn from a vertical edge when the other corners line up too. rectangleToRoi
	 * takes such a ring and polygonToRoi leaves it, judged on the same unrounded text.
	 */
	private static boolean isRectangleFromVerticalEdge(String polygonString) {
		// Splits the ring on commas and each vertex on whitespace into an unrounded [x, y] array.
		double[][] v = Arrays.stream(polygonString.split("\\s*,\\s*"))
				.map(d -> Arrays.stream(d.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray()).toArray(double[][]::new);
		// The comparisons use exact doubles. A ring that starts with a horizontal edge, such as
		// "10 20, 40 20, 40 60, 10 60, 10 20", fails v[0][0] == v[1][0] and is drawn as a
		// four-point polygon instead.
		return v.length == 5 && v[0][0] == v[1][0] && v[1][1] == v[2][1] && v[2][0] == v[3][0] && v[3][1] == v[0][1];
	}

	/**
	 * Builds a polygon from each POLYGON ring, cutting the ring text the same way rectangleToRoi
	 * does.
	 */
	private ROI polygonToRoi(String data) {

		Pattern polygonPattern = Pattern.compile("POLYGON\\([^)]*\\)", Pattern.CASE_INSENSITIVE);

		Matcher matcher = polygonPattern.matcher(data);
		while (matcher.find()) {
			String polygonStringFull = matcher.group();
			int startIndex = polygonStringFull.indexOf("(");
			int endIndex = polygonStringFull.lastIndexOf(")");
			String polygonString = polygonStringFull.substring(startIndex + 2, endIndex);
			
			// Create separate lists for x and y coordinates
			List<Double> listX = new LinkedList<>();
			List<Double> listY = new LinkedList<>();	
			
			String[] polyArray = polygonString.split(",");
			// The last vertex is skipped as the closing repeat of the first, so a five-vertex ring
			// gives four points. The ring must therefore be closed, or its last real corner is
			// dropped.
			for (int i = 0; i < polyArray.length-1; i++) {
				String[] parts = polyArray[i].trim().split("\\s+");
				double xD = Double.parseDouble(parts[0]);		
				// Rounds to one decimal before scaling, so 12.34 becomes 12.3 and 7.06 becomes
				// 7.1.
				double xRounded = Math.round(xD * 10) / 10.0; 
				listX.add(xRounded);
				

				double yD = Double.parseDouble(parts[1]);
				double yRounded = Math.round(yD * 10) / 10.0;  
				listY.add(yRounded);

			}
			double []x = new double [listX.size()];        
		    double []y = new double [listY.size()];
		   
		    
		    for (int i = 0; i < listX.size(); i++) {
		    	x[i] = listX.get(i) /DataStorage.scaleDifPercent();
		  	  }
		    for (int i = 0; i < listY.size(); i++) {
		    	y[i] = listY.get(i) /DataStorage.scaleDifPercent();
		  	  }
			// Four corners that are not a rectangle drawn from a vertical edge are kept here; that
			// rectangle is left to rectangleToRoi.
			if (x.length == 4 && !isRectangleFromVerticalEdge(polygonString)) {
				QuPathGUI app = QuPathGUI.getInstance();
				ImageData<BufferedImage> imageData = app.getImageData();
				PathObjectHierarchy hierarchy = imageData.getHierarchy();
				ROI polygonRoi = ROIs.createPolygonROI(x, y, ImagePlane.getDefaultPlane());
				PathObject annotation = PathObjects.createAnnotationObject(polygonRoi);
				  if (notes != null && !notes.isBlank()) {
					        annotation.setName(notes);
					    }
				  if (classification != null && !classification.isBlank()) {
				          annotation.setPathClass(PathClass.fromString(classification));
				        }
				  annotation.setColor(parseColor(color));
				hierarchy.addObject(annotation);
			}
			// Rings with fewer or more than four points are drawn as polygons whatever their
			// shape.
			if (x.length < 4) {
				QuPathGUI app = QuPathGUI.getInstance();
				ImageData<BufferedImage> imageData = app.getImageData();
				PathObjectHierarchy hierarchy = imageData.getHierarchy();
				ROI polygonRoi = ROIs.createPolygonROI(x, y, ImagePlane.getDefaultPlane());
				PathObject annotation = PathObjects.createAnnotationObject(polygonRoi);
				if (notes != null && !notes.isBlank()) {
					        annotation.setName(notes);
					    }
				  if (classification != null && !classification.isBlank()) {
				          annotation.setPathClass(PathClass.fromString(classification));
				        }
				  annotation.setColor(parseColor(color));
				hierarchy.addObject(annotation);
			}
			if(x.length > 4) {
				QuPathGUI app = QuPathGUI.getInstance();
				ImageData<BufferedImage> imageData = app.getImageData();
				PathObjectHierarchy hierarchy = imageData.getHierarchy();
				ROI polygonRoi = ROIs.createPolygonROI(x, y, ImagePlane.getDefaultPlane());
				PathObject annotation = PathObjects.createAnnotationObject(polygonRoi);
				if (notes != null && !notes.isBlank()) {
					        annotation.setName(notes);
					    }
				  if (classification != null && !classification.isBlank()) {
				          annotation.setPathClass(PathClass.fromString(classification));
				        }
				  annotation.setColor(parseColor(color));
				hierarchy.addObject(annotation);
			}
		}
		return null;
	}

	/**
	 * Adds a polyline for each LINESTRING with three or more points. Unlike polygonToRoi it keeps
	 * every point, since a line has no closing repeat. Coordinates are rounded to one decimal and
	 * then divided by DataStorage.scaleDifPercent().
	 */
	private ROI polyLineToRoi(String data) {

		Pattern lineStringPattern = Pattern.compile("LINESTRING\\([^)]*\\)", Pattern.CASE_INSENSITIVE);

		Matcher matcher = lineStringPattern.matcher(data);

		while (matcher.find()) {
			String polyLineStringFull = matcher.group();
			int startIndex = polyLineStringFull.indexOf("(");
			int endIndex = polyLineStringFull.lastIndexOf(")");
			String polyLineString = polyLineStringFull.substring(startIndex + 1, endIndex);
			
			// Create separate lists for x and y coordinates
			List<Double> listX = new LinkedList<>();
			   List<Double> listY = new LinkedList<>();
			String[] polyArray = polyLineString.split(",");
			if ((polyArray.length > 2)) {	
				for (String point : polyArray) {
		            String[] parts = point.trim().split("\\s+");
		            double xD = Double.parseDouble(parts[0]) ;
		            xD = Math.round(xD * 10) / 10.0;
		            listX.add(xD);
		            double yD = Double.parseDouble(parts[1]);
		            yD =  Math.round(yD * 10) / 10.0;
		            listY.add(yD);

		        }
				
				  double []x = new double [listX.size()];        
				  double []y = new double [listY.size()];
				  for (int i = 0; i < listX.size(); i++) {
				 	  
				      x[i] = (listX.get(i)) /  DataStorage.scaleDifPercent();
				    }
				  for (int i = 0; i < listY.size(); i++) {
				    	y[i] = (listY.get(i)) /DataStorage.scaleDifPercent();
				  	  }
				  
				  if (x.length > 2) {
						
					QuPathGUI app = QuPathGUI.getInstance();
					ImageData<BufferedImage> imageData = app.getImageData();
					PathObjectHierarchy hierarchy = imageData.getHierarchy();
					ROI polylineRoi = ROIs.createPolylineROI(x, y, ImagePlane.getDefaultPlane());
					PathObject annotation= PathObjects.createAnnotationObject(polylineRoi);
					if (notes != null && !notes.isBlank()) {
						        annotation.setName(notes);
						    }
					  if (classification != null && !classification.isBlank()) {
					          annotation.setPathClass(PathClass.fromString(classification));
					        }
					  annotation.setColor(parseColor(color));
					hierarchy.addObject(annotation);
				}

			}
		}
		return null;
	}

	/**
	 * Shows only geometry, notes and id; classification, color and the static fields are left out.
	 */
	@Override
	public String toString() {
		return "AnnotationObject{" + "geometry='" + geometry + '\'' + ", notes='" + notes + '\'' + ", id='" + id + '\''
				+ '}';
	}

}
