/*
 * Holds a button's text and action, each passed through I18NHelper.getLocalizedString when its key
 * is present.
 */
package ch.calrerix.notfall.android.config;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Configuration class of button actions, read from the localized "Text" and "Action" nodes.
 */
public class Button {

    private String text;
    private String action;

    public Button(final JsonNode node, final I18NHelper i18NHelper) {
        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }
        // Only absence is checked here. A key set to JSON null gives a non-null NullNode, which is
        // still handed to the helper, while a missing key leaves the field null.
        final JsonNode textNode = node.get("Text");
        if (textNode != null) {
            this.text = i18NHelper.getLocalizedString(textNode);
        }
        final JsonNode actionNode = node.get("Action");
        if (actionNode != null) {
            this.action = i18NHelper.getLocalizedString(actionNode);
        }
    }

    public String getText() {
        return text;
    }

    public String getAction() {
        return action;
    }

}
