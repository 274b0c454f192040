/*
 * Holds the localized action and title of the registration link, both resolved once in the
 * constructor through I18NHelper. Neither the node nor the helper is checked, so both must be
 * non-null.
 */
package ch.calrerix.notfall.android.config;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A RegisterUrl description and action.
 */
public class RegisterUrl {

    private String titel;

    private String action;

    public RegisterUrl(JsonNode registerUrlNode, I18NHelper i18NHelper) {
        this.action = i18NHelper.getLocalizedString(registerUrlNode.get("Action"));
        this.titel = i18NHelper.getLocalizedString(registerUrlNode.get("Titel"));
    }

    public String getAction() {
        return action;
    }

    public String getTitel() {
        return titel;
    }
}
