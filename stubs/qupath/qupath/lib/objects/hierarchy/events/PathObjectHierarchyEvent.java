// Stand-in for the QuPath host's hierarchy change event.
package qupath.lib.objects.hierarchy.events;

import java.util.List;

import qupath.lib.objects.PathObject;

public class PathObjectHierarchyEvent {

	public enum HierarchyEventType {
		ADDED, REMOVED, OTHER_STRUCTURE_CHANGE, CHANGE_OTHER
	}

	private final Object source;
	private final HierarchyEventType eventType;
	private final List<PathObject> changedObjects;

	public PathObjectHierarchyEvent(Object source, HierarchyEventType eventType, List<PathObject> changedObjects) {
		this.source = source;
		this.eventType = eventType;
		this.changedObjects = List.copyOf(changedObjects);
	}

	public HierarchyEventType getEventType() {
		return eventType;
	}

	public Object getSource() {
		return source;
	}

	public List<PathObject> getChangedObjects() {
		return changedObjects;
	}
}
