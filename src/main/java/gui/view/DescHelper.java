/*
 * Maps each server type to its display label and returns an empty string for any other value; a
 * null argument makes the switch throw NullPointerException.
 */
package gui.view;

import plugin.PmaServerTypes;

public class DescHelper {
    public static String getServerDesc(PmaServerTypes serverType)
    {
        switch (serverType) {
            case Start:
                return "PMA.Start";
            case Core:
                return "PMA.CoreX";
            case Cloud:
                return "My Pathomation";
            default:
                return "";
        }
    }
}
