/*
 * Empty marker interface implemented by every view controller shown here.
 */
package gui.view;

public interface IPmaController {
}
