/*
 * Collects every field of a config object into a map from field name to AnimatedText, so callers
 * look texts up by key, such as the two button constants. Each field value is parsed with the same
 * I18NHelper, and keys other than the constants are stored too.
 */
package ch.calrerix.notfall.android.config;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeper class for animated texts, one per configured key.
 * <p/>
 * Expected structure in config:
 * {
 * "EmergencyButton":
 * {
 * "Parts": [{"de": "Notfall", "en":"Emergency"}],
 * "Duration": ...
 * },
 * "TeamsButton":
 * {
 * "Parts": [{"de": "Teams", "en":"Teams"}],
 * "Duration": ...
 * }
 * }
 * <p/>
 */
public class AnimatedTexts {

    public static final String KEY_EMERGENCY_BUTTON_TEXT = "EmergencyButton";
    public static final String KEY_TEAMS_BUTTON_TEXT = "TeamsButton";

    private final Map<String, AnimatedText> animatedTexts;

    public AnimatedTexts(final JsonNode node, final I18NHelper i18NHelper) {
        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }
        this.animatedTexts = new HashMap<>();
        // fields() yields the object's name/value pairs. A node that is not an object yields none,
        // which leaves the map empty.
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();

        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            animatedTexts.put(field.getKey(), new AnimatedText(field.getValue(), i18NHelper));
        }
    }

    /**
     * Returns null for a key that was not in the config.
     */
    public AnimatedText getAnimatedText(final String key) {
        return animatedTexts.get(key);
    }

    @Override
    public String toString() {
        return "AnimatedTexts{" +
               "animatedTexts=" + animatedTexts +
               '}';
    }
}
