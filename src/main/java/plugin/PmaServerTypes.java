package plugin;

/**
 * The kinds of slide server a slide can come from.
 */
public enum PmaServerTypes {
	/**
	 * Start needs no login. Core and Cloud sessions come from logging in.
	 */
	Start, Core, Cloud
}
