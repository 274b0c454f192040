/*
 * Drives the app's screens end to end under Robolectric on a fixed 360x740dp screen. Each test
 * launches MainActivity either without registration or signed in with a token, then taps views,
 * presses back or passes action URLs to handleActionUrl. The static helpers shown, webView,
 * loadedUrl and webViewClient read the fragment in the main container and the Robolectric shadow
 * of its WebView, and ScreenRulesTest imports some of them too. Backend calls run on background
 * tasks, so awaitRequest polls the BackendServer that BackendTestCase provides until the expected
 * path arrives. The assertions check what the user sees, plus the intents, service starts and
 * requests that follow.
 */
package ch.calrerix.notfall.android;

import static ch.calrerix.notfall.android.AppHarness.tap;
import static ch.calrerix.notfall.android.AppHarness.texts;
import static ch.calrerix.notfall.android.ConfigJobsTest.headerTitle;
import static ch.calrerix.notfall.android.AppHarness.inject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.ConfigUpdateService;
import ch.calrerix.notfall.android.web.LocalWebViewClient;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Every screen and action, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenJobsTest extends BackendTestCase {

    /**
     * Looked up afresh on each call, so callers get whichever fragment the latest navigation left
     * in the main container, not one captured earlier.
     */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The URL the page was last asked to load, as recorded by Robolectric's WebView shadow; it
     * says nothing about what was rendered.
     */
    static String loadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * The cast holds only while the shown fragment's WebView was given a LocalWebViewClient; any
     * other client makes the test fail with ClassCastException.
     */
    static LocalWebViewClient webViewClient(MainActivity activity) {
        return (LocalWebViewClient) shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * Fails with NullPointerException if the shown fragment has no view yet, and returns null if
     * its layout has no R.id.web_view.
     */
    static WebView webView(MainActivity activity) {
        return shown(activity).getView().findViewById(R.id.web_view);
    }

    /** Waits for the app's background task to reach the backend. */
    static BackendServer.Received awaitRequest(BackendServer server, String path) throws Exception {
        // Up to 100 rounds with a 50 ms wait each, so the app has about five seconds before the
        // test fails. The first matching request in the server's received order is returned, so an
        // earlier request to the same path wins over a later one.
        for (int i = 0; i < 100; i++) {
            for (BackendServer.Received received : server.getReceived()) {
                if (received.path.equals(path)) {
                    // After a match it waits another 100 ms so the app can finish handling the
                    // response before the caller inspects toasts or state.
                    AppHarness.awaitBackground(100);
                    return received;
                }
            }
            AppHarness.awaitBackground(50);
        }
        throw new AssertionError("No request to " + path);
    }

    @Test
    public void navigationRootMainMenuShowsItemsUserLabelAndSettings() throws Exception {
        MainActivity activity = AppHarness.launchAs("demo-ben");

        assertTrue(shown(activity) instanceof NavigationRootFragment);
        List<String> texts = texts(shown(activity).getView());
        // texts lists the visible strings in view order. The first entry is a single view that
        // holds the location and the user on two lines.
        assertEquals("[Basel\nBen Beispiel, Topics, Information, News, Contacts]", texts.toString());
        tap(activity.findViewById(R.id.main_menu_container), "Topics");
        assertTrue(shown(activity) instanceof NavigationFragment);
        activity.onBackPressed();
        // idle lets the back navigation's fragment transaction run, so the settings button is
        // looked up on the root screen.
        AppHarness.idle();
        activity.findViewById(R.id.settings_button).performClick();
        AppHarness.idle();
        assertTrue(shown(activity) instanceof SettingsFragment);
    }

    @Test
    public void menusOpenFilteredSubmenusAndGoBack() throws Exception {
        MainActivity activity = AppHarness.launch(AppHarness.mainIntent(null, null)).get();

        tap(activity.findViewById(R.id.grid_view), "Topics");
        // Two entries are expected for a start without registration;
        // orgUnitSelectionSwitchesAndRefreshesLabelAndMenus shows that switching location changes
        // this list.
        assertEquals("[First aid, Leaflet]", texts(activity.findViewById(android.R.id.list)).toString());
        tap(activity.findViewById(android.R.id.list), "First aid");
        assertTrue(texts(shown(activity).getView()).contains("What to do"));
        activity.onBackPressed();
        AppHarness.idle();
        // Back from the content page returns to the Topics submenu, whose title is shown again in
        // the header.
        assertEquals("Topics", headerTitle(activity));
        tap(activity.findViewById(R.id.header_bar_container), "Zurück");
        // The header's back button takes the user from the submenu to the root box.
        assertTrue(((NavigationBoxFragment) shown(activity)).isRootFragment());
        tap(activity.findViewById(R.id.grid_view), "Contacts");
        assertFalse(((NavigationBoxFragment) shown(activity)).isRootFragment());
        assertTrue(texts(shown(activity).getView()).contains("Phone book"));
    }

    @Test
    public void localContentIsAnsweredFromDownloadedResourcesElseAssets() throws Exception {
        // setup() runs create, start and resume, but no started service has run yet. So no
        // downloaded resources exist until runStartedServices is called below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppHarness.mainIntent(null, null)).setup().get();
        activity.handleActionUrl(Uri.parse("app://view/pages/info.html?Titel=Info&SubTitel=Sub"));
        AppHarness.idle();

        assertTrue(shown(activity) instanceof ContentFragment);
        assertEquals("Info", headerTitle(activity));
        String url = loadedUrl(activity);
        assertEquals("file:/pages/info.html?Titel=Info&SubTitel=Sub", url);
        assertFalse(webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
        // Calls shouldInterceptRequest directly to read what the client would serve for this URL.
        // Before any download, the answer comes from the bundled assets.
        String bundled = IOUtils.toString(webViewClient(activity).shouldInterceptRequest(webView(activity), url).getData(), "UTF-8");
        assertFalse(bundled.contains("vom Server"));

        // Running the started services stores the server's copies. The same URL is then answered
        // from them, and the marker text shows which source was used.
        AppHarness.runStartedServices();
        String downloaded = IOUtils.toString(webViewClient(activity).shouldInterceptRequest(webView(activity), url).getData(), "UTF-8");
        assertTrue(downloaded.contains("vom Server"));
    }

    @Test
    public void onlineContentFillsCodeFilterAndLocation() throws Exception {
        MainActivity activity = AppHarness.launchAs("demo-anna");

        tap(activity.findViewById(R.id.grid_view), "News");

        assertTrue(shown(activity) instanceof ContentOnlineFragment);
        // Passing the actual URL as the message puts it in the failure report. The filter's two
        // values can come in either order, so the pattern accepts both, with %7C as the encoded
        // separator. code carries the token and standort carries the selected org unit.
        assertTrue(loadedUrl(activity), loadedUrl(activity).matches(
                "http://localhost:8787/aktuell\\.html\\?code=demo-anna&filter=(alle%7Cintern|intern%7Calle)&standort=11"));
    }

    @Test
    public void documentLinksOpenThroughTheContentProviderOrAsUrl() throws Exception {
        MainActivity activity = AppHarness.launch(AppHarness.mainIntent(null, null)).get();
        activity.handleActionUrl(Uri.parse("app://view/pages/info.html"));
        AppHarness.idle();
        // Adds the pdf-to-MIME-type mapping so the client can find a type for the document link.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");

        assertTrue(webViewClient(activity).shouldOverrideUrlLoading(webView(activity), "file:/docs/merkblatt.pdf"));
        Intent view = AppHarness.nextStartedActivity(Intent.ACTION_VIEW);
        assertEquals("content://ch.calrerix.notfall.android.provider/docs/merkblatt.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/pdf", activity.getContentResolver().getType(view.getData()));
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            // ISO-8859-1 maps each byte to one character, so the binary stream can be checked for
            // the PDF header without decoding errors.
            assertTrue(IOUtils.toString(in, "ISO-8859-1").startsWith("%PDF"));
        }

        // A document on the server is handed to a viewer with its http URL unchanged.
        webViewClient(activity).shouldOverrideUrlLoading(webView(activity), "http://localhost:8787/res/docs/merkblatt.pdf");
        assertEquals("http://localhost:8787/res/docs/merkblatt.pdf", AppHarness.nextStartedActivity(Intent.ACTION_VIEW).getDataString());

        // checkActivities(true) makes startActivity throw when no activity can handle the intent.
        // This sends the vcf link down the path that shows the toast.
        shadowOf(AppHarness.app()).checkActivities(true);
        assertTrue(webViewClient(activity).shouldOverrideUrlLoading(webView(activity), "file:/docs/kontakt.vcf"));
        assertEquals("No app found to open this content.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emergencyCallListsNumbersDialsAndLogsTheCall() throws Exception {
        MainActivity activity = AppHarness.launch(AppHarness.mainIntent(null, null)).get();

        activity.findViewById(R.id.emergency_bar_call_button).performClick();
        AppHarness.idle();
        assertEquals("[Emergency, 112, Police, 117, Fire brigade, 118, Ambulance, 144]",
                texts(activity.findViewById(R.id.emergency_container)).toString());
        // Tapping a number opens the dialer with ACTION_DIAL; it does not place the call directly.
        tap(activity.findViewById(R.id.emergency_container), "118");

        assertEquals("tel:118", AppHarness.nextStartedActivity(Intent.ACTION_DIAL).getDataString());
        // The call is also logged to the backend from a background task. The body fields arrive as
        // JSON strings, so they are compared with strings.
        Map<?, ?> entry = new ObjectMapper().readValue(awaitRequest(backend, "/api/log").body, Map.class);
        assertEquals("tel:118", entry.get("Action"));
        assertEquals("3", entry.get("Type"));
    }

    @Test
    public void crisisResponseTeamShowsEntriesDialsAndSelectsAnotherTeam() throws Exception {
        MainActivity activity = AppHarness.launchAs("demo-anna");

        tap(activity.findViewById(R.id.emergency_bar_container), "Crisis team");
        assertTrue(texts(activity.findViewById(R.id.emergency_container)).containsAll(
                java.util.Arrays.asList("Crisis team Zurich", "Max Meier Leitung", "Eva Keller Stellvertretung", "Mobil", "Alarm")));
        tap(activity.findViewById(R.id.emergency_container), "Mobil");
        assertEquals("tel:+41791110001", AppHarness.nextStartedActivity(Intent.ACTION_DIAL).getDataString());

        // Tapping the team name opens a selection dialog. Item 1 is the second team, id 102, which
        // ConfigManager then stores, and the list shows that team's members.
        tap(activity.findViewById(R.id.emergency_container), "Crisis team Zurich");
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(select).clickOnItem(1);
        AppHarness.idle();
        assertEquals(102, inject(ConfigManager.class).getSelectedTeamForCurrentContext().getId());
        assertTrue(texts(activity.findViewById(R.id.emergency_container)).contains("Paul Frei Pikett"));

        activity.findViewById(R.id.crisis_response_team_close_button).performClick();
        AppHarness.idle();
        // The close button removes the crisis team fragment, so it can no longer be found by its
        // tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CrisisResponseTeamFragment.class.getName()));
    }

    @Test
    public void alarmPromptSendsFilledPlaceholdersWithToken() throws Exception {
        MainActivity activity = AppHarness.launchAs("demo-anna");

        // The placeholders are replaced with the selected team's id, the org unit's id, the
        // location and the typed message. dialogtitel sets the prompt's title.
        activity.handleActionUrl(Uri.parse("app://alarm?team=__KRISENTEAM__&standort=__STANDORT__&ort=__LOCATION__&text=__TEXT__&dialogtitel=Alarm"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.alarm_message_edit_text)).setText("Feuer im Keller");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        BackendServer.Received alarm = awaitRequest(backend, "/api/alarm");
        // The registration token goes in a request header, not in the body.
        assertEquals("demo-anna", alarm.headers.get("token"));
        Map<?, ?> body = new ObjectMapper().readValue(alarm.body, Map.class);
        assertEquals("101", body.get("team"));
        assertEquals("11", body.get("standort"));
        // No location is known in the test, so __LOCATION__ is sent as an empty string.
        assertEquals("", body.get("ort"));
        assertEquals("Feuer im Keller", body.get("text"));
        // Gives the background task time to handle the response and show the confirmation toast.
        AppHarness.awaitBackground(200);
        assertEquals("Alarm sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailboxSwitchesToTheTeamsFiltersOrgUnitAndShowsMailboxUrl() throws Exception {
        MainActivity activity = AppHarness.launchAs("demo-anna");

        // TeamsFilter makes the mailbox action switch the selected org unit, here to the one with
        // id 12, before the mailbox page loads with that id.
        activity.handleActionUrl(Uri.parse("app://mailbox?TeamsFilter=2"));
        AppHarness.idle();

        assertEquals("Bern", inject(ConfigManager.class).getSelectedOrgUnit().getDescription());
        assertTrue(shown(activity) instanceof MailboxFragment);
        assertEquals("Mailbox", headerTitle(activity));
        assertEquals("http://localhost:8787/postfach.html?code=demo-anna&standort=12", loadedUrl(activity));
    }

    @Test
    public void settingsShowStartPageWithUserAndUpdateWhenLeft() throws Exception {
        MainActivity activity = AppHarness.launchAs("demo-anna");

        activity.findViewById(R.id.header_bar_menu_button).performClick();
        AppHarness.idle();
        assertTrue(shown(activity) instanceof SettingsFragment);
        // The local settings page receives the token and the current org unit as query parameters.
        assertEquals("file:/settings/index.html?code=demo-anna&standort=11", loadedUrl(activity));
        assertFalse(webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals("Zurich\nAnna Muster", ((TextView) activity.findViewById(R.id.user_information_text)).getText().toString());

        activity.onBackPressed();
        AppHarness.idle();
        assertTrue(shown(activity) instanceof NavigationBoxFragment);
        // Leaving settings starts ConfigUpdateService; getNextStartedService returns that start
        // intent.
        Intent update = shadowOf(AppHarness.app()).getNextStartedService();
        assertEquals(ConfigUpdateService.class.getName(), update.getComponent().getClassName());
    }

    @Test
    public void scenarioButtonOpensCrisisScenariosAndClosesThemAgain() throws Exception {
        MainActivity activity = AppHarness.launchAs("demo-anna");

        activity.findViewById(R.id.header_bar_scenario_button).performClick();
        AppHarness.idle();
        assertTrue(shown(activity) instanceof CrisisScenarioFragment);
        assertEquals("Crisis scenarios", headerTitle(activity));
        assertTrue(loadedUrl(activity).startsWith("http://localhost:8787/szenarien.html?code=demo-anna&filter="));
        assertFalse(webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());

        // The same button works as a toggle: pressing it a second time closes the scenarios and
        // returns to the box.
        activity.findViewById(R.id.header_bar_scenario_button).performClick();
        AppHarness.idle();
        assertTrue(shown(activity) instanceof NavigationBoxFragment);
    }

    @Test
    public void orgUnitSelectionSwitchesAndRefreshesLabelAndMenus() throws Exception {
        MainActivity activity = AppHarness.launchAs("demo-ben");
        tap(shown(activity).getView(), "Topics");
        // While the first location is selected, the Topics menu has no Internal rules entry.
        assertFalse(texts(shown(activity).getView()).contains("Internal rules"));
        activity.onBackPressed();
        AppHarness.idle();

        tap(shown(activity).getView(), "Basel\nBen Beispiel");
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Select location, Basel, Lucerne]", AppHarness.dialogTexts().toString());
        // Item 1 of the location list picks the second org unit. Both the label and the filtered
        // menus must follow this choice.
        shadowOf(select).clickOnItem(1);
        AppHarness.idle();

        assertEquals("Lucerne", inject(ConfigManager.class).getSelectedOrgUnit().getDescription());
        assertTrue(texts(shown(activity).getView()).contains("Lucerne\nBen Beispiel"));
        tap(shown(activity).getView(), "Topics");
        assertTrue(texts(shown(activity).getView()).contains("Internal rules"));
    }

    @Test
    public void linksOutGoToBrowserDialerOrSystemHandler() throws Exception {
        MainActivity activity = AppHarness.launch(AppHarness.mainIntent(null, null)).get();
        activity.handleActionUrl(Uri.parse("app://view/pages/info.html"));
        AppHarness.idle();
        LocalWebViewClient client = webViewClient(activity);

        // The browser- prefix is removed and the rest opens in a browser through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "browser-https://example.org/notfall"));
        assertEquals("https://example.org/notfall", AppHarness.nextStartedActivity(Intent.ACTION_VIEW).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "tel:112"));
        assertEquals("tel:112", AppHarness.nextStartedActivity(Intent.ACTION_DIAL).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "mailto:info@example.org"));
        assertEquals("mailto:info@example.org", AppHarness.nextStartedActivity(Intent.ACTION_VIEW).getDataString());

        shadowOf(AppHarness.app()).checkActivities(true);
        // With no handler for geo:, the client still reports the link as handled (true) and shows
        // the toast instead.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "geo:47.37,8.54"));
        assertEquals("No app found to open this content.", ShadowToast.getTextOfLatestToast());
    }
}
