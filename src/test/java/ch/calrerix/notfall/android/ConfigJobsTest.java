package ch.calrerix.notfall.android;

import static ch.calrerix.notfall.android.AppHarness.inject;
import static ch.calrerix.notfall.android.AppHarness.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import ch.calrerix.notfall.android.auth.AuthenticationContext;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.config.ResourceRepresentation;
import ch.calrerix.notfall.android.util.PreferenceHelper;
import ch.calrerix.notfall.android.util.RegistrationQuestionStatus;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Configuration update, login token, master host, registration and update prompts. */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest extends BackendTestCase {

    /**
     * The header bar title shows which config is active, so several tests compare against it.
     */
    static String headerTitle(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.header_bar_title)).getText().toString();
    }


    @Test
    public void updateStoresConfigDownloadsResourcesCleansAndRefreshes() throws Exception {
        // A file is planted in the default resources subfolder before launch, so the test can
        // check that the update removes files the config does not list.
        File stale = new File(AppHarness.app().getDir("resources", Context.MODE_PRIVATE), "default/old/stale.txt");
        FileUtils.writeStringToFile(stale, "gone", "UTF-8");

        MainActivity activity = AppHarness.launch(AppHarness.mainIntent(null, null)).get();

        // This title comes from the stub's updated config, so it shows that the update was stored
        // and the screen refreshed.
        assertEquals("Emergency (updated)", headerTitle(activity));
        ConfigManager configManager = inject(ConfigManager.class);
        // A stored ETag for the config without a token shows that the response was saved.
        assertNotNull(configManager.getConfigETag(null));
        FileResourceManager fileResourceManager = inject(FileResourceManager.class);
        for (String name : configManager.getConfig().getResources().getResourceNames()) {
            // Only the first representation of each resource is checked, both in the manager's
            // records and as a file on disk.
            ResourceRepresentation repr = configManager.getConfig().getResources().getResourceRepresentations(name).get(0);
            assertTrue(name, fileResourceManager.hasResourceRepresentation(null, repr));
            assertTrue(name, fileResourceManager.getResourcePath(repr.getPath()).isFile());
        }
        assertFalse(stale.exists());
        // The launch makes exactly one status call, with the Android ID that AppHarness.launch
        // writes into settings as its uuid.
        assertEquals("[GET /status?status=true&uuid=0a1b2c3d4e5f6789]", requests(backend, "/status").toString());
    }

    @Test
    public void loginTokenFromDeepLinkAndNewIntentIsFetchedAndActivated() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch(AppHarness.mainIntent("notfall://login?token=demo-anna", null));
        MainActivity activity = controller.get();

        // The toast shows that the token from the login link was taken up.
        assertEquals("Loading your registration ...", ShadowToast.getTextOfLatestToast());
        assertEquals("demo-anna", inject(AuthenticationContext.class).getSelectedToken());
        assertEquals("Emergency Muster Ltd", headerTitle(activity));
        // The menu is opened to bring the user information text on screen.
        activity.findViewById(R.id.header_bar_menu_button).performClick();
        AppHarness.idle();
        assertEquals("Zurich\nAnna Muster", ((TextView) activity.findViewById(R.id.user_information_text)).getText().toString());

        // A second login link to the running activity arrives through newIntent.
        // runStartedServices then performs the fetch it triggers, after which the selected token
        // and the shown user both change.
        controller.newIntent(AppHarness.mainIntent("notfall://login?token=demo-ben", null));
        AppHarness.runStartedServices();
        assertEquals("demo-ben", inject(AuthenticationContext.class).getSelectedToken());
        assertEquals("Basel\nBen Beispiel", ((TextView) activity.findViewById(R.id.user_information_text)).getText().toString());
    }

    @Test
    public void refusedLoginTokenShowsRegistrationFailedDialog() throws Exception {
        AppHarness.launch(AppHarness.mainIntent("notfall://login?token=unknown", null));

        // The stub refuses this token, so no token is selected and the failure dialog appears.
        assertNull(inject(AuthenticationContext.class).getSelectedToken());
        assertTrue(AppHarness.dialogTexts().contains("The registration is not valid."));
    }

    @Test
    public void masterhostClearsTokensAndNextUpdateGoesToTheNewHost() throws Exception {
        // A second server on port 8788 acts as the new master host. The default server on 8787
        // must receive no config request.
        BackendServer other = AppHarness.startBackend(8788, new File("stubs/backend"));
        try {
            AuthenticationContext authenticationContext = inject(AuthenticationContext.class);
            authenticationContext.storeLoginToken("demo-anna");

            ActivityController<MainActivity> controller = AppHarness.launch(AppHarness.mainIntent("notfall://masterhost?name=localhost:8788", null));

            // Switching the host drops every stored token.
            assertTrue(authenticationContext.getAvailableTokens().isEmpty());
            assertEquals("http://localhost:8788/config", new PreferenceHelper(AppHarness.app()).getConfigUrl().toString());
            assertEquals(1, requests(other, "/config").size());
            assertTrue(requests(backend, "/config").isEmpty());

            // the switch is made once: a login after it stays when the app comes back
            authenticationContext.storeLoginToken("demo-anna");
            // Returning through restart and resume must not run the switch again, or the login
            // stored just before would be cleared.
            controller.pause().stop().restart().resume();
            assertEquals("[demo-anna]", authenticationContext.getAvailableTokens().toString());

            // a host that is not a master host changes nothing
            AppHarness.launch(AppHarness.mainIntent("notfall://masterhost?name=localhost:8789", null));
            // After the link to port 8789, the token list and the config URL are both unchanged.
            assertEquals("[demo-anna]", authenticationContext.getAvailableTokens().toString());
            assertEquals("http://localhost:8788/config", new PreferenceHelper(AppHarness.app()).getConfigUrl().toString());
        } finally {
            other.stop();
        }
    }

    @Test
    public void registrationPromptButtonsRunTheirActionsAndAreNotAskedAgain() throws Exception {
        // This clears the flag that BackendTestCase set, so the prompt opens on this launch.
        MainActivity.didAskForRegister = false;
        ActivityController<MainActivity> first = AppHarness.launch(AppHarness.mainIntent(null, null));
        AlertDialog registerFirst = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Register to reach your crisis team.", shadowOf(registerFirst).getMessage().toString());
        // The negative button stores ASK_LATER. The next launch then shows a different message.
        registerFirst.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertEquals(RegistrationQuestionStatus.ASK_LATER, new PreferenceHelper(AppHarness.app()).getRegistrationQuestionStatus());
        first.pause().stop().destroy();

        // The flag is static, so it is cleared again before each launch that should prompt.
        MainActivity.didAskForRegister = false;
        MainActivity later = AppHarness.launch(AppHarness.mainIntent(null, null)).get();
        AlertDialog register = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are not registered yet.", shadowOf(register).getMessage().toString());
        // The positive button opens SettingsFragment, whose web view loads the registration page
        // from the backend.
        register.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertTrue(later.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        WebView webView = later.findViewById(R.id.web_view);
        assertEquals("http://localhost:8787/register.html", shadowOf(webView).getLastLoadedUrl());

        new PreferenceHelper(AppHarness.app()).setRegistrationQuestionStatus(RegistrationQuestionStatus.DO_NOT_ASK_AGAIN);
        MainActivity.didAskForRegister = false;
        // The dialog record is reset so that an earlier dialog cannot satisfy the null check. With
        // DO_NOT_ASK_AGAIN stored, no alert dialog may appear.
        ShadowAlertDialog.reset();
        AppHarness.launch(AppHarness.mainIntent(null, null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updatePromptOpensUpdateActionWhenMinAppVersionIsAboveVersionCode() throws Exception {
        // The restarted server serves the anonymous config with MinAppVersion raised to 25008,
        // which the test name puts above the app's version code.
        restartBackendWithEditedConfig("anonymous.json",
                config -> ((ObjectNode) config.path("AppUpdates").path("Android")).put("MinAppVersion", 25008));

        AppHarness.launch(AppHarness.mainIntent(null, null));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of the app is required.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // Started activities with other actions are skipped. The update button must open the store
        // page through ACTION_VIEW.
        Intent update = AppHarness.nextStartedActivity(Intent.ACTION_VIEW);
        assertEquals("market://details?id=ch.calrerix.notfall.android", update.getDataString());
    }
}
