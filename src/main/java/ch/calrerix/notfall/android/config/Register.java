/*
 * Represents a register page with a localized title, a localized text and a list of Button
 * objects. Each part is optional. Buttons are built in the order their JSON elements appear and
 * stored in an unmodifiable list. That list is empty rather than null when "Buttons" is absent.
 * Unlike its sibling classes, the constructor does not check the helper for null.
 */
package ch.calrerix.notfall.android.config;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A register.
 *
 */
public class Register {

    /** The register's title. */
    private String titel;
    /** The register's text. */
    private String text;
    /** The register's buttons. */
    private List<Button> buttons;

    /**
     * Instantiate a new register.
     *
     * @param registerNode the register node.
     * @param i18NHelper The i18n helper
     */
    public Register(JsonNode registerNode, I18NHelper i18NHelper) {
        JsonNode titelNode = registerNode.get("Titel");
        if (titelNode != null) {
            titel = i18NHelper.getLocalizedString(titelNode);
        }
        JsonNode textNode = registerNode.get("Text");
        if (textNode != null) {
            text = i18NHelper.getLocalizedString(textNode);
        }

        List<Button> buttonsList = new ArrayList<Button>();
        JsonNode buttonsNode = registerNode.get("Buttons");
        if (buttonsNode != null) {
            // elements yields array elements in order, or the field values when "Buttons" is an
            // object.
            Iterator<JsonNode> buttonsIterator = buttonsNode.elements();
            while (buttonsIterator.hasNext()) {
                Button button = new Button(buttonsIterator.next(), i18NHelper);
                buttonsList.add(button);
            }
        }

        // Unmodifiable so callers cannot change the buttons shared through this register.
        buttons = Collections.unmodifiableList(buttonsList);
    }

    public String getTitel() {
        return titel;
    }

    public String getText() {
        return text;
    }

    public List<Button> getButtons() {
        return buttons;
    }
}
