// Stand-in for the QuPath host's object hierarchy: a flat list of annotations with change listeners.
package qupath.lib.objects.hierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import qupath.lib.objects.PathObject;
import qupath.lib.objects.hierarchy.events.PathObjectHierarchyEvent;
import qupath.lib.objects.hierarchy.events.PathObjectHierarchyEvent.HierarchyEventType;
import qupath.lib.objects.hierarchy.events.PathObjectHierarchyListener;

/**
 * Listeners are called on the thread that changes the hierarchy.
 */
public class PathObjectHierarchy {

	private final List<PathObject> objects = new CopyOnWriteArrayList<>();
	private final List<PathObjectHierarchyListener> listeners = new CopyOnWriteArrayList<>();

	/** A new list on each call. */
	public Collection<PathObject> getAnnotationObjects() {
		return new ArrayList<>(objects);
	}

	/** Adds the object and fires ADDED with it as the changed object. */
	public void addObject(PathObject pathObject) {
		objects.add(pathObject);
		fire(HierarchyEventType.ADDED, pathObject);
	}

	/** Removes the object and, if it was there, fires OTHER_STRUCTURE_CHANGE. */
	public boolean removeObject(PathObject pathObject, boolean keepChildren) {
		boolean removed = objects.remove(pathObject);
		if (removed) {
			fire(HierarchyEventType.OTHER_STRUCTURE_CHANGE, pathObject);
		}
		return removed;
	}

	public void addListener(PathObjectHierarchyListener listener) {
		listeners.add(listener);
	}

	public void removeListener(PathObjectHierarchyListener listener) {
		listeners.remove(listener);
	}

	private void fire(HierarchyEventType type, PathObject changed) {
		PathObjectHierarchyEvent event = new PathObjectHierarchyEvent(this, type, List.of(changed));
		for (PathObjectHierarchyListener listener : listeners) {
			listener.hierarchyChanged(event);
		}
	}
}
