/*
 * Converts annotation JSON into AnnotationObject records. The input must be an array whose first
 * element is an array of annotation objects, and any later elements are ignored. Missing or null
 * text fields become empty strings, and Classification may be either text or an object.
 */
package loadAnnotations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

    public List<AnnotationObject> parseAnnotationsInfo(String jsonData) {
        List<AnnotationObject> annotationObjects = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(jsonData);

        // The first element contains the array of annotation objects
        JSONArray objects = jsonArray.getJSONArray(0);
        int n = objects.length();

        for (int i = 0; i < n; i++) {
            JSONObject annotation = objects.getJSONObject(i);

            String classification = readClassification(annotation);

            // AnnotationID goes through String.valueOf, so 42 becomes "42" and a missing key
            // becomes "null"; LayerID defaults to -1.
            annotationObjects.add(
                    new AnnotationObject(
                            safeOptString(annotation, "Geometry"),
                            safeOptString(annotation, "Notes"),
                            String.valueOf(annotation.opt("AnnotationID")), // safe if number or string
                            classification,
                            annotation.optInt("LayerID", -1),
                            safeOptString(annotation, "Image"),
                            safeOptString(annotation, "Color")
                    )
            );
        }
        return annotationObjects;
    }

    /**
     * optString turns non-string values into text, so 5 comes back as "5".
     */
    private static String safeOptString(JSONObject obj, String key) {
        return obj.has(key) && !obj.isNull(key) ? obj.optString(key, "") : "";
    }

    /**
     * Reads "Classification" whether it is a String or an object like:
     * { "id":"...", "type":"client", "name":"Fibrous", "projectId":"...", "userId":"...", "accountId":"..." }
     */
    private static String readClassification(JSONObject obj) {
        Object raw = obj.opt("Classification");
        if (raw == null || raw == JSONObject.NULL) return null;

        if (raw instanceof String) {
            // Trimming can leave "", which AnnotationObject treats as no class.
            return ((String) raw).trim();
        }

        if (raw instanceof JSONObject) {
            JSONObject c = (JSONObject) raw;
            // The first non-empty value among name, label, class and title wins, so {"name":"",
            // "label":"Tumor"} gives "Tumor"; if all are empty or absent the result is null.
            String name = c.optString("name", null);    // prefer "name"
            if (name != null && !name.isEmpty()) return name.trim();

            // fallback fields
            for (String k : new String[]{"label", "class", "title"}) {
                String v = c.optString(k, null);
                if (v != null && !v.isEmpty()) return v.trim();
            }
            return null;
        }

        // if it's something else (number, array), just stringify
        return String.valueOf(raw);
    }
}
