// Stand-in for the QuPath host's annotation giving an action's menu path.
package qupath.lib.gui.actions.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ActionMenu {

	/** The menu path, top menu first. */
	String[] value();
}
