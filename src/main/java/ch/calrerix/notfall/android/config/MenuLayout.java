/*
 * Maps the layout keys used in the JSON config to enum constants; Menu parcels them by constant
 * name instead.
 */
package ch.calrerix.notfall.android.config;

/**
 * Menu layouts as defined in config.json.
  */
public enum MenuLayout {

    NAVIGATION("navigation"),
    NAVIGATION_BOX("navigation-box"),
    NAVIGATION_THEMA("navigation-thema"),
    NAVIGATION_ROOT("navigation-root");

    private final String jsonKey;

    private MenuLayout(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    /**
     * Makes an exact, case-sensitive match against each key; null or an unknown key returns null.
     */
    public static MenuLayout fromJsonKey(String jsonKey) {
        for (MenuLayout layout : values()) {
            if (layout.jsonKey.equals(jsonKey)) {
                return layout;
            }
        }
        return null;
    }

}
