/*
 * Turns a config node into an array of localized text parts plus one display duration in
 * milliseconds; isStatic and isAlternating classify it by how many parts it has.
 */
package ch.calrerix.notfall.android.config;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class to keep texts which might be changed dynamically.
 * Each animated text has parts which will be shown for a duration.
 */
public class AnimatedText {

    private final String[] parts;
    private final long durationMillis;

    /**
     * Parts and Duration must both be present, or get returns null and the call on it throws
     * NullPointerException. Duration is read with longValue, so a non-numeric value gives 0.
     */
    public AnimatedText(final JsonNode node, final I18NHelper i18NHelper) {
        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }
        final List<String> textParts = new ArrayList<>();
        final Iterator<JsonNode> partsList = node.get("Parts").elements();
        while (partsList.hasNext()) {
            textParts.add(i18NHelper.getLocalizedString(partsList.next()));
        }
        this.parts = new String[textParts.size()];
        textParts.toArray(this.parts);
        this.durationMillis = node.get("Duration").longValue();
    }

    public boolean isAlternating() {
        return parts.length > 1;
    }

    public boolean isStatic() {
        return parts.length == 1;
    }

    /**
     * Returns the first part. With an empty Parts array this throws
     * ArrayIndexOutOfBoundsException, and isStatic and isAlternating are then both false.
     */
    public String getStaticText() {
        return parts[0];
    }

    public String[] getParts() {
        return parts;
    }

    public long getDurationMillis() {
        return durationMillis;
    }
}
