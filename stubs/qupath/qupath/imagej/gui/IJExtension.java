// Stand-in for the QuPath host's ImageJ extension class; only its name is used (for a logger).
package qupath.imagej.gui;

public class IJExtension {
}
