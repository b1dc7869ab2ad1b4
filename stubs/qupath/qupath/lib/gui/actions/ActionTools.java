// Stand-in for the QuPath host's action helpers.
package qupath.lib.gui.actions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.controlsfx.control.action.Action;

import qupath.lib.gui.actions.annotations.ActionIcon;
import qupath.lib.gui.actions.annotations.ActionMenu;

public class ActionTools {

	/** Key in Action.getProperties() of the menu path (String[]) that QuPathGUI.installActions uses. */
	public static final String MENU_PATH = "qupath.menuPath";
	/** Key in Action.getProperties() of the action's IconFactory.PathIcons. */
	public static final String ICON = "qupath.icon";

	private ActionTools() {
	}

	public static Action createAction(Runnable command, String name) {
		return new Action(name, e -> command.run());
	}

	/** Every public Action field of the holder, with its @ActionMenu path and @ActionIcon kept in the action's properties. */
	public static List<Action> getAnnotatedActions(Object holder) {
		List<Action> actions = new ArrayList<>();
		for (Field field : holder.getClass().getFields()) {
			if (!Action.class.isAssignableFrom(field.getType())) {
				continue;
			}
			Action action;
			try {
				action = (Action) field.get(holder);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			ActionMenu menu = field.getAnnotation(ActionMenu.class);
			if (menu != null) {
				action.getProperties().put(MENU_PATH, menu.value());
			}
			ActionIcon icon = field.getAnnotation(ActionIcon.class);
			if (icon != null) {
				action.getProperties().put(ICON, icon.value());
			}
			actions.add(action);
		}
		return actions;
	}
}
