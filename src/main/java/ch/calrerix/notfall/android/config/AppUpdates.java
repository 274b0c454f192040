/*
 * Reads the Android section of the update config: the minimum app version and a localized update
 * action string.
 */
package ch.calrerix.notfall.android.config;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Configuration class of updates.
 * <p/>
 * Expected structure in config:
 * {
 * "Android":
 * {
 * "UpdateAction": { "de": "uri", "en": "uri"},
 * "MinAppVersion": 10
 * }
 * }
 */
public class AppUpdates {

    private int minimalAppVersion;

    private String updateAction;

    public AppUpdates(final JsonNode node, final I18NHelper i18NHelper) {
        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }
        // The Android key must exist, or androidNode is null and the next line throws
        // NullPointerException. asInt(0) turns a numeric text such as "12" into 12 and anything
        // unparsable into 0, and a missing MinAppVersion also leaves the field at 0.
        final JsonNode androidNode = node.get("Android");
        final JsonNode minAppVersionNode = androidNode.get("MinAppVersion");
        if (minAppVersionNode != null) {
            this.minimalAppVersion = minAppVersionNode.asInt(0);
        }
        final JsonNode updateActionNode = androidNode.get("UpdateAction");
        if (updateActionNode != null) {
            this.updateAction = i18NHelper.getLocalizedString(updateActionNode);
        }
    }

    public int getMinimalAppVersion() {
        return minimalAppVersion;
    }

    public String getUpdateAction() {
        return updateAction;
    }
}
