// Stand-in for the QuPath host's hierarchy listener.
package qupath.lib.objects.hierarchy.events;

@FunctionalInterface
public interface PathObjectHierarchyListener {

	void hierarchyChanged(PathObjectHierarchyEvent event);
}
