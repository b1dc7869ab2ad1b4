/*
 * Copies every annotation of the image open in QuPath to a remote store through Core. It first
 * clears the target layer and pauses. It then turns each annotation's ROI into a WKT geometry
 * string, scaling every coordinate by DataStorage.scaleDifPercent(), and converts its color to
 * hex. It saves each one with a name that depends on AnnotationObject.layerID. The work goes
 * through the static geometry field, and the class-level lock of the synchronized method keeps two
 * saves from interleaving.
 */
package saveAnnotations;

import gui.view.DataStorage;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import loadAnnotations.AnnotationObject;

import network.Core;

import org.locationtech.jts.geom.Geometry;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.images.ImageData;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;

public class PushToCore {
    public static  Integer id = 1;
    /**
     * Holds the WKT of the annotation now being converted; it is reset to null at the start of
     * each pass and read when that annotation is saved.
     */
    public static String geometry;

    /**
     * Always returns false, because saved is never assigned. A failure while clearing is rethrown
     * as RuntimeException; a failure while saving one annotation lets the loop continue, and is
     * then thrown as RuntimeException, so the caller's save fails.
     */
    public static synchronized boolean saveAnno(){
        try{
            // A layer id of 0 clears layer 1, the same layer that the layerID 0 branch below saves
            // into.
            int targetLayerId = (AnnotationObject.layerID == 0) ? 1 : AnnotationObject.layerID;
            Core.clear_annotations(DataStorage.pathForQ, targetLayerId, DataStorage.reInvokeSessionID());
            // The one-second pause runs before any save; an interrupted sleep is rethrown like a
            // failed clear, so nothing is saved.
            Thread.sleep(1000);
        } catch (Exception e){
            throw new RuntimeException(e);
        }
        boolean saved = false;
        Exception failure = null;
        ImageData<BufferedImage> imageData = QuPathGUI.getInstance().getImageData();
        PathObjectHierarchy hierarchy = imageData.getHierarchy();
        Collection<PathObject> annotations = hierarchy.getAnnotationObjects();
        // Converts annotations to a fixed array so the loop indexes a snapshot of the hierarchy's
        // annotations.
        PathObject[] ptArray = annotations.toArray(new PathObject[annotations.size()]);

        // Counts every annotation visited, including those later skipped for having no geometry,
        // so the names "Annotation N" follow array order and may have gaps.
        Integer quNumber = 0;
        for(int i=0; i< ptArray.length;i++) {
            // An annotation with no class is sent with a single space as its classification.
            String classification = ptArray[i].getPathClass() == null ? " " : ptArray[i].getPathClass().getName();
            quNumber++;
            // The shape is picked by matching text in the ROI's toString. The checks are separate
            // ifs, not else-ifs, so a later match overwrites geometry. An ROI that matches none
            // has no geometry and is not sent.
            geometry = null;
            if (ptArray[i].getROI().toString().contains("Line")) {
                String lineNumbers = ptArray[i].getROI().getAllPoints().toString().replaceAll("Point:", "");
                // After each "Point:" label is removed, the cut skips the bracket and the space
                // left behind; for text [Point: 10.0, 20.0, Point: 30.0, 40.0] the four pieces are
                // 10.0, 20.0, 30.0, 40.0, read as x1, y1, x2, y2.
                String lnWithoutHooks = lineNumbers.substring(lineNumbers.indexOf("[") + 2, lineNumbers.indexOf("]"));
                String[] noComma = lnWithoutHooks.split(",");
                // Each value is multiplied by the scale factor; with a factor of 0.5, 10.0 becomes
                // 5.0.
                Double x1 = Double.parseDouble(noComma[0].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                Double y1 = Double.parseDouble(noComma[1].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                Double x2 = Double.parseDouble(noComma[2].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                Double y2 = Double.parseDouble(noComma[3].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                geometry = "LINESTRING(" + x1 + " " + y1 + "," + x2 + " " + y2 + ")";
            }
            if (ptArray[i].getROI().toString().contains("Points")) {
                // The cut starts at the first space, so a leading "Point:" label is dropped; only
                // the first two numbers are read, so only the first point is sent.
                String pointNumbers = ptArray[i].getROI().getAllPoints().toString().substring(ptArray[i].getROI().getAllPoints().toString().indexOf(" "), ptArray[i].getROI().getAllPoints().toString().lastIndexOf("]"));
                String[] noComma = pointNumbers.split(",");
                Double x1 = Double.parseDouble(noComma[0].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                Double y1 = Double.parseDouble(noComma[1].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                geometry = "POINT(" + x1 + " " + y1 + ")";
            }
            if (ptArray[i].getROI().toString().contains("Rectangle")) {
                String rectNumbers = ptArray[i].getROI().getAllPoints().toString().replaceAll("Point:", "");
                String rectWithoutHooks = rectNumbers.substring(rectNumbers.indexOf("[") + 2, rectNumbers.indexOf("]"));
                String[] noComma = rectWithoutHooks.split(",");
                Double x1 = Double.parseDouble(noComma[0].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                Double y1 = Double.parseDouble(noComma[1].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                // The value at index 2 is not read; the ring runs (x1,y1), (x1,y3), (x3,y3),
                // (x3,y2) and back to (x1,y1), so the polygon is closed as WKT requires.
                Double y2 = Double.parseDouble(noComma[3].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                Double x3 = Double.parseDouble(noComma[4].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                Double y3 = Double.parseDouble(noComma[5].replaceAll("\\s+", "")) * DataStorage.scaleDifPercent();
                geometry = "POLYGON((" + x1 + " " + y1 + "," + x1 + " " + y3 + "," + x3 + " " + y3 + "," + x3 + " " + y2 + "," + x1 + " " + y1 + "))";
            }
            if (ptArray[i].getROI().toString().contains("Polygon") || ptArray[i].getROI().toString().contains("Polyline")) {
                // All whitespace is removed first, so the +1 below skips only the opening bracket.
                String polyNumbers = ptArray[i].getROI().getAllPoints().toString().replaceAll("Point:", "").replaceAll("\\s+", "");
                String polyWithoutHooks = polyNumbers.substring(polyNumbers.indexOf("[") + 1, polyNumbers.indexOf("]"));
                String[] noComma = polyWithoutHooks.split(",");
                double[] noCommaD = Arrays.stream(noComma).mapToDouble(Double::parseDouble).toArray();
                StringBuilder stringBuilder = new StringBuilder();
                // Even indexes are x values, followed by a space, and odd indexes are y values,
                // followed by a comma; after the last y the first pair, already scaled, is
                // repeated and "))" closes the ring. With factor 1, values 1,2,3,4,5,6 give "1.0
                // 2.0,3.0 4.0,5.0 6.0,1.0 2.0))".
                for (int j = 0; j < noCommaD.length; j++) {
                    if (j % 2 == 0) {
                        noCommaD[j] = noCommaD[j] * DataStorage.scaleDifPercent();
                        stringBuilder.append(noCommaD[j] + " ");
                    }
                    if (j % 2 != 0 && j < noCommaD.length) {
                        noCommaD[j] = noCommaD[j] * DataStorage.scaleDifPercent();
                        if (j == noCommaD.length - 1) {
                            stringBuilder.append(noCommaD[j] + "," + noCommaD[0] + " " + noCommaD[1] + "))");
                        } else {
                            stringBuilder.append(noCommaD[j] + ",");
                        }
                    }
                }
                geometry = "POLYGON((" + stringBuilder;
            }
            if (ptArray[i].getROI().toString().contains("Ellipse")){
                // Ellipses are read from the ROI's JTS geometry, a polygon, not from its point
                // list.
                Geometry geo = ptArray[i].getROI().getGeometry();
                String polyNumbers = geo.toString().replaceAll("POLYGON","");
                // Removing "POLYGON" and cutting between "((" and "))" leaves the bare "x y, x y,
                // ..." coordinate list.
                String polyWithoutHooks = polyNumbers.substring(polyNumbers.indexOf("((")+2, polyNumbers.indexOf("))"));
                String wSpace = " "+polyWithoutHooks;//leading space so every coordinate pair starts with a space
                String[] noComma = wSpace.split(",");
                double xDouble =0, yDouble = 0;
                List<Double> listxy = new ArrayList<>();
                StringBuilder stringBuilder = new StringBuilder();
                for(int i1=0; i1<noComma.length;i1++){
                    // Each piece has the form " x y": x lies between the first and last space, and
                    // y is everything after the last space; its leading space is trimmed by
                    // Double.parseDouble.
                    String xWithC = noComma[i1].substring(noComma[i1].indexOf(" ")+1,noComma[i1].lastIndexOf(" "));
                    String yWithC = noComma[i1].substring(noComma[i1].lastIndexOf(" "));
                    // The two checks exclude each other, so each value is added exactly once; a
                    // value without a decimal point gets ".00" appended, so "12" becomes 12.0.
                    if(xWithC.contains(".")){

                        xDouble = Double.parseDouble(xWithC);
                        listxy.add(xDouble);
                    }
                    if(!xWithC.contains(".")){
                        xWithC = xWithC+".00";
                        xDouble = Double.parseDouble(xWithC);
                        listxy.add(xDouble);
                    }

                    if(yWithC.contains(".")){

                        yDouble = Double.parseDouble(yWithC);

                        listxy.add(yDouble);
                    }
                    if(!yWithC.contains(".")){
                        yWithC = yWithC+".00";
                        yDouble = Double.parseDouble(yWithC);
                        listxy.add(yDouble);
                    }
                }
                Double[] xyArray = listxy.stream().toArray(Double[]::new);
                // Unlike the polygon branch, the first pair is not appended again, because the JTS
                // polygon text already ends with its starting point.
                for (int j = 0; j < xyArray.length; j++) {
                    if (j % 2 == 0) {
                        xyArray[j] = xyArray[j] * DataStorage.scaleDifPercent();
                        stringBuilder.append(xyArray[j]+" ");
                    }
                    if (j % 2 != 0 && j < xyArray.length) {
                        xyArray[j] = xyArray[j] * DataStorage.scaleDifPercent();
                        if (j == xyArray.length - 1) {
                            stringBuilder.append(xyArray[j] + "))");
                        } else {
                            stringBuilder.append(xyArray[j] + ",");
                        }
                    }
                }
                geometry = "POLYGON((" + stringBuilder;

            }
            if (geometry == null) {
                continue;
            }
            // The class color takes precedence over the object's own color.
            Integer color = ptArray[i].getPathClass() != null ? ptArray[i].getPathClass().getColor() : ptArray[i].getColor();
            if(color == null){color = 16711680;}
            // Only the low 24 bits are used, and the alpha byte is masked off; a color whose low
            // bits are 0x12AB34 gives r=18, g=171, b=52 and the string "#12AB34".
            int r = (color >> 16) & 0xff;
            int g = (color >> 8) & 0xff;
            int b = (color) & 0xff;
            String hex = String.format("#%02X%02X%02X", r,g,b);
            String annotationQupath = null;
            // With layer id 0 each annotation is saved to layer 1 under a generated name;
            // otherwise it is saved to layerID under its own name or label.
            if(AnnotationObject.layerID ==0){
                annotationQupath = "Annotation "+quNumber;
                try {

                    // A false return is turned into an exception so it is recorded the same way as
                    // a thrown failure.
                    if (!Core.SaveAnnotations(DataStorage.reInvokeSessionID(), DataStorage.pathForQ, classification, 1, annotationQupath, geometry, hex)) {
                        throw new IllegalStateException(annotationQupath + " was not saved");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Only the most recent failure is kept; earlier ones are only printed, and the
                    // loop moves on to the next annotation.
                    failure = e;
                }
            }
            else {
                try {
                    String notes = ptArray[i].getName();
                    if(notes == null || notes.isEmpty() ){
                        notes = ptArray[i].toString();
                    }
                    // The text before the first "(" is kept, so a name "Tumor (3)" is sent as
                    // "Tumor " with its trailing space.
                    if(notes.contains("(")){
                        notes = notes.substring(0, notes.indexOf("("));
                    }
                    if (!Core.SaveAnnotations(DataStorage.reInvokeSessionID(), DataStorage.pathForQ, classification, AnnotationObject.layerID,  notes,geometry, hex)) {
                        throw new IllegalStateException(notes + " was not saved");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failure = e;
                }
            }

        }
        // Raised only after every annotation has been attempted, so the saves that succeeded stay
        // stored.
        if (failure != null) {
            throw new RuntimeException(failure);
        }
        return saved;
    }
}
