/*
 * dataToRoi parses the JSON and has each record add its annotations to the open image; both
 * methods return their input unchanged.
 */
package loadAnnotations;

import java.util.List;

public class ParsAnnoToLoad {

	public ParsAnnoToLoad() {

	}

	public String dataToRoi(String data) {
		List<AnnotationObject> annos = new JsonParser().parseAnnotationsInfo(data);
		for (AnnotationObject o : annos) {
			o.toRoi();
		}

		return data;
	}

	public String dataToJson(String data) {
		new JsonParser().parseAnnotationsInfo(data);
		return data;
	}
}
