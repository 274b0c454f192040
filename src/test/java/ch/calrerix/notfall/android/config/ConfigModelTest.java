/*
 * Checks how NotfallConfig, Menu, Entry and Team are built from JSON. Each test reads the bundled
 * config file, or an inline JSON string, changes one node and asserts either that construction
 * throws IllegalArgumentException or which values come out. Menu filtering is checked by listing
 * the visible titles for several category sets. Menu and Team are also written to a Parcel and
 * read back through their CREATOR.
 */
package ch.calrerix.notfall.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.calrerix.notfall.android.util.I18NHelper;

/** The rules of the config model the app starts on: required nodes, overrides, category filters. */
@RunWith(RobolectricTestRunner.class)
public class ConfigModelTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Reads a new copy of the bundled config, using a path relative to the working directory, so
     * each test can edit its own tree. The cast assumes the root is a JSON object.
     */
    static ObjectNode bundledConfig() throws Exception {
        return (ObjectNode) MAPPER.readTree(new File("src/main/res/raw/bundled_config.json"));
    }

    /**
     * Passes only if construction throws IllegalArgumentException; the failure message names the
     * root's first field.
     */
    private static void assertRejected(JsonNode root) {
        try {
            new NotfallConfig(root);
            fail("config accepted: " + root.fieldNames().next());
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void rejectsConfigsWithoutRequiredNodes() throws Exception {
        ObjectNode noResources = bundledConfig();
        noResources.remove("Resources");
        assertRejected(noResources);

        ObjectNode nullConfig = bundledConfig();
        nullConfig.putNull("Config");
        assertRejected(nullConfig);

        // Each required Config node is set to JSON null on its own new copy, so a rejection points
        // to that one node.
        for (String required : Arrays.asList("Defaultsprache", "SubMenus", "MainMenu", "Teams", "ColorScheme",
                "Verwaltungseinheiten", "AnimatedTexts", "Texts", "GlobalContentFilter", "AppUpdates")) {
            ObjectNode root = bundledConfig();
            ((ObjectNode) root.get("Config")).putNull(required);
            assertRejected(root);
        }
    }

    @Test
    public void configAndroidOverridesConfigUnlessNull() throws Exception {
        ObjectNode root = bundledConfig();
        ObjectNode android = root.putObject("Config-Android");
        android.put("AlarmApiUrl", "http://localhost/android-alarm");
        // StatusUrl is set to JSON null, and the bundled status URL is expected to survive.
        // AlarmApiUrl replaces its base value, and the number 5 given for LoggingApiUrl is
        // expected to end as a null URL.
        android.putNull("StatusUrl");
        android.put("LoggingApiUrl", 5);
        NotfallConfig config = new NotfallConfig(root);

        assertEquals("http://localhost/android-alarm", config.getAlarmApiUrl());
        assertEquals("http://localhost:8787/status", config.getSyncStatusUrl());
        assertNull(config.getLoggingApiUrl());
        assertNull(config.getMailboxApiUrl());
    }

    @Test
    public void menuShowsItemsWhoseCategoriesTheFilterHolds() throws Exception {
        JsonNode menuNode = MAPPER.readTree("{\"Layout\": \"navigation\", \"Titel\": \"M\", \"Items\": ["
                + "{\"Titel\": \"all\", \"Action\": \"app://view/a.html\", \"ContentKategorien\": [[]]},"
                + "{\"Titel\": \"a+b\", \"Action\": \"app://view/b.html\", \"ContentKategorien\": [[\"a\", \"b\"]]},"
                + "{\"Titel\": \"b or c\", \"Action\": \"app://view/c.html\", \"ContentKategorien\": [[\"b\"], [\"c\"]]},"
                + "{\"Titel\": \"none\", \"Action\": \"app://view/d.html\"}]}");
        Menu menu = new Menu(menuNode, new I18NHelper("de"));

        // Worked cases: [[]] asks for no category, so "all" always shows; [[a, b]] needs both a
        // and b; [[b], [c]] needs b or c; the item without ContentKategorien shows for none of
        // these filters. So {a, b} shows the first three items and {c} shows "all" and "b or c".
        assertEquals("[all]", titles(menu, new HashSet<String>()));
        assertEquals("[all]", titles(menu, set("a")));
        assertEquals("[all, a+b, b or c]", titles(menu, set("a", "b")));
        assertEquals("[all, b or c]", titles(menu, set("c")));
        // A MenuItem made with no JSON is expected to be hidden for {a}. Index 1 below is the a+b
        // item, which stays visible when the filter holds an extra category.
        assertFalse(new MenuItem().isVisibleForCategoryFilter(set("a")));
        assertTrue(menu.getItemsForCategories(set("a", "b")).get(1).isVisibleForCategoryFilter(set("a", "b", "x")));
    }

    @Test
    public void languageAndEntryActionsMayBeMissing() throws Exception {
        ObjectNode root = bundledConfig();
        ((ObjectNode) root.get("Config")).remove("Sprache");
        // With Sprache removed, parsing must still succeed and the main menu title must still
        // resolve to its bundled text.
        assertEquals("Emergency", new NotfallConfig(root).getMainMenu().getTitle());

        Entry entry = new Entry(MAPPER.readTree("{\"Bezeichnung\": \"Max\"}"), new I18NHelper("de"));
        assertTrue(entry.getActionsForActionType("tel").isEmpty());
    }

    @Test
    public void menuWithUnknownLayoutAndTeamKeepTheirFieldsThroughAParcel() throws Exception {
        Menu menu = new Menu(MAPPER.readTree("{\"Layout\": \"carousel\", \"Titel\": \"M\", \"Items\": []}"), new I18NHelper("de"));
        Menu restoredMenu = parcelled(menu, Menu.CREATOR);
        // "carousel" is expected to come back as a null layout after the round trip, while the
        // title survives.
        assertNull(restoredMenu.getLayout());
        assertEquals("M", restoredMenu.getTitle());

        Team team = new Team(MAPPER.readTree("{\"Id\": 7, \"Eintraege\": [], \"Filter\": 3}"), new I18NHelper("de"));
        assertEquals(3, parcelled(team, Team.CREATOR).getFilter());
    }

    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets the creator read from the first written value.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static String titles(Menu menu, Set<String> filter) {
        StringBuilder builder = new StringBuilder("[");
        for (MenuItem item : menu.getItemsForCategories(filter)) {
            // The separator goes before every title but the first, because until then the builder
            // holds only "[".
            builder.append(builder.length() > 1 ? ", " : "").append(item.getTitle());
        }
        return builder.append("]").toString();
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
