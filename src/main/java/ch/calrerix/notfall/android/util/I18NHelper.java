package ch.calrerix.notfall.android.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;

/**
 * Resolves a config json element against different given concrete languages
 * using the fallback principle:
 *
 * If the element is a string, the value is returned. If the element is an
 * object (map), the first defined value is returned, iterating over the
 * languages by priority descending.
 */
public class I18NHelper {

    private static final String DEFAULT_LANGUAGE = "de";
    private static final String EMPTY_STRING = "";

    private final String[] languages;

    /**
     * Constructor.
     * @param languages values to resolve against, highest priority first
     */
    public I18NHelper(String... languages) {
        // With no arguments, the device's default language is the only one tried.
        if (languages.length == 0) {
            this.languages = new String[]{Locale.getDefault().getLanguage()};
        } else {
            // The caller's array is kept as is, so changing it later changes the lookup order.
            this.languages = languages;
        }
    }

    /**
     * @param jsonNode either an element of a map of languages and values, or straight the value
     * @return the value associated with the locale (first matching value according to locale priorities)
     */
    public String getLocalizedString(JsonNode jsonNode) {
        // For example, {"de":"Hallo","fr":"Salut"} with languages ("fr", "de") gives "Salut".
        if (jsonNode.isObject()) {
            for (String lang : languages) {
                if (jsonNode.has(lang)) {
                    // The first language key present wins even if its value is not a string. In
                    // that case textValue() yields null and no further language is tried.
                    return jsonNode.get(lang).textValue();
                }
            }
            // When none of the languages is present, the result is an empty string, not null.
            return EMPTY_STRING;
        } else if (jsonNode.isTextual()) {
            return jsonNode.textValue();
        } else {
            // Numbers, booleans, arrays and JSON null nodes are rejected.
            throw new IllegalArgumentException("jsonNode must be either an object with language code keys, or a string");
        }
    }

}
