// Stand-in for the QuPath host's classification class.
package qupath.lib.objects.classes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PathClass {

	private static final Map<String, PathClass> classes = new ConcurrentHashMap<>();

	private final String name;

	private PathClass(String name) {
		this.name = name;
	}

	/** The same instance for the same name. */
	public static PathClass fromString(String name) {
		return classes.computeIfAbsent(name, PathClass::new);
	}

	public String getName() {
		return name;
	}

	/** Packed RGB derived from the name. */
	public Integer getColor() {
		return name.hashCode() & 0xFFFFFF;
	}

	@Override
	public String toString() {
		return name;
	}
}
