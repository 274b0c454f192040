/*
 * Checks I18NHelper's lookup: a language map yields the value of the first listed language
 * present, a map holding none of them yields "", plain text is returned as it is, and other JSON
 * such as a number is rejected.
 */
package ch.calrerix.notfall.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class I18NHelperTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void fallsBackThroughTheLanguagesInOrder() throws Exception {
        I18NHelper helper = new I18NHelper("fr", "en", "de");

        // With the order fr, en, de: the first map has fr, so "Salut" wins; the second lacks fr
        // and en, so de gives "Hallo".
        assertEquals("Salut", helper.getLocalizedString(mapper.readTree("{\"de\": \"Hallo\", \"fr\": \"Salut\"}")));
        assertEquals("Hallo", helper.getLocalizedString(mapper.readTree("{\"de\": \"Hallo\", \"it\": \"Ciao\"}")));
        assertEquals("", helper.getLocalizedString(mapper.readTree("{\"it\": \"Ciao\"}")));
        assertEquals("plain", helper.getLocalizedString(mapper.readTree("\"plain\"")));
        // the first language present wins even when its value is no text
        assertNull(helper.getLocalizedString(mapper.readTree("{\"en\": 1, \"de\": \"Hallo\"}")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsValuesThatAreNeitherTextNorLanguageMap() throws Exception {
        new I18NHelper("de").getLocalizedString(mapper.readTree("42"));
    }
}
