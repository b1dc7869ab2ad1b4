// Stand-in for the QuPath host's annotation giving an action's icon.
package qupath.lib.gui.actions.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import qupath.lib.gui.tools.IconFactory;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ActionIcon {

	IconFactory.PathIcons value();
}
