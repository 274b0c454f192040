/*
 * Covers the branches the screens rely on: which action URLs MainActivity accepts and what
 * LocalWebViewClient keeps or hands on. It also covers how a recreated activity avoids duplicate
 * child fragments, the alarm placeholder and failure rules, the fallback for a stored team, the
 * keyed loading indicator and the slider's dial threshold. Like ScreenJobsTest, it drives
 * MainActivity under Robolectric against the BackendTestCase server and reuses that class's shown
 * and awaitRequest helpers. Alarm results arrive from a background task, so
 * awaitAlarmResultMessage polls the latest dialog until a result is showing.
 */
package ch.calrerix.notfall.android;

import static ch.calrerix.notfall.android.AppHarness.inject;
import static ch.calrerix.notfall.android.AppHarness.requests;
import static ch.calrerix.notfall.android.ScreenJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;

import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.ui.EmergencyCallSlider;
import ch.calrerix.notfall.android.util.PreferenceHelper;
import ch.calrerix.notfall.android.util.RegistrationQuestionStatus;
import ch.calrerix.notfall.android.web.LocalWebViewClient;
import ch.calrerix.notfall.android.web.WebResourceManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The branches the screens and actions rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenRulesTest extends BackendTestCase {

    /**
     * Reads the message of the most recent AlertDialog and throws NullPointerException if no
     * dialog has been shown.
     */
    private static String alarmDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The message of the dialog the alarm's background task ends with. */
    private static String awaitAlarmResultMessage() throws InterruptedException {
        // Skips the ProgressDialog shown while sending (it is also an AlertDialog) and any dialog
        // that is not showing. After about five seconds it returns null, so the caller's
        // assertEquals fails.
        for (int i = 0; i < 100; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
                return alarmDialogMessage();
            }
            AppHarness.awaitBackground(50);
        }
        return null;
    }

    @Test
    public void handleActionUrlDispatchesKnownActionsOnly() throws Exception {
        MainActivity activity = AppHarness.launch(AppHarness.mainIntent(null, null)).get();

        // An unknown app host and a non-app scheme both return false, which leaves the URL to the
        // caller.
        assertFalse(activity.handleActionUrl(Uri.parse("app://unknown")));
        assertFalse(activity.handleActionUrl(Uri.parse("ftp://localhost/file")));

        assertTrue(activity.handleActionUrl(Uri.parse("app://submenu/themen")));
        AppHarness.idle();
        assertTrue(shown(activity) instanceof NavigationFragment);
        // Checked without idle(), so this action's navigation is already in place when
        // handleActionUrl returns.
        assertTrue(activity.handleActionUrl(Uri.parse("app://void")));
        assertTrue(shown(activity) instanceof NavigationBoxFragment);

        assertTrue(activity.handleActionUrl(Uri.parse("app://callfirst")));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CrisisResponseTeamFragment.class.getName()));
        // A view path to a page that does not exist still counts as handled.
        assertTrue(activity.handleActionPath(Arrays.asList(Uri.parse("app://view/pages/none.html"))));

        assertTrue(activity.handleActionUrl(Uri.parse("app://registerreminder")));
        assertEquals(RegistrationQuestionStatus.ASK_LATER, new PreferenceHelper(activity).getRegistrationQuestionStatus());

        // The toast appears at once, but the registration is loaded only by the started service,
        // which runs in runStartedServices.
        assertTrue(activity.handleActionUrl(Uri.parse("app://login?token=demo-anna")));
        assertEquals("Loading your registration ...", ShadowToast.getTextOfLatestToast());
        AppHarness.runStartedServices();
        assertEquals("Anna Muster", inject(ConfigManager.class).getConfig().getInformation().getUsername());
    }

    @Test
    public void webViewClientLoadsPagesItselfAndHandsOnEverythingElse() throws Exception {
        MainActivity activity = AppHarness.launch(AppHarness.mainIntent(null, null)).get();
        WebView webView = new WebView(activity);
        WebResourceManager resources = new WebResourceManager(inject(FileResourceManager.class));
        // Built by hand: one client has the activity as its action handler, the other has null.
        LocalWebViewClient withHandler = new LocalWebViewClient(resources, activity, inject(ConfigManager.class));
        LocalWebViewClient withoutHandler = new LocalWebViewClient(resources, null, inject(ConfigManager.class));

        assertFalse(withHandler.shouldOverrideUrlLoading(webView, "http://localhost:8787/aktuell.html"));
        assertFalse(withHandler.shouldOverrideUrlLoading(webView, "file:/pages/info.html"));
        assertFalse(withHandler.shouldOverrideUrlLoading(webView, "app://unknown"));
        assertTrue(withHandler.shouldOverrideUrlLoading(webView, "app://emergency"));
        AppHarness.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EmergencyCallFragment.class.getName()));

        // Without a handler, tel: goes out as a plain ACTION_VIEW rather than the ACTION_DIAL the
        // activity sends.
        assertTrue(withoutHandler.shouldOverrideUrlLoading(webView, "tel:112"));
        Intent intent = AppHarness.nextStartedActivity(Intent.ACTION_VIEW);
        assertEquals("tel:112", intent.getDataString());
        assertNull(AppHarness.nextStartedActivity(Intent.ACTION_DIAL));
        // Remote URLs are not served from local resources. The null answer leaves the WebView to
        // fetch them.
        assertNull(resources.getWebResourceResponse("http://localhost:8787/aktuell.html"));
    }

    @Test
    public void recreatedActivityKeepsOneEmergencyBarAndOneUserInformationPerScreen() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch(AppHarness.mainIntent("notfall://login?token=demo-anna", null));
        AppHarness.tap(controller.get().findViewById(R.id.emergency_bar_container), "Crisis team");

        // recreate rebuilds the activity and restores its fragments from saved state. Exactly one
        // emergency bar and one child fragment must remain; adding them again on restore would
        // double them.
        FragmentManager fragments = controller.recreate().get().getSupportFragmentManager();
        AppHarness.idle();
        assertEquals(1, fragments.getFragments().stream().filter(f -> f instanceof EmergencyBarFragment).count());
        assertEquals(1, fragments.findFragmentByTag(CrisisResponseTeamFragment.class.getName()).getChildFragmentManager().getFragments().size());

        controller.get().onBackPressed();
        controller.get().findViewById(R.id.header_bar_menu_button).performClick();
        AppHarness.idle();
        // The same check is repeated for the settings screen's single child fragment after a
        // second recreate.
        fragments = controller.recreate().get().getSupportFragmentManager();
        AppHarness.idle();
        assertEquals(1, fragments.findFragmentByTag(SettingsFragment.class.getName()).getChildFragmentManager().getFragments().size());
    }

    @Test
    public void alarmPlaceholdersNeedAnOrgUnitAndPredefinedTextIsSentAsIs() throws Exception {
        MainActivity anonymous = AppHarness.launch(AppHarness.mainIntent(null, null)).get();
        anonymous.handleActionUrl(Uri.parse("app://alarm?standort=__STANDORT__&dialogtitel=Alarm"));
        // __STANDORT__ cannot be filled without a selected org unit, so a message appears instead
        // of the prompt.
        assertEquals("Please register first: no location is selected.", alarmDialogMessage());

        MainActivity activity = AppHarness.launchAs("demo-anna");
        activity.handleActionUrl(Uri.parse("app://alarm?team=__KRISENTEAM__&text=__TEXT__&dialogtitel=Alarm"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // __TEXT__ with an empty message is not sent: no alarm request arrives within 300 ms.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.awaitBackground(300);
        assertTrue(requests(backend, "/api/alarm").isEmpty());

        // A literal text with no placeholder is sent as it stands, and dialogtext only fills the
        // prompt.
        activity.handleActionUrl(Uri.parse("app://alarm?team=__KRISENTEAM__&standort=__STANDORT__&text=Evakuieren&dialogtitel=Alarm&dialogtext=Evakuieren"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        Map<?, ?> body = new ObjectMapper().readValue(ScreenJobsTest.awaitRequest(backend, "/api/alarm").body, Map.class);
        assertEquals("101", body.get("team"));
        assertEquals("11", body.get("standort"));
        assertEquals("Evakuieren", body.get("text"));
    }

    @Test
    public void alarmWithErrorStatusOrNoServerShowsFailureDialog() throws Exception {
        // Points AlarmApiUrl at a path the backend does not serve, so the alarm request receives
        // an error status.
        restartBackendWithEditedConfig("demo-anna.json", config -> config.put("AlarmApiUrl", "http://localhost:8787/api-gone/alarm"));
        MainActivity activity = AppHarness.launchAs("demo-anna");

        activity.handleActionUrl(Uri.parse("app://alarm?team=__KRISENTEAM__"));
        assertEquals("The alarm could not be sent.", awaitAlarmResultMessage());
        // Exactly one request reaches the path, so the failure is reported after a single attempt.
        assertEquals(1, requests(backend, "/api-gone/alarm").size());

        // Clears the latest dialog so the next poll does not return the previous failure message.
        ShadowAlertDialog.reset();
        // With the server stopped, the connection itself fails, and that case must show the same
        // message.
        backend.stop();
        activity.handleActionUrl(Uri.parse("app://alarm?team=__KRISENTEAM__"));
        assertEquals("The alarm could not be sent.", awaitAlarmResultMessage());
    }

    @Test
    public void storedTeamThatIsGoneFallsBackToTheFirstTeamOfTheOrgUnit() throws Exception {
        AppHarness.launchAs("demo-anna");
        ConfigManager configManager = inject(ConfigManager.class);
        configManager.setSelectedTeam(configManager.getConfig().getTeams().getTeamForId(102));
        assertEquals(102, configManager.getSelectedTeamForCurrentContext().getId());

        // Overwrites the stored team for this token and org unit with id 999, which is not in the
        // config. The lookup then falls back to the org unit's first team, 101.
        AppHarness.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putLong("config.demo-anna.11.selectedTeam", 999).commit();

        assertEquals(101, configManager.getSelectedTeamForCurrentContext().getId());
    }

    @Test
    public void loadingIndicatorHidesWhenNoKeyIsLeft() throws Exception {
        MainActivity activity = AppHarness.launch(AppHarness.mainIntent(null, null)).get();
        View progress = activity.findViewById(R.id.header_progressbar);

        HeaderBarFragment.SetLoadingIndicator(activity, true, "App.Content");
        HeaderBarFragment.SetLoadingIndicator(activity, true, "App.Config");
        // A second true for the same key counts only once, because a single false below is enough
        // to clear it.
        HeaderBarFragment.SetLoadingIndicator(activity, true, "App.Config");
        HeaderBarFragment.SetLoadingIndicator(activity, false, "App.Content");
        AppHarness.idle();
        // After App.Content on, App.Config twice, then App.Content off, the App.Config key
        // remains, so the bar stays visible.
        assertEquals(View.VISIBLE, progress.getVisibility());

        HeaderBarFragment.SetLoadingIndicator(activity, false, "App.Config");
        AppHarness.idle();
        // Once no key is left the bar becomes INVISIBLE rather than GONE, so it keeps its place in
        // the header.
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void sliderDialsOncePerDragPastTheThreshold() throws Exception {
        MainActivity activity = AppHarness.launchAs("demo-ben");
        activity.handleActionUrl(Uri.parse("app://emergency"));
        AppHarness.idle();
        // Each slider carries its tel: URI as its tag, so the number's slider can be found
        // directly.
        EmergencyCallSlider slider = activity.findViewById(R.id.emergency_container).findViewWithTag("tel:112");

        slider.onStartTrackingTouch(slider);
        slider.onProgressChanged(slider, 50, true);
        // Progress 50 is below the threshold, so nothing is dialed.
        assertNull(AppHarness.nextStartedActivity(Intent.ACTION_DIAL));
        slider.onProgressChanged(slider, 80, true);
        slider.onProgressChanged(slider, 90, true);
        // 80 crosses the threshold and dials once. 90 in the same drag does not dial again.
        assertEquals("tel:112", AppHarness.nextStartedActivity(Intent.ACTION_DIAL).getDataString());
        assertNull(AppHarness.nextStartedActivity(Intent.ACTION_DIAL));
        slider.onStopTrackingTouch(slider);
        // Letting go resets the slider to 0, so the next drag starts below the threshold again.
        assertEquals(0, slider.getProgress());
    }
}
